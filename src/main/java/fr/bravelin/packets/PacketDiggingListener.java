/*
 * Handles digging and held-slot packets from covered players who have PlayerData. Only the start,
 * cancel and finish digging actions do anything, and all they do is freeze the client platform. A
 * held-slot change goes to the player's held-slot detector along with the platform frozen so far.
 * The detector's verdict is then handed to the check together with the Bukkit player and a
 * timestamp.
 */
package fr.bravelin.packets;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import fr.bravelin.Observer;
import fr.bravelin.checks.impl.combat.BadPacketsHeldSlotCheck;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.badpackets.BadPacketsVerdict;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Fige la plateforme cliente au premier paquet de minage (début, annulation
 * ou fin), et transmet les changements de slot tenu au
 * {@link BadPacketsHeldSlotCheck}.
 */
public class PacketDiggingListener extends PacketListenerAbstract {

    private final Observer plugin;
    private final BadPacketsHeldSlotCheck heldSlotCheck;

    public PacketDiggingListener(Observer plugin) {
        super(PacketListenerPriority.LOW);
        this.plugin = plugin;
        this.heldSlotCheck = plugin.getCheckManager().getBadPacketsHeldSlotCheck();
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        PacketTypeCommon type = event.getPacketType();
        boolean isDigging = type == PacketType.Play.Client.PLAYER_DIGGING;
        boolean isHeldItemChange = type == PacketType.Play.Client.HELD_ITEM_CHANGE;
        if (!isDigging && !isHeldItemChange) return;

        UUID uuid = event.getUser().getUUID();
        if (uuid == null) return;
        if (!plugin.getLicenseManager().isCovered(uuid)) return;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
        if (data == null) return;

        if (isHeldItemChange) {
            handleHeldItemChange(event, data);
            return;
        }

        // The digging wrapper is decoded only for digging packets, and other actions such as
        // dropping an item or releasing item use return without freezing the platform.
        DiggingAction action = new WrapperPlayClientPlayerDigging(event).getAction();
        if (action != DiggingAction.START_DIGGING
                && action != DiggingAction.CANCELLED_DIGGING
                && action != DiggingAction.FINISHED_DIGGING) return;

        ClientPlatformResolver.ensureFrozen(event, data);
    }

    /**
     * Rejoue le changement de slot dans le détecteur puis délègue le verdict
     * au check. Rien n'est lu ni stocké tant que le check est coupé.
     */
    private void handleHeldItemChange(PacketReceiveEvent event, PlayerData data) {
        // Returning before decoding means slot changes made while the check is off never reach the
        // detector.
        if (!heldSlotCheck.isEnabled()) return;
        int slot = new WrapperPlayClientHeldItemChange(event).getSlot();
        // If nothing has frozen the platform yet, the detector receives the unknown value 0 as it
        // stands.
        BadPacketsVerdict verdict = data.getHeldSlotDetector()
                .onHeldItemChange(data.getMiningPlatform(), slot);
        // The timestamp is taken after the detector has produced its verdict.
        heldSlotCheck.handle(data, (Player) event.getPlayer(), verdict, System.currentTimeMillis());
    }
}
