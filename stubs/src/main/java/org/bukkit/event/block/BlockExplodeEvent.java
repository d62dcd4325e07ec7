// Stand-in de l'API Paper/Bukkit (org.bukkit.event.block.BlockExplodeEvent), pas la vraie.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;

/**
 * Holds no explosion yield, unlike Bukkit's event.
 */
public final class BlockExplodeEvent extends BlockEvent {
    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = blocks;
    }

    public List<Block> blockList() {
        return blocks;
    }
}
