/*
 * Turns omni-sprint verdicts that were already computed for each tick into Shadow statistics and,
 * when the check is enabled, into flags. handle feeds the player's OmniSprintShadowStats, emits a
 * window summary once a window has elapsed, then queues the flag on the server thread.
 * flushShadowOnQuit reads the same stats object held in PlayerData and emits a partial summary at
 * disconnect.
 */
package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.sprint.OmniSprintShadowStats;
import fr.bravelin.engine.sprint.OmniSprintVerdict;
import fr.bravelin.managers.TelemetryManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class OmniSprintCheck extends Check implements FlushShadowSurQuit {

    public OmniSprintCheck(Observer plugin) { super(plugin, CheckType.OMNI_SPRINT); }

    /**
     * Reçoit le verdict d'un tick déjà évalué : alimente les statistiques Shadow, puis flag sur le thread serveur
     * si le verdict est positif et le check activé.
     */
    public void handle(PlayerData data, OmniSprintVerdict verdict, long nowMillis) {
        OmniSprintShadowStats shadow = data.getOmniSprintShadowStats();
        // Stats are fed before the enabled test, so Shadow data keeps accumulating while the check
        // is disabled.
        shadow.onTick(verdict.contradictionTicks(), verdict.flagged(), nowMillis);
        // Called on every tick, but it returns at once unless the current window has elapsed.
        flushShadow(data, shadow, nowMillis);
        if (!verdict.flagged() || !isEnabled()) return;
        UUID uuid = data.getUuid();
        String info = verdict.reason();
        // The context is built now, at receive time, so the flag reports this tick's state rather
        // than the state when the task later runs.
        PacketContext packetCtx = PacketContext.ofState("mouvement", nowMillis, data);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The player may have left before the task runs, in which case the flag is dropped.
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) return;
            // L'exemption est revérifiée sur le thread serveur.
            if (isExempt(player)) return;
            flag(player, data, info, packetCtx);
        });
    }

    /** Agrégats Shadow vers télémétrie + debug à chaque fenêtre écoulée, puis réarmement ; jamais de flag. */
    private void flushShadow(PlayerData data, OmniSprintShadowStats shadow, long now) {
        if (!shadow.windowElapsed(now)) return;
        // Reads the aggregates and rearms the window from now in one call.
        OmniSprintShadowStats.Summary rapport = shadow.summaryAndReset(now);
        String nom = data.getName();
        UUID uuid = data.getUuid();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            TelemetryManager telemetry = plugin.getTelemetryManager();
            // Telemetry may be absent; the debug line is still written.
            if (telemetry != null) telemetry.recordShadowStat(nom, uuid, "OMNISPRINT-SHADOW", rapport.valeurs());
            plugin.debug("OMNISPRINT-SHADOW %s %s", nom, rapport.text());
        });
    }

    @Override
    public void flushShadowOnQuit(Player joueur, PlayerData data) {
        OmniSprintShadowStats shadow = data.getOmniSprintShadowStats();
        // Surface active = Shadow armé OU check réellement activé en live
        if (!isEnabled() && !shadow.armed()) return;
        // No packet timestamp exists at quit, so the wall clock is used, and the summary is
        // emitted directly rather than through the scheduler.
        OmniSprintShadowStats.Summary rapport = shadow.summaryAndReset(System.currentTimeMillis());
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // Copied so the partial marker can be appended last without touching the summary's own
            // map.
            Map<String, Object> valeurs = new LinkedHashMap<>(rapport.valeurs());
            valeurs.put("partielle", true);
            telemetry.recordShadowStat(joueur.getName(), joueur.getUniqueId(), "OMNISPRINT-SHADOW", valeurs);
        }
        plugin.debug("OMNISPRINT-SHADOW %s partielle=true %s", joueur.getName(), rapport.text());
    }
}
