// Stand-in de l'API Paper/Bukkit (org.bukkit.event.inventory.InventoryClickEvent), pas la vraie.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public final class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity whoClicked;
    private final int slot;
    private final ItemStack currentItem;
    private boolean cancelled;

    /** {@code slot} : la case dans l'inventaire cliqué ; {@code currentItem} : ce qu'elle tient, ou null. */
    public InventoryClickEvent(HumanEntity whoClicked, int slot, ItemStack currentItem) {
        this.whoClicked = whoClicked;
        this.slot = slot;
        this.currentItem = currentItem;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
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
