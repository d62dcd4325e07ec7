// Stand-in de l'API Paper/Bukkit (org.bukkit.potion.PotionEffectType), pas la vraie.
package org.bukkit.potion;

public final class PotionEffectType {
    /**
     * Only five types exist in this stub; Bukkit's PotionEffectType has many more.
     */
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST");
    public static final PotionEffectType LEVITATION = new PotionEffectType("LEVITATION");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("SLOW_FALLING");
    public static final PotionEffectType WEAVING = new PotionEffectType("WEAVING");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
