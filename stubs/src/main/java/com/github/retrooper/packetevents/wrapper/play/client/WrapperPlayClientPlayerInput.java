/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Les touches que le client déclare enfoncées. */
public class WrapperPlayClientPlayerInput extends PacketWrapper<WrapperPlayClientPlayerInput> {

    private final boolean forward;
    private final boolean backward;
    private final boolean left;
    private final boolean right;
    private final boolean jump;
    private final boolean shift;
    private final boolean sprint;

    public WrapperPlayClientPlayerInput(boolean forward, boolean backward, boolean left, boolean right,
                                        boolean jump, boolean shift, boolean sprint) {
        super(PacketType.Play.Client.PLAYER_INPUT);
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
        this.jump = jump;
        this.shift = shift;
        this.sprint = sprint;
    }

    /**
     * Copies the flags from a wrapper the event carries, where PacketEvents decodes them from the
     * packet's bytes.
     */
    public WrapperPlayClientPlayerInput(PacketReceiveEvent event) {
        this(event.porte(WrapperPlayClientPlayerInput.class));
    }

    private WrapperPlayClientPlayerInput(WrapperPlayClientPlayerInput s) {
        this(s.forward, s.backward, s.left, s.right, s.jump, s.shift, s.sprint);
    }

    public boolean isForward() {
        return forward;
    }

    public boolean isBackward() {
        return backward;
    }

    public boolean isLeft() {
        return left;
    }

    public boolean isRight() {
        return right;
    }

    public boolean isJump() {
        return jump;
    }

    public boolean isShift() {
        return shift;
    }

    public boolean isSprint() {
        return sprint;
    }
}
