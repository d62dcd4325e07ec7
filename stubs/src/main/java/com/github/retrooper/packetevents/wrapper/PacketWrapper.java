/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

/**
 * Un paquet et ses valeurs. Les sous-classes se construisent avec leurs valeurs (côté émetteur)
 * ou depuis un événement (côté écouteur), qui recopie les valeurs du paquet porté. Un paquet dont
 * le plug-in ne lit que le type se construit tel quel :
 * {@code new PacketWrapper<>(PacketType.Play.Client.CLIENT_TICK_END)}.
 */
public class PacketWrapper<T> {

    private final PacketTypeCommon packetType;

    public PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }
}
