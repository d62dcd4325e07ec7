/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Un Ping que le client renvoie en Pong avec le même identifiant. */
public class WrapperPlayServerPing extends PacketWrapper<WrapperPlayServerPing> {

    private final int id;

    public WrapperPlayServerPing(int id) {
        super(PacketType.Play.Server.PING);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
