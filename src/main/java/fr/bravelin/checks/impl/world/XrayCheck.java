package fr.bravelin.checks.impl.world;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.mining.DigTarget;
import fr.bravelin.engine.xray.NeighborOre;
import fr.bravelin.engine.xray.XrayOreFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/**
 * X-Ray : alimente les statistiques de minage du joueur à chaque bloc cassé sous
 * l'altitude configurée.
 *
 * <p><b>Mode shadow</b> : ce check ne flague jamais.
 */
public class XrayCheck extends Check {

    /** Les six faces directes d'un bloc, dans un ordre fixe. */
    private static final BlockFace[] FACES = {
            BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH,
            BlockFace.EAST, BlockFace.WEST
    };

    /** Altitude (exclue) au-dessous de laquelle les blocs cassés sont suivis. */
    private volatile int maxY;

    public XrayCheck(final Observer plugin) {
        super(plugin, CheckType.XRAY);
    }

    /** Recharge le seuil d'altitude (volatile, lu sans verrou). */
    @Override
    public void loadConfig() {
        super.loadConfig();
        // Defaults to 16 when the key is absent.
        maxY = plugin.getConfig().getInt("checks.world.xray.max-y", 16);
    }

    /** Jeton stable d'un monde (XOR de ses deux moitiés d'UUID). */
    private static long worldToken(final World world) {
        final UUID uid = world.getUID();
        // XOR of the two halves gives the same token for the same world on every call.
        return uid.getMostSignificantBits() ^ uid.getLeastSignificantBits();
    }

    public void handle(final Player player, final Block block, final PlayerData data) {
        if (!isEnabled() || isExempt(player)) {
            return;
        }
        // Only survival mining is tracked.
        if (player.getGameMode() != GameMode.SURVIVAL) {
            return;
        }
        // maxY is exclusive: with the default 16, a block at Y=15 is tracked and one at Y=16 is
        // not.
        if (block.getY() >= maxY) {
            return;
        }
        final String materialName = block.getType().name();
        final List<NeighborOre> neighbors = collectOreNeighbors(block);
        data.getXrayMiningStats().onBlockBroken(
                worldToken(block.getWorld()),
                DigTarget.encode(block.getX(), block.getY(), block.getZ()),
                materialName,
                neighbors);
    }

    /**
     * Voisins directs du bloc qui sont du minerai, avec leur nombre de faces exposées à
     * l'air. N'alloue de liste que si au moins un voisin est trouvé.
     */
    private List<NeighborOre> collectOreNeighbors(final Block block) {
        // When nothing is found, the shared immutable empty list is returned, so callers must not
        // add to it.
        List<NeighborOre> neighbors = List.of();
        for (final BlockFace face : FACES) {
            final Block neighbor = block.getRelative(face);
            // A null family means the block is not an ore.
            if (XrayOreFamily.of(neighbor.getType().name()) != null) {
                int airFaces = 0;
                // All six faces of the neighbor are counted, including the one touching the mined
                // block, which counts only if that block already reads as air.
                for (final BlockFace neighborFace : FACES) {
                    if (neighbor.getRelative(neighborFace).getType().isAir()) {
                        airFaces++;
                    }
                }
                if (neighbors.isEmpty()) {
                    // 3 is only the initial capacity; the list grows if more ore neighbors are
                    // found.
                    neighbors = new ArrayList<>(3);
                }
                neighbors.add(new NeighborOre(
                        DigTarget.encode(neighbor.getX(), neighbor.getY(), neighbor.getZ()),
                        neighbor.getType().name(),
                        airFaces));
            }
        }
        return neighbors;
    }
}
