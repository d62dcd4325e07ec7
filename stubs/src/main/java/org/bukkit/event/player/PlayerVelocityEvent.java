// Stand-in de l'API Paper/Bukkit (org.bukkit.event.player.PlayerVelocityEvent), pas la vraie.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class PlayerVelocityEvent extends AnnulablePlayerEvent {
    /**
     * Unlike Bukkit, there is no setVelocity here, so a handler cannot change the velocity.
     */
    private final Vector velocity;

    public PlayerVelocityEvent(Player player, Vector velocity) {
        super(player);
        this.velocity = velocity;
    }

    public Vector getVelocity() {
        return velocity;
    }
}
