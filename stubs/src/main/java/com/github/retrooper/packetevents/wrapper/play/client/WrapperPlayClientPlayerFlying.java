/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Les quatre paquets de mouvement ; le type suit les composantes présentes. Une composante
 * absente garde dans {@link #getLocation()} la valeur donnée, que le plug-in ne lit pas.
 */
public class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {

    private final boolean positionChanged;
    private final boolean rotationChanged;
    private final boolean onGround;
    private final Location location;

    public WrapperPlayClientPlayerFlying(boolean positionChanged, boolean rotationChanged, boolean onGround,
                                         Location location) {
        super(positionChanged
                ? (rotationChanged ? PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION
                        : PacketType.Play.Client.PLAYER_POSITION)
                : (rotationChanged ? PacketType.Play.Client.PLAYER_ROTATION : PacketType.Play.Client.PLAYER_FLYING));
        this.positionChanged = positionChanged;
        this.rotationChanged = rotationChanged;
        this.onGround = onGround;
        this.location = location;
    }

    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        this(event.porte(WrapperPlayClientPlayerFlying.class));
    }

    private WrapperPlayClientPlayerFlying(WrapperPlayClientPlayerFlying source) {
        this(source.positionChanged, source.rotationChanged, source.onGround, source.location);
    }

    public static boolean isFlying(PacketTypeCommon type) {
        return type == PacketType.Play.Client.PLAYER_FLYING
                || type == PacketType.Play.Client.PLAYER_POSITION
                || type == PacketType.Play.Client.PLAYER_ROTATION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean hasPositionChanged() {
        return positionChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }
}
