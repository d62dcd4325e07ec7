// Stand-in de l'API Paper/Bukkit (org.bukkit.event.block.BlockBreakEvent), pas la vraie.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Holds no dropped experience and no drop-items flag, unlike Bukkit's event.
 */
public final class BlockBreakEvent extends BlockEvent {
    private final Player player;

    public BlockBreakEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
