// Stand-in de l'API Paper/Bukkit (org.bukkit.Tag), pas la vraie : les étiquettes que le plug-in lit,
// chacune un ensemble de matériaux.
package org.bukkit;

import java.util.EnumSet;

public interface Tag<T> {
    Tag<Material> BEDS = EnumSet.of(Material.WHITE_BED, Material.RED_BED)::contains;

    boolean isTagged(T item);
}
