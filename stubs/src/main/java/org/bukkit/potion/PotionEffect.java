// Stand-in de l'API Paper/Bukkit (org.bukkit.potion.PotionEffect), pas la vraie.
package org.bukkit.potion;

public final class PotionEffect {
    private final PotionEffectType type;
    private final int amplifier;

    /** {@code amplifier} 0 pour le niveau I ; l'effet dure jusqu'à son retrait. */
    public PotionEffect(PotionEffectType type, int amplifier) {
        this.type = type;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getAmplifier() {
        return amplifier;
    }
}
