// Stand-in de l'API Paper/Bukkit (org.bukkit.event.player.PlayerQuitEvent), pas la vraie.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
