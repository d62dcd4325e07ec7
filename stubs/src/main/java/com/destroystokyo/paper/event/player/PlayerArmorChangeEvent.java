// Stand-in de l'API Paper (com.destroystokyo.paper.event.player.PlayerArmorChangeEvent), pas la vraie :
// une pièce d'armure portée a changé.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper's event, this stub declares no HandlerList, and its SlotType lacks Paper's per-slot
 * material lookup.
 */
public final class PlayerArmorChangeEvent extends PlayerEvent {
    /** Emplacement d'armure. */
    public enum SlotType { HEAD, CHEST, LEGS, FEET }

    private final SlotType slotType;
    private final ItemStack oldItem;
    private final ItemStack newItem;

    public PlayerArmorChangeEvent(Player player, SlotType slotType, ItemStack oldItem, ItemStack newItem) {
        super(player);
        this.slotType = slotType;
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    public SlotType getSlotType() {
        return slotType;
    }

    public ItemStack getOldItem() {
        return oldItem;
    }

    public ItemStack getNewItem() {
        return newItem;
    }
}
