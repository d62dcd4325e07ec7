// Stand-in de l'API Paper/Bukkit (org.bukkit.event.player.PlayerItemConsumeEvent), pas la vraie.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PlayerItemConsumeEvent extends AnnulablePlayerEvent {
    private final ItemStack item;

    public PlayerItemConsumeEvent(Player player, ItemStack item) {
        super(player);
        this.item = item;
    }

    /**
     * Returns the stored stack itself, whereas Bukkit returns a copy.
     */
    public ItemStack getItem() {
        return item;
    }
}
