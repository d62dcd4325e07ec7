/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.manager.server;

public final class ServerManager {

    private final ServerVersion version;

    public ServerManager(String nomVersion) {
        this.version = new ServerVersion(nomVersion);
    }

    public ServerVersion getVersion() {
        return version;
    }
}
