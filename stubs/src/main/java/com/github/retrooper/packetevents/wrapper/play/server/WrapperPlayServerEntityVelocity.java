/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** La vitesse donnée à une entité, en blocs par tick. */
public class WrapperPlayServerEntityVelocity extends PacketWrapper<WrapperPlayServerEntityVelocity> {

    private final int entityId;
    private final Vector3d velocity;

    public WrapperPlayServerEntityVelocity(int entityId, Vector3d velocity) {
        super(PacketType.Play.Server.ENTITY_VELOCITY);
        this.entityId = entityId;
        this.velocity = velocity;
    }

    public WrapperPlayServerEntityVelocity(PacketSendEvent event) {
        this(event.porte(WrapperPlayServerEntityVelocity.class));
    }

    private WrapperPlayServerEntityVelocity(WrapperPlayServerEntityVelocity source) {
        this(source.entityId, source.velocity);
    }

    public int getEntityId() {
        return entityId;
    }

    public Vector3d getVelocity() {
        return velocity;
    }
}
