// Stand-in de l'API Paper/Bukkit (org.bukkit.util.VoxelShape), pas la vraie : une forme de bloc faite
// de boîtes relatives au coin de la case.
package org.bukkit.util;

import java.util.Collection;
import java.util.List;

public final class VoxelShape {
    private final List<BoundingBox> boites;

    public VoxelShape(List<BoundingBox> boites) {
        this.boites = List.copyOf(boites);
    }

    public Collection<BoundingBox> getBoundingBoxes() {
        return boites;
    }
}
