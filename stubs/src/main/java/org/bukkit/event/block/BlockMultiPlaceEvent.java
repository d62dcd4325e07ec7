// Stand-in de l'API Paper/Bukkit (org.bukkit.event.block.BlockMultiPlaceEvent), pas la vraie : une
// pose qui remplit plusieurs cases (un lit, une porte).
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

public final class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> replaced;

    /** {@code replaced} : l'état d'avant de chaque case remplie, la première étant {@code placed}. */
    public BlockMultiPlaceEvent(List<BlockState> replaced, Block against, Player player) {
        super(replaced.get(0).getBlock(), against, player);
        this.replaced = List.copyOf(replaced);
    }

    public List<BlockState> getReplacedBlockStates() {
        return replaced;
    }
}
