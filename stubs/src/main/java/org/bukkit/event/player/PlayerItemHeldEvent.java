// Stand-in de l'API Paper/Bukkit (org.bukkit.event.player.PlayerItemHeldEvent), pas la vraie : lancé
// avant que la case tenue ne change.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerItemHeldEvent extends AnnulablePlayerEvent {
    private final int newSlot;

    public PlayerItemHeldEvent(Player player, int newSlot) {
        super(player);
        this.newSlot = newSlot;
    }

    public int getNewSlot() {
        return newSlot;
    }
}
