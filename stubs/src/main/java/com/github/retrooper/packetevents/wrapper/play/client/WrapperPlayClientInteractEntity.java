/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {

    public enum InteractAction {
        INTERACT,
        ATTACK,
        INTERACT_AT
    }

    private final int entityId;
    private final InteractAction action;

    public WrapperPlayClientInteractEntity(int entityId, InteractAction action) {
        super(PacketType.Play.Client.INTERACT_ENTITY);
        this.entityId = entityId;
        this.action = action;
    }

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        this(event.porte(WrapperPlayClientInteractEntity.class));
    }

    private WrapperPlayClientInteractEntity(WrapperPlayClientInteractEntity source) {
        this(source.entityId, source.action);
    }

    public int getEntityId() {
        return entityId;
    }

    public InteractAction getAction() {
        return action;
    }
}
