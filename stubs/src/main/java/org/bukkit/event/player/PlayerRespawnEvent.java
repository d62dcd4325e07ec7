// Stand-in de l'API Paper/Bukkit (org.bukkit.event.player.PlayerRespawnEvent), pas la vraie.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerRespawnEvent extends PlayerEvent {
    public PlayerRespawnEvent(Player player) {
        super(player);
    }
}
