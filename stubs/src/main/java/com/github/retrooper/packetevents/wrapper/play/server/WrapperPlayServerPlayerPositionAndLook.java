/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Set;

/** Une téléportation du joueur par le serveur, que le client confirme par son identifiant. */
public class WrapperPlayServerPlayerPositionAndLook extends PacketWrapper<WrapperPlayServerPlayerPositionAndLook> {

    private final int teleportId;
    private final Vector3d position;
    private final Set<RelativeFlag> relativeFlags;

    public WrapperPlayServerPlayerPositionAndLook(int teleportId, Vector3d position, Set<RelativeFlag> relativeFlags) {
        super(PacketType.Play.Server.PLAYER_POSITION_AND_LOOK);
        this.teleportId = teleportId;
        this.position = position;
        this.relativeFlags = Set.copyOf(relativeFlags);
    }

    public WrapperPlayServerPlayerPositionAndLook(PacketSendEvent event) {
        this(event.porte(WrapperPlayServerPlayerPositionAndLook.class));
    }

    private WrapperPlayServerPlayerPositionAndLook(WrapperPlayServerPlayerPositionAndLook source) {
        this(source.teleportId, source.position, source.relativeFlags);
    }

    public int getTeleportId() {
        return teleportId;
    }

    public Vector3d getPosition() {
        return position;
    }

    public boolean isRelativeFlag(RelativeFlag flag) {
        return relativeFlags.contains(flag);
    }
}
