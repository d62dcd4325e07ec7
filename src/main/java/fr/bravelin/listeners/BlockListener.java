/*
 * Watches block breaks, placements, pistons and explosions at MONITOR priority, skipping cancelled
 * events, and records each affected position in the shared mutation tracker under a world token
 * and an encoded position. Breaks are first handed to the xray check, and single placements are
 * first matched against the player's pending place packet and judged by the scaffold check. Only a
 * placement backed by a matching packet at most 150 ms old is recorded as a player placement tied
 * to the player's UUID; other placements are recorded as plain mutations. The scaffold evaluation
 * runs before the placement is recorded, so the tracker is queried about the support before the
 * current block is added.
 */
package fr.bravelin.listeners;

import fr.bravelin.Observer;
import fr.bravelin.checks.impl.world.ScaffoldCheck;
import fr.bravelin.checks.impl.world.XrayCheck;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.mining.DigTarget;
import fr.bravelin.engine.scaffold.BlockMutationTracker;
import fr.bravelin.engine.scaffold.PendingPlace;
import fr.bravelin.engine.scaffold.ScaffoldArbiter;
import fr.bravelin.engine.scaffold.ScaffoldVerdict;
import fr.bravelin.engine.scaffold.SupportCubeGeometry;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.util.BoundingBox;

public class BlockListener implements Listener {

    private final Observer plugin;
    private final ScaffoldCheck scaffoldCheck;
    private final XrayCheck xrayCheck;
    /**
     * One tracker obtained from the plugin, written by every handler here and read by
     * evaluateScaffold.
     */
    private final BlockMutationTracker mutationTracker;

    public BlockListener(Observer plugin) {
        this.plugin = plugin;
        this.scaffoldCheck = plugin.getCheckManager().getScaffoldCheck();
        this.xrayCheck = plugin.getCheckManager().getXrayCheck();
        this.mutationTracker = plugin.getBlockMutationTracker();
    }

    /** XOR des deux moitiés de l'UUID du monde. */
    private static long worldToken(World world) {
        UUID uid = world.getUID();
        // Folds the 128-bit world UUID into one long; two UUIDs whose halves XOR to the same value
        // give the same token.
        return uid.getMostSignificantBits() ^ uid.getLeastSignificantBits();
    }

    private static long encode(Block block) {
        return DigTarget.encode(block.getX(), block.getY(), block.getZ());
    }

    /** Transmet le bloc cassé au check xray, puis enregistre la mutation du monde. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(event.getPlayer());
        // Without player data the xray check is skipped, but the break is still recorded as a
        // mutation.
        if (data != null) {
            xrayCheck.handle(event.getPlayer(), event.getBlock(), data);
        }
        // Mutation times use wall-clock milliseconds, as in every other handler here, while packet
        // freshness is measured with nanoTime.
        mutationTracker.record(worldToken(event.getBlock().getWorld()),
                encode(event.getBlock()), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        long now = System.currentTimeMillis();
        long token = worldToken(event.getBlock().getWorld());
        PlayerData dataToken = plugin.getPlayerDataManager().getPlayerData(event.getPlayer());
        // Stores the placed block's world token on the player's data before the scaffold
        // evaluation runs.
        if (dataToken != null) dataToken.setWorldToken(token);
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(event.getPlayer());
        // Short-circuits: without player data no pending packet is consumed and the placement
        // counts as not authentic.
        boolean authentic = data != null && evaluateScaffold(event, data, token, now);
        // A multi-block placement records every replaced position as a plain mutation, whatever
        // the scaffold result.
        if (event instanceof BlockMultiPlaceEvent multi) {
            // Pose multi-bloc : chaque case remplacée est une mutation.
            for (BlockState state : multi.getReplacedBlockStates()) {
                mutationTracker.record(token, DigTarget.encode(
                        state.getX(), state.getY(), state.getZ()), now);
            }
        } else if (authentic) {
            // An authentic placement is recorded with the placing player's UUID, the same UUID
            // later passed to isBlindingFor.
            mutationTracker.recordPlayerPlacement(token, encode(event.getBlockPlaced()),
                    event.getPlayer().getUniqueId(), now);
        } else {
            mutationTracker.record(token, encode(event.getBlockPlaced()), now);
        }
    }

    /**
     * Confronte la pose au paquet de pose en attente, évalue le verdict scaffold et alimente les
     * compteurs d'ombre. Retourne vrai si la pose correspond à un paquet récent.
     */
    private boolean evaluateScaffold(BlockPlaceEvent event, PlayerData data, long token, long now) {
        PendingPlace pending = data.consumePendingPlace();
        // With no pending packet, the shadow stats count a placement without a packet and the
        // caller records a plain mutation.
        if (pending == null) {
            data.getScaffoldShadowStats().onPoseSansPacket(now);
            return false;
        }
        Block against = event.getBlockAgainst();
        long encodedAgainst = encode(against);
        // The packet targeted a different block than the real support, so the detector is reset
        // and the mismatch is counted.
        if (pending.encodedPos() != encodedAgainst) {
            // Le bloc visé par le paquet n'est pas le support réel : l'état du détecteur est invalidé.
            data.getScaffoldDetector().reset();
            data.getScaffoldShadowStats().onPoseIdentiteMismatch(now);
            return false;
        }
        long ageNanos = System.nanoTime() - pending.createdNanos();
        // 150_000_000 ns is 150 ms: a packet 120 ms old is fresh and one 200 ms old is not, though
        // the verdict below is computed and passed on either way.
        boolean fresh = ageNanos <= 150_000_000L;
        // The placed block equals the clicked block when the click replaced that block itself
        // rather than placing against it; such placements never reach the shadow counters below.
        boolean replaceClick = event.getBlockPlaced().equals(against);
        boolean mutated = mutationTracker.isBlindingFor(token, encodedAgainst,
                event.getPlayer().getUniqueId(), now);
        // isOccluding is tested first, so the bounding and collision boxes are read only for
        // occluding supports.
        boolean unitCubeSupport = against.getBlockData().isOccluding() && isUnitCubeSupport(against);
        if (against.getType().isAir()) {
            data.getScaffoldShadowStats().onAirAgainst(now);
        }
        ScaffoldVerdict verdict = ScaffoldArbiter.onPlaceEvaluated(pending,
                replaceClick, unitCubeSupport, mutated, ageNanos, data.getScaffoldDetector());
        if (!replaceClick && fresh) {
            data.getScaffoldShadowStats().onPoseEvaluee(now);
            // When S3 fails only because the support was mutated, asking again with mutated set to
            // false isolates that case and counts it as an abstention.
            if (ScaffoldArbiter.s3Applicable(pending, unitCubeSupport, mutated)) {
                data.getScaffoldShadowStats().onPoseS3Evaluee(now);
            } else if (mutated && ScaffoldArbiter.s3Applicable(pending, unitCubeSupport, false)) {
                data.getScaffoldShadowStats().onPoseS3AbstenueMutation(now);
            }
        }
        // The block data string is passed as a supplier, so it is built only if the check calls
        // it.
        scaffoldCheck.handle(data, verdict, () -> against.getBlockData().getAsString());
        // Returns freshness rather than the verdict; a stale packet still yields a plain mutation
        // record in the caller.
        return fresh;
    }

