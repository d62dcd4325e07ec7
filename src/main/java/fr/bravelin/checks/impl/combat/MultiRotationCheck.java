/*
 * Forwards every rotation to the player's multi-rotation detector, and at the end of each player
 * tick turns a report from it into a flag on the main thread. The abstain argument goes straight
 * to the detector along with the current combat tick. The flag context carries the report's final
 * yaw and pitch and its own timestamp, not the tick-end time.
 */
package fr.bravelin.checks.impl.combat;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.combat.MultiRotationReport;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class MultiRotationCheck extends Check {

    public MultiRotationCheck(Observer plugin) {
        super(plugin, CheckType.KILLAURA_MULTIROT);
    }

    public void onRotation(PlayerData data, float yaw, float pitch, long now, boolean abstain) {
        if (!isEnabled()) return;
        data.getMultiRotationDetector().onRotation(data.getCombatTick(), yaw, pitch, now, abstain);
    }

    /** Appelé en fin de tick joueur. */
    public void onTickEnd(PlayerData data) {
        MultiRotationReport drapeau = data.getMultiRotationDetector().pollTickEnd();
        // The poll comes first, so a pending report is consumed even while the check is disabled.
        if (drapeau == null || !isEnabled()) return;

        UUID uuid = data.getUuid();
        String info = String.format(Locale.ROOT,
                "tick=%d rotations=%d buffer=%d yaw=%.2f->%.2f pitch=%.2f->%.2f",
                drapeau.tick(), drapeau.rotationsInTick(), drapeau.buffer(),
                drapeau.fromYaw(), drapeau.toYaw(), drapeau.fromPitch(), drapeau.toPitch());
        PacketContext packetCtx = PacketContext.ofRotation(
                "mouvement", drapeau.toYaw(), drapeau.toPitch(), drapeau.atMillis(), data);

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player joueur = Bukkit.getPlayer(uuid);
            if (joueur == null) return;
            if (isExempt(joueur)) return;
            flag(joueur, data, info, packetCtx);
        });
    }
}
