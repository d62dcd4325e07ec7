package fr.bravelin.checks.impl.combat;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.badpackets.BadPacketsVerdict;
import fr.bravelin.managers.LicenseManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * BadPackets/HeldSlot — signale un changement de slot invalide. Le verdict
 * est fourni par l'appelant ; ce fichier ne fait que signaler et
 * re-controler.
 */
public class BadPacketsHeldSlotCheck extends Check {

    public BadPacketsHeldSlotCheck(Observer plugin) {
        super(plugin, CheckType.BADPACKETS_HELDSLOT);
    }

    /**
     * Signale un verdict en violation. 'bukkitPlayer' peut etre null : on
     * retombe alors sur 'Bukkit.getPlayer(uuid)'.
     */
    public void handle(PlayerData data, Player bukkitPlayer, BadPacketsVerdict verdict,
            long nowMillis) {
        // A violation is checked first, so clean verdicts return immediately even when the check
        // is enabled.
        if (!verdict.violated() || !isEnabled()) return;
        UUID uuid = data.getUuid();
        String raison = verdict.reason();
        PacketContext ctx = PacketContext.ofState("slot", nowMillis, data);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Falls back to a lookup by uuid when the caller had no Player. Null means the player
            // has already left, and nothing is flagged.
            Player joueur = bukkitPlayer != null ? bukkitPlayer : Bukkit.getPlayer(uuid);
            if (joueur == null) return;
            // Exemption here is read from PlayerData and licensing only, not from
            // isExempt(Player).
            if (isExemptFromData(data)) return;
            // Une erreur pendant le signalement est journalisee en debug
            // au lieu de remonter dans le scheduler.
            try {
                // A runtime failure while flagging only produces a debug line. The scheduler task
                // ends normally.
                flag(joueur, data, raison, ctx);
            } catch (RuntimeException e) {
                plugin.debug("BadPackets/HeldSlot : flag partiel pour %s (%s)",
                        uuid, e.toString());
            }
        });
    }

    /**
     * Exemption calculee depuis PlayerData seul : joueur non couvert par la
     * licence, ou encore dans le delai d'arrivee ('general.join-delay', en ticks).
     */
    private boolean isExemptFromData(PlayerData data) {
        LicenseManager licenses = plugin.getLicenseManager();
        // With no license manager, the license rule does not exempt anyone.
        if (licenses != null && !licenses.isCovered(data.getUuid())) return true;
        // The config value is in ticks at 50 ms each. The default of 40 ticks gives 40 * 50 = 2000
        // ms after join.
        long joinDelay = plugin.getConfig().getLong("general.join-delay", 40L) * 50L;
        return System.currentTimeMillis() - data.getJoinTime() < joinDelay;
    }
}
