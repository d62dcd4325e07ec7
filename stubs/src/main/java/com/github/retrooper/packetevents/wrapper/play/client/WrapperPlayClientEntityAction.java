/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientEntityAction extends PacketWrapper<WrapperPlayClientEntityAction> {

    public enum Action {
        START_SPRINTING,
        STOP_SPRINTING
    }

    private final Action action;

    public WrapperPlayClientEntityAction(Action action) {
        super(PacketType.Play.Client.ENTITY_ACTION);
        this.action = action;
    }

    public WrapperPlayClientEntityAction(PacketReceiveEvent event) {
        this(event.porte(WrapperPlayClientEntityAction.class).action);
    }

    public Action getAction() {
        return action;
    }
}
