// Stand-in de l'API Paper/Bukkit (org.bukkit.event.player.PlayerGameModeChangeEvent), pas la vraie :
// lancé avant que le mode ne change.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerGameModeChangeEvent extends AnnulablePlayerEvent {
    public PlayerGameModeChangeEvent(Player player) {
        super(player);
    }
}
