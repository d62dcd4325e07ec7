/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.manager.server;

public final class ServerVersion {

    private final String releaseName;

    public ServerVersion(String releaseName) {
        this.releaseName = releaseName;
    }

    /** Par exemple {@code "1.21.4"}. */
    public String getReleaseName() {
        return releaseName;
    }
}
