package fr.bravelin.checks.impl.world;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.usecadence.UseCadenceArbiter;
import fr.bravelin.engine.usecadence.UseCadenceVerdict;

import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * CADENCE D'INTERACTION — mesure l'écart en ticks entre deux interactions successives et
 * laisse {@link UseCadenceArbiter} juger (motif + streak). Le dernier tick est un état par
 * joueur lu et écrit ici.
 */
public class UseCadenceCheck extends Check {

    public UseCadenceCheck(final Observer plugin) {
        super(plugin, CheckType.USE_CADENCE);
    }

    public void handle(final Player player, final PlayerData data,
                       final long tickCourant,
                       final boolean conteneurRecent,
                       final boolean plateformeOk,
                       final boolean grace) {
        if (!isEnabled() || isExempt(player)) {
            return;
        }
        // The tick is stored before any abstention, so every interaction, even an abstained one,
        // becomes the reference for the next one.
        final long precedent = data.getUseCadenceDernierTick();
        data.setUseCadenceDernierTick(tickCourant);
        // Première interaction : pas d'écart de référence.
        if (precedent < 0L) {
            return;
        }

        // Cascade de motifs d'abstention, du plus prioritaire au moins prioritaire.
        final UseCadenceArbiter.Abstention motif;
        if (!plateformeOk) {
            motif = UseCadenceArbiter.Abstention.PLATEFORME;
        } else if (grace) {
            motif = UseCadenceArbiter.Abstention.GRACE;
        } else if (conteneurRecent) {
            motif = UseCadenceArbiter.Abstention.CONTENEUR;
        } else if (tickCourant <= precedent && tickCourant != precedent) {
            motif = UseCadenceArbiter.Abstention.TICKS_INDISPONIBLES;
        } else {
            motif = UseCadenceArbiter.Abstention.AUCUNE;
        }

        // Example: previous 100 and current 103 give 3; a backwards tick is clamped to 0.
        final int ecart = (int) Math.max(0L, tickCourant - precedent);
        final UseCadenceVerdict verdict =
                UseCadenceArbiter.juge(motif, ecart, data.getUseCadenceStreak());
        data.setUseCadenceStreak(verdict.streakApres());
        if (verdict.flagged()) {
            // The cooldown only appears in the message; the arbiter reads its own constant.
            flag(player, data, String.format(Locale.ROOT,
                    "interactions à %d tick(s) d'écart (cooldown vanilla %d, streak=%d)",
                    ecart, UseCadenceArbiter.COOLDOWN_TICKS, verdict.streakApres()));
        }
    }
}
