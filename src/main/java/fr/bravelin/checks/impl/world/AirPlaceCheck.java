package fr.bravelin.checks.impl.world;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.airplace.AirPlaceAbstention;
import fr.bravelin.engine.airplace.AirPlaceArbiter;
import fr.bravelin.engine.airplace.AirPlaceShadowStats;
import fr.bravelin.engine.airplace.AirPlaceVerdict;
import fr.bravelin.managers.TelemetryManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * AIRPLACE : pose contre du vide, sans soutien sous la cible. Le verdict est rendu par
 * {@link AirPlaceArbiter} (motif + streak) et compté dans des statistiques ombre par fenêtre.
 */
public class AirPlaceCheck extends Check implements FlushShadowSurQuit {

    public AirPlaceCheck(final Observer plugin) {
        super(plugin, CheckType.AIR_PLACE);
    }

    /**
     * @param appuiEstAir  vrai si la surface déclarée à la pose est de l'air
     * @param grace        vrai si une grâce du joueur est encore active
     * @param plateformeOk  {@code false} fait abstenir le verdict avec le motif PLATEFORME
     */
    public void handle(final PlayerData data,
                       final boolean appuiEstAir,
                       final boolean mutationRecente,
                       final boolean zoneInstable,
                       final boolean historiqueVu,
                       final boolean plateformeOk,
                       final boolean grace) {
        if (!isEnabled()) {
            return;
        }

        // Cascade de motifs d'abstention, du plus prioritaire au moins prioritaire.
        final AirPlaceAbstention motif;
        // The first matching reason wins: a failed platform check hides grace and every later
        // reason, and AUCUNE is used only when none applies.
        if (!plateformeOk) {
            motif = AirPlaceAbstention.PLATEFORME;
        } else if (grace) {
            motif = AirPlaceAbstention.GRACE;
        } else if (!historiqueVu) {
            motif = AirPlaceAbstention.HISTORIQUE_ABSENT;
        } else if (mutationRecente) {
            motif = AirPlaceAbstention.MUTATION_RECENTE;
        } else if (zoneInstable) {
            motif = AirPlaceAbstention.ZONE_INSTABLE;
        } else {
            motif = AirPlaceAbstention.AUCUNE;
        }

        plugin.debug("AIRPLACE-SONDE appuiAir=%b motif=%s streak=%d",
                appuiEstAir, motif, data.getAirPlaceStreak());

        // The arbiter reads the stored streak and returns the next one. It is stored before the
        // shadow stats are updated, so both see the same value.
        final AirPlaceVerdict verdict =
                AirPlaceArbiter.juge(motif, appuiEstAir, data.getAirPlaceStreak());
        data.setAirPlaceStreak(verdict.streakApres());

        final long maintenant = System.currentTimeMillis();
        final AirPlaceShadowStats shadow = data.getAirPlaceShadowStats();
        shadow.onPose(motif, plateformeOk, appuiEstAir, verdict.streakApres(),
                verdict.flagged(), maintenant);
        // Windows are checked only when a pose arrives, so an expired window closes on the next
        // pose, not on time alone.
        flushShadow(data, shadow, maintenant);
        if (verdict.flagged()) {
            final String info = String.format(Locale.ROOT,
                    "pose contre du vide (streak=%d)", verdict.streakApres());
            final UUID uuid = data.getUuid();
            // The flag runs on the main thread, with the player fetched again by UUID and
            // exemption re-checked there.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                final Player joueur = Bukkit.getPlayer(uuid);
                if (joueur == null || isExempt(joueur)) {
                    return;
                }
                flag(joueur, data, info);
            });
        }
    }

    /** Ferme une fenêtre ombre si elle est échue — même clé que sur quit. */
    private void flushShadow(final PlayerData data, final AirPlaceShadowStats shadow,
                             final long maintenant) {
        if (!shadow.windowElapsed(maintenant)) {
            return;
        }
        // Unlike the movement check, this emission happens synchronously on the calling thread.
        final AirPlaceShadowStats.Summary résumé = shadow.summaryAndReset(maintenant);
        final TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            telemetry.recordShadowStat(
                    data.getName(), data.getUuid(), "AIRPLACE-SHADOW",
                    résumé.valeurs());
        }
        plugin.debug("AIRPLACE-SHADOW %s %s", data.getName(), résumé.text());
    }

    /** Déconnexion : force la fermeture de la fenêtre en cours — ne jette pas l'observation partielle. */
    @Override
    public void flushShadowOnQuit(final Player joueur, final PlayerData data) {
        final AirPlaceShadowStats shadow = data.getAirPlaceShadowStats();
        if (!isEnabled() && !shadow.armed()) {
            return;
        }
        final AirPlaceShadowStats.Summary résumé =
                shadow.summaryAndReset(System.currentTimeMillis());
        final TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // The values are copied into a LinkedHashMap before adding "partielle", so the
            // summary's own map is left unchanged and its key order is kept.
            final Map<String, Object> valeurs =
                    new LinkedHashMap<>(résumé.valeurs());
            valeurs.put("partielle", true);
            telemetry.recordShadowStat(
                    joueur.getName(), joueur.getUniqueId(), "AIRPLACE-SHADOW", valeurs);
        }
        plugin.debug("AIRPLACE-SHADOW %s partielle=true %s", joueur.getName(), résumé.text());
    }
}
