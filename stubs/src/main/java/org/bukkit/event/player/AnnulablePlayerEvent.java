// Partie du stand-in de l'API Paper/Bukkit (pas la vraie) : un événement de joueur que l'on peut annuler.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

abstract class AnnulablePlayerEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    AnnulablePlayerEvent(Player player) {
        super(player);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
