/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Un paquet envoyé par le serveur au client. Un wrapper lu depuis l'événement est une copie :
 * ses changements ne partent que si {@link #markForReEncode(boolean)} le demande.
 */
public final class PacketSendEvent extends ProtocolPacketEvent {

    private final List<Runnable> tasksAfterSend = new ArrayList<>();
    private PacketWrapper<?> dernierLu;
    private boolean reencoder;

    public PacketSendEvent(User user, Object player, PacketWrapper<?> paquet) {
        super(user, player, paquet);
    }

    /** Tâches lancées une fois le paquet remis au client. */
    public List<Runnable> getTasksAfterSend() {
        return tasksAfterSend;
    }

    public void markForReEncode(boolean reencoder) {
        this.reencoder = reencoder;
    }

    /** Noté par un wrapper construit depuis cet événement, pour un réencodage éventuel. */
    public void noterLecture(PacketWrapper<?> lu) {
        dernierLu = lu;
    }

    /** Ce qui part vers le client : le dernier wrapper lu s'il est marqué pour réencodage, sinon le paquet porté. */
    public PacketWrapper<?> paquetLivre() {
        return reencoder && dernierLu != null ? dernierLu : paquet();
    }
}
