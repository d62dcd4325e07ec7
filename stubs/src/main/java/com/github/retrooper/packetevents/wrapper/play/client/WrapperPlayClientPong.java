/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** La réponse du client à un Ping, avec le même identifiant. */
public class WrapperPlayClientPong extends PacketWrapper<WrapperPlayClientPong> {

    private final int id;

    public WrapperPlayClientPong(int id) {
        super(PacketType.Play.Client.PONG);
        this.id = id;
    }

    public WrapperPlayClientPong(PacketReceiveEvent event) {
        this(event.porte(WrapperPlayClientPong.class).id);
    }

    public int getId() {
        return id;
    }
}
