/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;

/**
 * Un clic droit sur un bloc : le bloc visé, sa face (0 bas, 1 haut, 2 nord, 3 sud, 4 ouest,
 * 5 est), le point cliqué sur la face, et le drapeau « tête dans le bloc » s'il est porté.
 */
public class WrapperPlayClientPlayerBlockPlacement extends PacketWrapper<WrapperPlayClientPlayerBlockPlacement> {

    private final InteractionHand hand;
    private final Vector3i blockPosition;
    private final int faceId;
    private final Vector3f cursorPosition;
    private final Optional<Boolean> insideBlock;

    public WrapperPlayClientPlayerBlockPlacement(InteractionHand hand, Vector3i blockPosition, int faceId,
                                                 Vector3f cursorPosition, Optional<Boolean> insideBlock) {
        super(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT);
        this.hand = hand;
        this.blockPosition = blockPosition;
        this.faceId = faceId;
        this.cursorPosition = cursorPosition;
        this.insideBlock = insideBlock;
    }

    public WrapperPlayClientPlayerBlockPlacement(PacketReceiveEvent event) {
        this(event.porte(WrapperPlayClientPlayerBlockPlacement.class));
    }

    private WrapperPlayClientPlayerBlockPlacement(WrapperPlayClientPlayerBlockPlacement s) {
        this(s.hand, s.blockPosition, s.faceId, s.cursorPosition, s.insideBlock);
    }

    public InteractionHand getHand() {
        return hand;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public int getFaceId() {
        return faceId;
    }

    public Vector3f getCursorPosition() {
        return cursorPosition;
    }

    public Optional<Boolean> getInsideBlock() {
        return insideBlock;
    }
}
