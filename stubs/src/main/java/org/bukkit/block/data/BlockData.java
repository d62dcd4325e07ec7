// Stand-in de l'API Paper/Bukkit (org.bukkit.block.data.BlockData), pas la vraie : les données d'un
// bloc, réduites à son matériau.
package org.bukkit.block.data;

import java.util.Locale;
import org.bukkit.Material;

public final class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public boolean isOccluding() {
        return material.isOccluding();
    }

    /** Forme texte, {@code minecraft:stone}. */
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }
}
