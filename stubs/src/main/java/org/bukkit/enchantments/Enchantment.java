// Stand-in de l'API Paper/Bukkit (org.bukkit.enchantments.Enchantment), pas la vraie.
package org.bukkit.enchantments;

/**
 * Only two constants here; Bukkit defines many.
 */
public final class Enchantment {
    public static final Enchantment RIPTIDE = new Enchantment("RIPTIDE");
    public static final Enchantment FEATHER_FALLING = new Enchantment("FEATHER_FALLING");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
