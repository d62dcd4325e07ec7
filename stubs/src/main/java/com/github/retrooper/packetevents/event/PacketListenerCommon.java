/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerCommon {

    private final PacketListenerPriority priority;

    protected PacketListenerCommon(PacketListenerPriority priority) {
        this.priority = priority;
    }

    PacketListenerPriority priorite() {
        return priority;
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }
}
