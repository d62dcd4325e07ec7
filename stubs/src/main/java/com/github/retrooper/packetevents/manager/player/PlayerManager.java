/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.function.Function;

public final class PlayerManager {

    private final Function<Object, User> annuaire;

    public PlayerManager(Function<Object, User> annuaire) {
        this.annuaire = annuaire;
    }

    /** L'utilisateur connecté de cet objet joueur, ou {@code null}. */
    public User getUser(Object player) {
        return annuaire.apply(player);
    }

    /** La version du client de ce joueur, ou {@code null} s'il n'est pas connecté. */
    public ClientVersion getClientVersion(Object player) {
        User user = getUser(player);
        return user == null ? null : user.getClientVersion();
    }
}
