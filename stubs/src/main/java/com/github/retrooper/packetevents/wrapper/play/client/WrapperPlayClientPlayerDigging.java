/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPlayerDigging extends PacketWrapper<WrapperPlayClientPlayerDigging> {

    private final DiggingAction action;

    public WrapperPlayClientPlayerDigging(DiggingAction action) {
        super(PacketType.Play.Client.PLAYER_DIGGING);
        this.action = action;
    }

    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) {
        this(event.porte(WrapperPlayClientPlayerDigging.class).action);
    }

    public DiggingAction getAction() {
        return action;
    }
}
