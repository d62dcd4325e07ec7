/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.protocol.player;

public final class UserProfile {

    private final String name;

    public UserProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
