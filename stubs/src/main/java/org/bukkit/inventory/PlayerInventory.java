// Stand-in de l'API Paper/Bukkit (org.bukkit.inventory.PlayerInventory), pas la vraie : 41 cases
// (0-8 la barre, 9-35 le sac, 36-39 bottes, jambières, plastron, casque, 40 la main gauche).
package org.bukkit.inventory;

import org.bukkit.Material;

public final class PlayerInventory {
    private static final int BOTTES = 36;
    private static final int MAIN_GAUCHE = 40;

    private final ItemStack[] cases = new ItemStack[41];
    private volatile int heldItemSlot;

    public synchronized ItemStack getItem(int slot) {
        return cases[slot];
    }

    public synchronized void setItem(int slot, ItemStack item) {
        cases[slot] = item;
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        heldItemSlot = slot;
    }

    /** Jamais null : une main vide tient de l'air. */
    public ItemStack getItemInMainHand() {
        return ouAir(getItem(heldItemSlot));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return ouAir(getItem(MAIN_GAUCHE));
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(MAIN_GAUCHE, item);
    }

    public ItemStack getBoots() {
        return getItem(BOTTES);
    }

    public void setBoots(ItemStack item) {
        setItem(BOTTES, item);
    }

    private static ItemStack ouAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
