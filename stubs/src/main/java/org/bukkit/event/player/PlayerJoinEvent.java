// Stand-in de l'API Paper/Bukkit (org.bukkit.event.player.PlayerJoinEvent), pas la vraie.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
