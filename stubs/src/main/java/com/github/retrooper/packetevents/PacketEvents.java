/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents;

/** Point d'entrée : l'API existe une fois le plug-in {@code packetevents} chargé (voir standin.Reseau). */
public final class PacketEvents {

    private static volatile PacketEventsAPI api;

    private PacketEvents() {
    }

    /** L'API en service, ou {@code null} quand PacketEvents n'est pas chargé. */
    public static PacketEventsAPI getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI nouvelle) {
        api = nouvelle;
    }
}
