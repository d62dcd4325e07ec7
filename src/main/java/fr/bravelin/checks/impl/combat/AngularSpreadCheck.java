/*
 * Reports hits whose angular spread across several targets AngularSpreadArbiter judges abnormal.
 * Detector and shadow statistics are held by PlayerData and passed in on each hit. Players on a
 * platform other than modern Java are never judged: their hits only feed an abstention counter in
 * the shadow stats. On every hit the shadow window is tested and published once it has elapsed.
 * Flags, telemetry and debug output run on the server's main thread, and flushShadowOnQuit
 * publishes the remainder, marked partielle=true, when the player disconnects.
 */
package fr.bravelin.checks.impl.combat;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.combat.AngularSpreadAbstention;
import fr.bravelin.engine.combat.AngularSpreadArbiter;
import fr.bravelin.engine.combat.AngularSpreadShadowStats;
import fr.bravelin.engine.combat.AngularSpreadVerdict;
import fr.bravelin.managers.TelemetryManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * KillAura/Spread — dispersion angulaire des coups entre plusieurs cibles.
 * Le verdict est rendu par 'AngularSpreadArbiter' ; ce fichier ne fait
 * que publier les statistiques shadow et signaler.
 */
public class AngularSpreadCheck extends Check implements FlushShadowSurQuit {

    public AngularSpreadCheck(Observer plugin) {
        super(plugin, CheckType.KILLAURA_SPREAD);
    }

    public void handle(PlayerData data, int targetId, long now) {
        // While disabled, hits feed neither the detector nor the shadow counters.
        if (!isEnabled()) return;
        // Fetched once and passed to the arbiter and to flushShadow, so both act on the same
        // instance.
        AngularSpreadShadowStats shadow = data.getAngularSpreadShadowStats();
        // Plateforme inconnue ou non prise en charge : abstention, seul
        // le compteur shadow est alimente.
        if (data.getMiningPlatform() != PlayerData.MINING_PLATFORM_MODERN_JAVA) {
            // An unknown platform is recorded as PLATEFORME_INCONNUE and any other non-modern
            // platform as PLATEFORME, with zeroed measurements and false as the last flag.
            shadow.onCoup(data.getMiningPlatform() == PlayerData.MINING_PLATFORM_UNKNOWN
                            ? AngularSpreadAbstention.PLATEFORME_INCONNUE
                            : AngularSpreadAbstention.PLATEFORME,
                    0d, 0, 0, false, now);
            // Abstained hits still advance the window; otherwise a player who is always abstained
            // would never have stats published.
            flushShadow(data, shadow, now);
            return;
        }
        // Unlike the angle arbiter, this one also receives the knockback magnitude and the last
        // large combat step, and uses only the horizontal eye coordinates.
        AngularSpreadVerdict v = AngularSpreadArbiter.onHit(
                now,
                targetId,
                data.getJoinTime(),
                data.getLastMovementResetMillis(),
                data.getLastVelocityTime(),
                data.getLastVelocityKbMag(),
                data.getLastCombatBigStepMillis(),
                data.isCombatEyeUsable(),
                data.getCombatEyeFreshMillis(),
                data.getCombatLastX(),
                data.getCombatLastZ(),
                data.getCombatRotationHistory(),
                data.getEntityHistorySnapshot(),
                data.getAngularSpreadDetector(),
                shadow);
        // flush shadow avant le early-return : la fenetre wall-clock
        // doit s'ecouler a chaque hit, flaggue ou non.
        flushShadow(data, shadow, now);
        if (!v.flagged()) return;
        // The values are captured now, so the deferred task reports this hit even if later hits
        // change PlayerData.
        UUID uuid = data.getUuid();
        // Example: a spread of 12.04 and a view arc of 90 over 3 targets with a streak of 4 print
        // as spread=12.0 view=90.0 targets=3 streak=4.
        String details = String.format(Locale.ROOT,
                "spread=%.1f view=%.1f targets=%d streak=%d",
                v.spreadDeg(), v.viewArcDeg(), v.distinctTargets(), v.streak());
        PacketContext ctx = PacketContext.ofState("attaque", now, data);
        // Re-controle et signalement sur le thread principal.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player bukkitPlayer = Bukkit.getPlayer(uuid);
            // The player may have disconnected before the task runs; the report is then dropped.
            if (bukkitPlayer == null) return;
            // Exemption is tested only at report time; the arbiter has already counted the hit.
            if (isExempt(bukkitPlayer)) return;
            flag(bukkitPlayer, data, details, ctx);
        });
    }

    /**
     * Publie une ligne 'SPREAD-SHADOW' (telemetrie et debug) quand la
     * fenetre de collecte s'est ecoulee.
     */
    private void flushShadow(PlayerData data, AngularSpreadShadowStats shadow, long now) {
        // The window only elapses when a hit arrives, abstained or not.
        if (!shadow.windowElapsed(now)) return;
        // The summary is taken and the stats reset on the calling thread, so only the publishing
        // with the captured name and UUID is deferred.
        final AngularSpreadShadowStats.Summary resume = shadow.summaryAndReset(now);
        final String nom = data.getName();
        final UUID uuid = data.getUuid();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            TelemetryManager telemetry = plugin.getTelemetryManager();
            // Without telemetry, the debug line is still written.
            if (telemetry != null) {
                telemetry.recordShadowStat(nom, uuid, "SPREAD-SHADOW", resume.valeurs());
            }
            plugin.debug("SPREAD-SHADOW %s %s", nom, resume.text());
        });
    }

    @Override
    public void flushShadowOnQuit(Player joueur, PlayerData data) {
        AngularSpreadShadowStats shadow = data.getAngularSpreadShadowStats();
        // Returns early only when the check is disabled and the stats are not armed.
        if (!isEnabled() && !shadow.armed()) return;
        AngularSpreadShadowStats.Summary resume =
                shadow.summaryAndReset(System.currentTimeMillis());
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // The values are copied so that adding partielle leaves the summary's map untouched.
            Map<String, Object> values = new LinkedHashMap<>(resume.valeurs());
            values.put("partielle", true);
            telemetry.recordShadowStat(joueur.getName(), joueur.getUniqueId(),
                    "SPREAD-SHADOW", values);
        }
        plugin.debug("SPREAD-SHADOW %s partielle=true %s",
                joueur.getName(), resume.text());
    }
}
