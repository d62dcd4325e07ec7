// Stand-in de l'API Paper/Bukkit (org.bukkit.event.block.BlockPistonRetractEvent), pas la vraie.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Reports no sticky flag, unlike Bukkit's piston events.
 */
public final class BlockPistonRetractEvent extends BlockEvent {
    private final List<Block> blocks;
    private final BlockFace direction;

    public BlockPistonRetractEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston);
        this.blocks = List.copyOf(blocks);
        this.direction = direction;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public BlockFace getDirection() {
        return direction;
    }
}
