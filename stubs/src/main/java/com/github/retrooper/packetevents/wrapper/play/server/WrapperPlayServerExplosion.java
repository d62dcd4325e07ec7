/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Une explosion ; le recul donné au joueur peut manquer ({@code null}). */
public class WrapperPlayServerExplosion extends PacketWrapper<WrapperPlayServerExplosion> {

    private final Vector3d knockback;

    public WrapperPlayServerExplosion(Vector3d knockback) {
        super(PacketType.Play.Server.EXPLOSION);
        this.knockback = knockback;
    }

    public WrapperPlayServerExplosion(PacketSendEvent event) {
        this(event.porte(WrapperPlayServerExplosion.class).knockback);
    }

    public Vector3d getKnockback() {
        return knockback;
    }
}
