// Stand-in de l'API Paper/Bukkit (org.bukkit.event.entity.EntityPlaceEvent), pas la vraie : une
// entité posée (cristal de l'End, bateau), par un joueur ou non.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class EntityPlaceEvent extends EntityEvent {
    private final Player player;

    /** {@code player} null quand aucun joueur n'a posé l'entité. */
    public EntityPlaceEvent(Entity entity, Player player) {
        super(entity);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
