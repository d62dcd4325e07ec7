// Stand-in de l'API Paper/Bukkit (org.bukkit.event.entity.EntityExplodeEvent), pas la vraie.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * Holds no explosion yield or location, unlike Bukkit's event.
 */
public final class EntityExplodeEvent extends EntityEvent {
    private final List<Block> blocks;

    public EntityExplodeEvent(Entity entity, List<Block> blocks) {
        super(entity);
        this.blocks = blocks;
    }

    public List<Block> blockList() {
        return blocks;
    }
}
