/*
 * Sends each hit on a target to AimAngleArbiter, together with the combat eye position, rotation
 * history, entity history snapshot and timing marks that PlayerData holds. A flagged verdict is
 * then reported on the server's main thread. Both the detector and the shadow statistics live in
 * PlayerData, so this check keeps no per-player fields. On every hit the shadow window is tested
 * and published once it has elapsed. flushShadowOnQuit publishes whatever is still pending when
 * the player disconnects, marked partielle=true.
 */
package fr.bravelin.checks.impl.combat;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.combat.AimAngleArbiter;
import fr.bravelin.engine.combat.AimAngleShadowStats;
import fr.bravelin.engine.combat.AimAngleVerdict;
import fr.bravelin.managers.TelemetryManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * KillAura/Angle — le verdict est rendu par 'AimAngleArbiter' a partir
 * des etats tenus par PlayerData ; ce fichier ne fait que publier les
 * statistiques shadow et signaler.
 */
public class AimAngleCheck extends Check implements FlushShadowSurQuit {

    public AimAngleCheck(Observer plugin) {
        super(plugin, CheckType.KILLAURA_ANGLE);
    }

    /**
     * The same now is passed to the arbiter and to the shadow window, while flushShadowOnQuit
     * reads System.currentTimeMillis for those same stats, so now is a wall-clock time in
     * milliseconds.
     */
    public void handle(PlayerData data, int targetId, long now) {
        // While disabled, a hit neither feeds the detector nor advances the shadow window.
        if (!isEnabled()) return;
        AimAngleVerdict v = AimAngleArbiter.onHit(
                now,
                targetId,
                data.getJoinTime(),
                data.getLastMovementResetMillis(),
                data.getLastVelocityTime(),
                data.isCombatEyeUsable(),
                data.getCombatEyeFreshMillis(),
                data.getCombatLastX(),
                data.getCombatLastY(),
                data.getCombatLastZ(),
                data.getCombatRotationHistory(),
                data.getEntityHistorySnapshot(),
                data.getAimAngleDetector(),
                data.getAimAngleShadowStats());
        // flush shadow avant le early-return : la fenetre wall-clock
        // doit s'ecouler a chaque hit, flaggue ou non
        flushShadow(data, now);
        if (!v.flagged()) return;
        // The UUID, details and context are captured here, so the deferred task reports this hit's
        // values even if later hits change PlayerData.
        UUID uuid = data.getUuid();
        // Locale.ROOT keeps a dot as the decimal separator: an angle of 47.26 and a threshold of
        // 30 print as angle=47.3 threshold=30.0.
        String details = String.format(Locale.ROOT,
                "angle=%.1f threshold=%.1f buffer=%d target=%d",
                v.angleDeg(), v.thresholdDeg(), v.buffer(), targetId);
        PacketContext ctx = PacketContext.ofState("attaque", now, data);
        // Re-controle et signalement sur le thread principal.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player bukkitPlayer = Bukkit.getPlayer(uuid);
            // The player may have left before the task runs; in that case the report is dropped.
            if (bukkitPlayer == null) return;
            // Exemption is tested only at report time, after the arbiter has already counted the
            // hit.
            if (isExempt(bukkitPlayer)) return;
            flag(bukkitPlayer, data, details, ctx);
        });
    }

    /**
     * The summary is taken and the stats are reset on the caller's thread, so a second hit cannot
     * publish the same window twice. Only the publishing goes to the main thread.
     */
    private void flushShadow(PlayerData data, long now) {
        AimAngleShadowStats shadow = data.getAimAngleShadowStats();
        // Nothing is published until a hit arrives after the window has elapsed.
        if (!shadow.windowElapsed(now)) return;
        final AimAngleShadowStats.Summary resume = shadow.summaryAndReset(now);
        final String nom = data.getName();
        final UUID uuid = data.getUuid();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            TelemetryManager telemetry = plugin.getTelemetryManager();
            // When there is no telemetry manager, the debug line is still written.
            if (telemetry != null) {
                telemetry.recordShadowStat(nom, uuid, "AIMANGLE-SHADOW",
                        resume.valeurs());
            }
            plugin.debug("AIMANGLE-SHADOW %s %s", nom, resume.text());
        });
    }

    @Override
    public void flushShadowOnQuit(Player joueur, PlayerData data) {
        AimAngleShadowStats shadow = data.getAimAngleShadowStats();
        // Skips only when the check is disabled and the stats are not armed, so stats that are
        // still armed are published even after the check is turned off.
        if (!isEnabled() && !shadow.armed()) return;
        AimAngleShadowStats.Summary resume =
                shadow.summaryAndReset(System.currentTimeMillis());
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // The values are copied into a new map before partielle is added, so the summary's own
            // map is left untouched.
            Map<String, Object> values = new LinkedHashMap<>(resume.valeurs());
            values.put("partielle", true);
            telemetry.recordShadowStat(joueur.getName(), joueur.getUniqueId(),
                    "AIMANGLE-SHADOW", values);
        }
        plugin.debug("AIMANGLE-SHADOW %s partielle=true %s",
                joueur.getName(), resume.text());
    }
}
