// Stand-in de l'API Paper/Bukkit (org.bukkit.event.player.PlayerCommandPreprocessEvent), pas la vraie.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerCommandPreprocessEvent extends AnnulablePlayerEvent {
    private final String message;

    /** {@code message} : la ligne tapée, « / » compris. */
    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
