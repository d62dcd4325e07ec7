/*
 * Checks each movement update against BadPacketsInvariants, using its position and rotation
 * presence flags and its raw coordinates and angles. A violation is reported on the server's main
 * thread, using the reason the invariants return as the flag details. The check keeps no state of
 * its own and no buffer: one invalid update is enough to report.
 */
package fr.bravelin.checks.impl.combat;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.badpackets.BadPacketsInvariants;
import fr.bravelin.engine.badpackets.BadPacketsVerdict;
import fr.bravelin.packets.MovementUpdate;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * BadPackets — detecte les paquets de mouvement aux valeurs invalides.
 * 'BadPacketsInvariants' rend le verdict ; ce fichier ne fait que
 * signaler et re-controler.
 */
public class BadPacketsCheck extends Check {

    public BadPacketsCheck(Observer plugin) {
        super(plugin, CheckType.BADPACKETS);
    }

    /**
     * Controle une mise a jour de mouvement.
     */
    public void handle(MovementUpdate movement, PlayerData data) {
        // While disabled, updates are not inspected at all.
        if (!isEnabled()) return;
        // The presence flags are passed alongside the values, so the invariants can tell fields
        // the packet did not carry apart from fields it did.
        BadPacketsVerdict v = BadPacketsInvariants.check(
                movement.hasPosition(),
                movement.hasRotation(),
                movement.x(),
                movement.y(),
                movement.z(),
                movement.yaw(),
                movement.pitch());
        // A single violation is reported straight away; nothing is counted across updates here.
        if (!v.violated()) return;
        // The UUID, reason and movement context are captured before the update is handed off, so
        // the task reports this packet.
        UUID uuid = data.getUuid();
        String raison = v.reason();
        PacketContext ctx = PacketContext.ofMovement(movement, data);
        // The player lookup, exemption test and flag run on the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player bukkitPlayer = Bukkit.getPlayer(uuid);
            // The player may have disconnected in the meantime; the report is then dropped.
            if (bukkitPlayer == null) return;
            if (isExempt(bukkitPlayer)) return;
            flag(bukkitPlayer, data, raison, ctx);
        });
    }
}
