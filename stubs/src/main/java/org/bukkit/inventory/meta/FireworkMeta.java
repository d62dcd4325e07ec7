// Stand-in de l'API Paper/Bukkit (org.bukkit.inventory.meta.FireworkMeta), pas la vraie : la durée
// de vol d'une fusée.
package org.bukkit.inventory.meta;

public final class FireworkMeta extends ItemMeta {
    private int power = 1;

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    @Override
    public FireworkMeta clone() {
        return (FireworkMeta) super.clone();
    }
}
