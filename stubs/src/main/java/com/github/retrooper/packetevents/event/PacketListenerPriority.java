/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.event;

/** Ordre de passage des écouteurs : la première constante passe la première. */
public enum PacketListenerPriority {
    LOW,
    MONITOR
}
