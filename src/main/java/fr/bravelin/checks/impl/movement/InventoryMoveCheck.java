/*
 * Bridges an inventory-move verdict computed elsewhere to window statistics and flagging. Each
 * call feeds the verdict into the player's shadow stats, flushes the window if it has elapsed, and
 * only then, when the verdict is flagged and the check is enabled, schedules a flag. A quit hook
 * emits the unfinished window marked as partial.
 */
package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.inventory.InventoryMoveShadowStats;
import fr.bravelin.engine.inventory.InventoryMoveVerdict;
import fr.bravelin.managers.TelemetryManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * INVMOVE — le verdict est calculé par le moteur ; le check alimente les
 * statistiques shadow et applique le flag si le check est actif.
 */
public class InventoryMoveCheck extends Check implements FlushShadowSurQuit {

    public InventoryMoveCheck(Observer plugin) {
        super(plugin, CheckType.INVENTORY_MOVE);
    }

    /**
     * The shadow statistics are updated before the enabled test, so they keep accumulating while
     * the check is disabled; only flagging depends on isEnabled.
     */
    public void handle(PlayerData data, InventoryMoveVerdict verdict, long nowMillis) {
        InventoryMoveShadowStats shadow = data.getInventoryMoveShadowStats();
        shadow.onTick(verdict.contradictionTicks(), verdict.flagged(), nowMillis);
        flushShadow(data, shadow, nowMillis);
        if (!verdict.flagged() || !isEnabled()) {
            return;
        }
        UUID uuid = data.getUuid();
        String info = verdict.reason();
        // The context is built from the time passed in, not from a packet, because this path
        // receives no movement packet.
        PacketContext packetCtx = PacketContext.ofState("mouvement",
                nowMillis, data);
        // Le flag est appliqué sur le thread principal du serveur.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                return;
            }
            if (isExempt(player)) {
                return;
            }
            flag(player, data, info, packetCtx);
        });
    }

    /**
     * Both telemetry and the debug line are emitted on the scheduler once the window has elapsed;
     * summaryAndReset closes the window before the task is queued.
     */
    private void flushShadow(
            PlayerData data, InventoryMoveShadowStats shadow, long now) {
        if (!shadow.windowElapsed(now)) {
            return;
        }
        InventoryMoveShadowStats.Summary resume = shadow.summaryAndReset(now);
        String nom = data.getName();
        UUID uuid = data.getUuid();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            TelemetryManager telemetry = plugin.getTelemetryManager();
            if (telemetry != null) {
                telemetry.recordShadowStat(nom, uuid, "INVMOVE-SHADOW", resume.valeurs());
            }
            plugin.debug("INVMOVE-SHADOW %s %s", nom, resume.text());
        });
    }

    /**
     * Quit-time flush: skipped only when the check is disabled and nothing is armed, and emitted
     * immediately with wall-clock time.
     */
    @Override
    public void flushShadowOnQuit(Player joueur, PlayerData data) {
        InventoryMoveShadowStats shadow = data.getInventoryMoveShadowStats();
        if (!isEnabled() && !shadow.armed()) {
            return;
        }
        InventoryMoveShadowStats.Summary resume = shadow.summaryAndReset(System.currentTimeMillis());
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // The summary's values are copied into a LinkedHashMap, so "partielle" can be added
            // without touching the summary's own map, after the existing entries in their order.
            Map<String, Object> valeurs = new LinkedHashMap<>(resume.valeurs());
            valeurs.put("partielle", true);
            telemetry.recordShadowStat(joueur.getName(), joueur.getUniqueId(), "INVMOVE-SHADOW", valeurs);
        }
        plugin.debug("INVMOVE-SHADOW %s partielle=true %s", joueur.getName(), resume.text());
    }
}
