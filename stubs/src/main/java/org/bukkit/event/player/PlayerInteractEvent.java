// Stand-in de l'API Paper/Bukkit (org.bukkit.event.player.PlayerInteractEvent), pas la vraie. Comme
// sur Paper, un clic sans bloc arrive déjà annulé : l'annulation porte sur le bloc cliqué, l'usage de
// l'objet en main se lit à part.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Result usageBloc;
    private Result usageObjet;

    /** {@code item} et {@code clickedBlock} peuvent être null. */
    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        this.usageBloc = clickedBlock == null ? Result.DENY : Result.ALLOW;
        this.usageObjet = item == null ? Result.DENY : Result.DEFAULT;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public Result useItemInHand() {
        return usageObjet;
    }

    @Override
    public boolean isCancelled() {
        return usageBloc == Result.DENY;
    }

    /** Annuler refuse le bloc et l'objet ; rétablir rend au serveur ce qui était refusé. */
    @Override
    public void setCancelled(boolean cancel) {
        usageBloc = cancel ? Result.DENY : usageBloc == Result.DENY ? Result.DEFAULT : usageBloc;
        usageObjet = cancel ? Result.DENY : usageObjet == Result.DENY ? Result.DEFAULT : usageObjet;
    }
}
