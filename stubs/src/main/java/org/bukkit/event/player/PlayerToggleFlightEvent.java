// Stand-in de l'API Paper/Bukkit (org.bukkit.event.player.PlayerToggleFlightEvent), pas la vraie.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerToggleFlightEvent extends AnnulablePlayerEvent {
    public PlayerToggleFlightEvent(Player player) {
        super(player);
    }
}
