// Stand-in de l'API Paper/Bukkit (org.bukkit.event.block.BlockPlaceEvent), pas la vraie.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockPlaceEvent extends BlockEvent {
    private final Block against;
    private final Player player;

    /** {@code placed} : la case posée ; {@code against} : la case cliquée. */
    public BlockPlaceEvent(Block placed, Block against, Player player) {
        super(placed);
        this.against = against;
        this.player = player;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public Block getBlockAgainst() {
        return against;
    }

    public Player getPlayer() {
        return player;
    }
}
