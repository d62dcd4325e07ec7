/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.protocol.player;

/** Versions du client, de la plus ancienne à la plus récente. */
public enum ClientVersion {
    V_1_21("1.21"),
    V_1_21_2("1.21.2"),
    V_1_21_4("1.21.4"),
    V_1_21_11("1.21.11"),
    V_26_1("26.1");

    private final String releaseName;

    ClientVersion(String releaseName) {
        this.releaseName = releaseName;
    }

    public String getReleaseName() {
        return releaseName;
    }

    public boolean isNewerThan(ClientVersion autre) {
        return compareTo(autre) > 0;
    }

    public boolean isNewerThanOrEquals(ClientVersion autre) {
        return compareTo(autre) >= 0;
    }
}
