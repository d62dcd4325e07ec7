/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;
import java.util.function.Consumer;

/** La connexion d'un joueur. */
public final class User {

    private final UUID uuid;
    private final UserProfile profile;
    private final int entityId;
    private final ClientVersion clientVersion;
    private final Consumer<PacketWrapper<?>> sortie;

    /**
     * @param sortie reçoit ce qui part vers le client sans passer par les écouteurs
     */
    public User(UUID uuid, String nom, int entityId, ClientVersion clientVersion,
                Consumer<PacketWrapper<?>> sortie) {
        this.uuid = uuid;
        this.profile = new UserProfile(nom);
        this.entityId = entityId;
        this.clientVersion = clientVersion;
        this.sortie = sortie;
    }

    public UUID getUUID() {
        return uuid;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public int getEntityId() {
        return entityId;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    /** Envoie au client sans déclencher d'{@code PacketSendEvent}. */
    public void sendPacketSilently(PacketWrapper<?> paquet) {
        sortie.accept(paquet);
    }
}
