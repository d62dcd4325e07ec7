// Stand-in de l'API Paper/Bukkit (org.bukkit.event.entity.PlayerDeathEvent), pas la vraie.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public final class PlayerDeathEvent extends EntityEvent {
    public PlayerDeathEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }
}
