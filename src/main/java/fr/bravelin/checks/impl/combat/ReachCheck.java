/*
 * Judges each hit for reach by passing ReachArbiter the player's join, movement-reset, velocity
 * and eye-position state, the entity history snapshot and the reach detector, then flags hits it
 * marks. The arbiter also receives the reach shadow stats. After every judged hit those stats go
 * to telemetry once their window has elapsed. On quit, a partial summary is emitted directly.
 */
package fr.bravelin.checks.impl.combat;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.combat.ReachArbiter;
import fr.bravelin.engine.combat.ReachShadowStats;
import fr.bravelin.engine.combat.ReachVerdict;
import fr.bravelin.managers.TelemetryManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ReachCheck extends Check implements FlushShadowSurQuit {

    public ReachCheck(Observer plugin) {
        super(plugin, CheckType.REACH);
    }

    private void flushShadow(PlayerData data, long now) {
        ReachShadowStats shadow = data.getReachShadowStats();
        if (!shadow.windowElapsed(now)) return;
        ReachShadowStats.Summary resume = shadow.summaryAndReset(now);
        String nom = data.getName();
        UUID uuid = data.getUuid();

        // Emitted on the main thread with partielle=false; the quit path calls emitShadow directly
        // with true.
        plugin.getServer().getScheduler().runTask(plugin, () ->
                emitShadow(nom, uuid, resume, false));
    }

    @Override
    public void flushShadowOnQuit(Player joueur, PlayerData data) {
        ReachShadowStats shadow = data.getReachShadowStats();
        // Skipped only when the check is disabled and the stats are not armed.
        if (!isEnabled() && !shadow.armed()) return;

        ReachShadowStats.Summary resume = shadow.summaryAndReset(System.currentTimeMillis());

        emitShadow(joueur.getName(), joueur.getUniqueId(), resume, true);
    }

    private void emitShadow(String nom, UUID uuid, ReachShadowStats.Summary resume, boolean partielle) {
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // The summary values are copied into an insertion-ordered map so the partial marker is
            // appended after them.
            Map<String, Object> valeurs = new LinkedHashMap<>(resume.valeurs());
            valeurs.put("partielle", partielle);
            telemetry.recordShadowStat(nom, uuid, "REACH-SHADOW", valeurs);
        }
        plugin.debug("REACH-SHADOW %s partielle=%s %s", nom, partielle, resume.text());
    }

    public void handle(PlayerData data, int targetId, long now) {
        if (!isEnabled()) return;

        ReachVerdict verdict = ReachArbiter.onHit(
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
                data.getEntityHistorySnapshot(),
                data.getReachDetector(),
                data.getReachShadowStats());

        // Flushing before the flagged test lets the shadow window advance on every judged hit,
        // flagged or not.
        flushShadow(data, now);

        if (!verdict.flagged()) return;

        UUID uuid = data.getUuid();
        // The limit shown is the fixed value 3.4, and the hit count is read from the detector
        // after this hit was judged.
        String info = String.format(Locale.ROOT,
                "dist=%.3f limit=%.3f buffer=%d coups=%d target=%d",
                verdict.distance(), 3.4, verdict.buffer(),
                data.getReachDetector().getCoupsDepuisAbstention(), targetId);
        PacketContext packetCtx = PacketContext.ofState("attaque", now, data);

        // Only the UUID is captured; the player is resolved on the main thread and skipped if
        // offline or exempt.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player joueur = Bukkit.getPlayer(uuid);
            if (joueur == null) return;
            if (isExempt(joueur)) return;
            flag(joueur, data, info, packetCtx);
        });
    }
}
