/*
 * Records each attack's target in the player's multi-target detector, and at the end of the
 * player's tick turns any report the detector produced into a flag raised on the main server
 * thread. handle feeds the detector and stamps the time of the last attack. onTickEnd later uses
 * that stamp as the packet context time, so attacks must reach handle before onTickEnd closes the
 * tick.
 */
package fr.bravelin.checks.impl.combat;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.combat.MultiTargetReport;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class KillAuraCheck extends Check {

    public KillAuraCheck(Observer plugin) {
        super(plugin, CheckType.KILLAURA);
    }

    public void handle(PlayerData data, int targetId, long now) {
        if (!isEnabled()) return;
        // Only modern Java clients are fed to the detector; for other clients the detector and the
        // flag timestamp stay untouched.
        if (data.getMiningPlatform() != PlayerData.MINING_PLATFORM_MODERN_JAVA) return;

        data.getMultiTargetDetector().onAttack(data.getCombatTick(), targetId);
        data.setMultiTargetFlagMillis(now);
    }

    /**
     * Draine le rapport produit par le détecteur en fin de tick et, s'il y en a un,
     * planifie le signalement sur le thread principal.
     */
    public void onTickEnd(PlayerData data) {
        // The poll comes before the enabled test, so a pending report is consumed even while the
        // check is off.
        MultiTargetReport drapeau = data.getMultiTargetDetector().pollTickEnd();
        if (drapeau == null || !isEnabled()) return;

        UUID uuid = data.getUuid();
        String info = String.format(Locale.ROOT,
                "tick=%d cibles=%d premieres=%d,%d",
                drapeau.tick(), drapeau.ciblesDistinctes(),
                drapeau.premiereCible(), drapeau.secondeCible());
        PacketContext packetCtx = PacketContext.ofState(
                "attaque", data.getMultiTargetFlagMillis(), data);

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player joueur = Bukkit.getPlayer(uuid);
            if (joueur == null) return;
            if (isExempt(joueur)) return;
            flag(joueur, data, info, packetCtx);
        });
    }
}
