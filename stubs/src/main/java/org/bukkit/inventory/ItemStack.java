// Stand-in de l'API Paper/Bukkit (org.bukkit.inventory.ItemStack), pas la vraie : un type et ses
// métadonnées (rendues et posées par copie, comme l'original).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type.isAir() ? null : type == Material.FIREWORK_ROCKET ? new FireworkMeta() : new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    /** Copie des métadonnées, null pour l'air. */
    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        if (this.meta == null) return false;
        this.meta = meta.clone();
        return true;
    }

    /** Niveau de l'enchantement dans les métadonnées, 0 s'il est absent. */
    public int getEnchantmentLevel(Enchantment ench) {
        return meta == null ? 0 : meta.getEnchantLevel(ench);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + "}";
    }
}
