// Stand-in de l'API Paper/Bukkit (org.bukkit.event.block.BlockDamageEvent), pas la vraie.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Holds no held item and no insta-break flag, unlike Bukkit's event.
 */
public final class BlockDamageEvent extends BlockEvent {
    private final Player player;

    public BlockDamageEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
