// Stand-in de l'API Paper/Bukkit (org.bukkit.event.player.PlayerEvent), pas la vraie : un événement
// d'un joueur.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }
}
