// Stand-in de l'API Paper/Bukkit (org.bukkit.inventory.meta.ItemMeta), pas la vraie : les
// enchantements d'un objet.
package org.bukkit.inventory.meta;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public class ItemMeta implements Cloneable {
    private Map<Enchantment, Integer> enchants = new HashMap<>();

    public boolean hasEnchant(Enchantment ench) {
        return enchants.containsKey(ench);
    }

    /** Niveau de l'enchantement, 0 s'il est absent. */
    public int getEnchantLevel(Enchantment ench) {
        return enchants.getOrDefault(ench, 0);
    }

    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // Ignores ignoreLevelRestriction and stores any level; Bukkit rejects out-of-range levels
        // when the flag is false.
        return !Integer.valueOf(level).equals(enchants.put(ench, level));
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copie = (ItemMeta) super.clone();
            copie.enchants = new HashMap<>(enchants);
            return copie;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
