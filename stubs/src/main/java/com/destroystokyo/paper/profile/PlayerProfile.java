// Stand-in de l'API Paper (com.destroystokyo.paper.profile.PlayerProfile), pas la vraie : le profil
// d'un joueur (UUID et nom), cible d'un bannissement.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public final class PlayerProfile {
    private final UUID id;
    private final String name;

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
