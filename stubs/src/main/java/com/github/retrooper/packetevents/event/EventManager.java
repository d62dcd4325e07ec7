/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Garde les écouteurs et leur passe chaque paquet, par priorité croissante puis dans l'ordre
 * d'inscription. Sûr entre fils : la diffusion lit une liste figée.
 */
public final class EventManager {

    private static final Logger LOGGER = Logger.getLogger("packetevents");

    private volatile List<PacketListenerCommon> ecouteurs = List.of();

    public synchronized PacketListenerCommon registerListener(PacketListenerCommon ecouteur) {
        List<PacketListenerCommon> liste = new ArrayList<>(ecouteurs);
        liste.add(ecouteur);
        liste.sort(Comparator.comparing(PacketListenerCommon::priorite));
        ecouteurs = List.copyOf(liste);
        return ecouteur;
    }

    public synchronized void unregisterListeners(PacketListenerCommon... retires) {
        List<PacketListenerCommon> liste = new ArrayList<>(ecouteurs);
        liste.removeAll(List.of(retires));
        ecouteurs = List.copyOf(liste);
    }

    /** Passe un paquet client à chaque écouteur, sur le fil de l'appelant. */
    public void diffuser(PacketReceiveEvent event) {
        diffuser(e -> e.onPacketReceive(event));
    }

    /** Passe un paquet serveur à chaque écouteur, sur le fil de l'appelant. */
    public void diffuser(PacketSendEvent event) {
        diffuser(e -> e.onPacketSend(event));
    }

    private void diffuser(Consumer<PacketListenerCommon> appel) {
        for (PacketListenerCommon ecouteur : ecouteurs) {
            // Comme sur un vrai fil réseau : l'erreur d'un écouteur est journalisée, les suivants passent.
            try {
                appel.accept(ecouteur);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Erreur dans l'écouteur " + ecouteur.getClass().getName(), e);
            }
        }
    }
}
