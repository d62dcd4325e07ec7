/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Un paquet envoyé par le client au serveur. */
public final class PacketReceiveEvent extends ProtocolPacketEvent {

    public PacketReceiveEvent(User user, Object player, PacketWrapper<?> paquet) {
        super(user, player, paquet);
    }
}
