/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.protocol.packettype;

/** Un type de paquet ; chaque type est une constante unique, comparée par {@code ==}. */
public interface PacketTypeCommon {
}
