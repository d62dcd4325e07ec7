/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Un coup de bras (swing). */
public class WrapperPlayClientAnimation extends PacketWrapper<WrapperPlayClientAnimation> {

    private final InteractionHand hand;

    public WrapperPlayClientAnimation(InteractionHand hand) {
        super(PacketType.Play.Client.ANIMATION);
        this.hand = hand;
    }

    public WrapperPlayClientAnimation(PacketReceiveEvent event) {
        this(event.porte(WrapperPlayClientAnimation.class).hand);
    }

    public InteractionHand getHand() {
        return hand;
    }
}
