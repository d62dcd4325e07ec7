// Stand-in de l'API Paper/Bukkit (org.bukkit.block.Container), pas la vraie : l'état d'un bloc qui
// contient des objets (coffre, entonnoir).
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public final class Container extends BlockState implements InventoryHolder {
    public Container(Block block) {
        super(block);
    }
}
