/*
 * Judges each block placement from its angle off the aim axis and the rotation change. Upstream
 * conditions become an abstention reason. The arbiter then turns that reason, the angle, the
 * rotation delta and the stored streak into a verdict, and the new streak is stored before any
 * flag. Flags are scheduled on the main thread, where the player is looked up again and exemption
 * is rechecked.
 */
package fr.bravelin.checks.impl.world;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.place.PlaceAngleAbstention;
import fr.bravelin.engine.place.PlaceAngleArbiter;
import fr.bravelin.engine.place.PlaceAngleVerdict;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * PLACEANGLE — pose hors de l'axe de visée alors que la rotation reste stable. Le verdict
 * est rendu par {@link PlaceAngleArbiter} (motif + streak).
 */
public class PlaceAngleCheck extends Check {

    public PlaceAngleCheck(final Observer plugin) {
        super(plugin, CheckType.PLACE_ANGLE);
    }

    /**
     * The streak is rewritten on every enabled call, abstaining ones included, so the arbiter
     * alone decides how an abstention affects it.
     */
    public void handle(final PlayerData data, final double angleDegres, final double deltaRotation,
                       final boolean plateformeOk, final boolean grace,
                       final boolean hauteurOeilEtablie) {
        if (!isEnabled()) {
            return;
        }
        // The reason comes from the arbiter's rule over platform, grace and eye-height state, not
        // from a local cascade.
        final PlaceAngleAbstention motif =
                PlaceAngleArbiter.motifAmont(plateformeOk, grace, hauteurOeilEtablie);
        final PlaceAngleVerdict verdict =
                PlaceAngleArbiter.juge(motif, angleDegres, deltaRotation, data.getPlaceAngleStreak());
        data.setPlaceAngleStreak(verdict.streakApres());
        // Debug toujours émis, même quand le motif n'est pas AUCUNE.
        plugin.debug("PLACEANGLE-SONDE angle=%.1f deltaRot=%.2f motif=%s streak=%d",
                angleDegres, deltaRotation, verdict.motif(), verdict.streakApres());
        if (verdict.flagged()) {
            // Locale.ROOT keeps a dot separator; an angle of 47.26 prints as angle=47.3°.
            final String info = String.format(Locale.ROOT,
                    "pose hors axe de visée : angle=%.1f° (rotation stable, streak=%d)",
                    angleDegres, verdict.streakApres());
            final UUID uuid = data.getUuid();
            // The player may have left before the task runs, hence the lookup, null check and
            // exemption test on the main thread.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                final Player joueur = Bukkit.getPlayer(uuid);
                if (joueur == null || isExempt(joueur)) {
                    return;
                }
                flag(joueur, data, info);
            });
        }
    }
}
