/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.manager.server.ServerManager;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.function.Function;

public final class PacketEventsAPI {

    private final EventManager eventManager = new EventManager();
    private final PlayerManager playerManager;
    private final ServerManager serverManager;

    /**
     * @param versionServeur nom de la version du serveur, par exemple {@code "1.21.4"}
     * @param annuaire       l'utilisateur d'un objet joueur, ou {@code null}
     */
    public PacketEventsAPI(String versionServeur, Function<Object, User> annuaire) {
        this.playerManager = new PlayerManager(annuaire);
        this.serverManager = new ServerManager(versionServeur);
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }
}