    /** Vrai si le support est un cube unitaire plein, d'après son contour et sa forme de collision. */
    private static boolean isUnitCubeSupport(Block against) {
        BoundingBox outline = against.getBoundingBox();
        return SupportCubeGeometry.isUnitCubeSupport(
                against.getX(), against.getY(), against.getZ(),
                outline.getMinX(), outline.getMinY(), outline.getMinZ(),
                outline.getMaxX(), outline.getMaxY(), outline.getMaxZ(),
                readCollisionBoxes(against));
    }

    /** Aplatit au plus deux boîtes de collision en double[6k] (min x/y/z puis max x/y/z). */
    private static double[] readCollisionBoxes(Block against) {
        Collection<BoundingBox> boxes = against.getCollisionShape().getBoundingBoxes();
        // Keeps at most the first two boxes: two boxes give 12 doubles with the second starting at
        // offset 6, and a shape with no boxes gives an empty array.
        int count = Math.min(boxes.size(), 2);
        double[] flat = new double[count * 6];
        int index = 0;
        for (BoundingBox box : boxes) {
            // Stops once count boxes are copied, since the array has room for no more.
            if (index == count) break;
            int offset = index * 6;
            flat[offset] = box.getMinX();
            flat[offset + 1] = box.getMinY();
            flat[offset + 2] = box.getMinZ();
            flat[offset + 3] = box.getMaxX();
            flat[offset + 4] = box.getMaxY();
            flat[offset + 5] = box.getMaxZ();
            index++;
        }
        return flat;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        recordPistonMutations(event.getBlock(), event.getDirection(), event.getBlocks());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        recordPistonMutations(event.getBlock(), event.getDirection(), event.getBlocks());
    }

    /** Enregistre le piston, chaque bloc déplacé et leurs voisins des deux côtés de l'axe. */
    private void recordPistonMutations(Block piston, BlockFace direction, List<Block> moved) {
        long now = System.currentTimeMillis();
        long token = worldToken(piston.getWorld());
        // Each position is recorded along with its two neighbours on the push axis; a piston
        // pushing one block east records six positions, counting the piston's east neighbour and
        // the block's west neighbour, which are the block and the piston themselves.
        BlockFace opposite = direction.getOppositeFace();
        mutationTracker.record(token, encode(piston), now);
        mutationTracker.record(token, encode(piston.getRelative(direction)), now);
        mutationTracker.record(token, encode(piston.getRelative(opposite)), now);
        for (Block block : moved) {
            mutationTracker.record(token, encode(block), now);
            mutationTracker.record(token, encode(block.getRelative(direction)), now);
            mutationTracker.record(token, encode(block.getRelative(opposite)), now);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        recordExplodedBlocks(event.getBlock().getWorld(), event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        recordExplodedBlocks(event.getEntity().getWorld(), event.blockList());
    }

    private void recordExplodedBlocks(World world, List<Block> blocks) {
        long now = System.currentTimeMillis();
        long token = worldToken(world);
        // Records whatever blocks are still in the event's list when this MONITOR handler runs.
        for (Block block : blocks) {
            mutationTracker.record(token, encode(block), now);
        }
    }
}
