// Stand-in de l'API Paper (io.papermc.paper.event.player.PlayerFailMoveEvent), pas la vraie : le
// serveur a refusé un déplacement du joueur.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public final class PlayerFailMoveEvent extends PlayerEvent {
    /** Raison du refus. */
    public enum FailReason { MOVED_TOO_QUICKLY, MOVED_WRONGLY }

    private final FailReason failReason;

    public PlayerFailMoveEvent(Player player, FailReason failReason) {
        super(player);
        this.failReason = failReason;
    }

    public FailReason getFailReason() {
        return failReason;
    }
}
