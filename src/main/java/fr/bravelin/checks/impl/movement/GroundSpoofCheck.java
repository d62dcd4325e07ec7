package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.nofall.GroundSpoofVerdict;
import fr.bravelin.engine.nofall.PlayerEnvState;
import fr.bravelin.engine.world.Aabb;
import fr.bravelin.engine.world.WorldSnapshot;
import fr.bravelin.managers.TelemetryManager;
import fr.bravelin.packets.MovementUpdate;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Falsification de l'{@code onGround} : le bit reçu est comparé au sol lu côté serveur,
 * sous les pieds de la position reçue, dans le snapshot monde.
 */
public class GroundSpoofCheck extends Check {

    /** Profondeur sous les pieds dans laquelle un support compte comme sol, en blocs. */
    private static final double GROUND_TOLERANCE = 0.5;

    /** Hauteur de la boîte de sonde posée aux pieds, en blocs. */
    private static final double PROBE_HEIGHT = 0.5;
    /** Seuil de buffer transmis au détecteur. */
    private static final int FLAG_THRESHOLD = 10;

    /** Profondeur max de la mesure diagnostique {@code supportGap}, en blocs. */
    private static final double DIAGNOSTIC_PROBE_DEPTH = 3.0D;

    /** Âge max du snapshot monde avant de le considérer périmé. */
    private static final long MAX_SNAPSHOT_AGE_MILLIS = 200L;

    /** Grâce après un movement_reset. */
    private static final long RESET_GRACE_MS = 500L;

    /** Grâce après une vélocité appliquée par le serveur. */
    private static final long VELOCITY_GRACE_MS = 500L;

    /** Grâce après la connexion. */
    private static final long JOIN_GRACE_MS = 3000L;

    /** Grâce après qu'un piston en mouvement a été vu près du joueur. */
    private static final long MOVING_PISTON_GRACE_MS = 500L;

    public void handle(MovementUpdate update, PlayerData data) {
        if (!isEnabled()) return;
        if (!update.hasPosition()) return; // pas de position, rien de reçu à comparer.

        final WorldSnapshot snapshot = data.getWorldSnapshot();
        final PlayerEnvState env = data.getPlayerEnvState();
        final Aabb probe = Aabb.player(update.x(), update.y(), update.z(),
                0.6, PROBE_HEIGHT);

        // Zone interrogée : la sonde étendue vers le bas de la tolérance de sol.
        final Aabb queried = new Aabb(probe.minX(), probe.minY() - GROUND_TOLERANCE, probe.minZ(),
                probe.maxX(), probe.maxY(), probe.maxZ());

        // Coverage is tested on the extended zone, not on the probe alone, so the half block under
        // the feet is known too. With feet at y=64.0 it spans 63.5 to 64.5.
        final boolean covered = snapshot.covers(queried);
        // A probe already inside a block makes the ground reading meaningless, so it is not
        // counted as ground and exempts the packet. A block top at 64.0 counts as ground for feet
        // at 64.2 (lowered probe 63.7 to 64.2) but not for feet at 64.6.
        final boolean embedded = covered && snapshot.collides(probe);
        // Sol serveur : la sonde abaissée touche un bloc sans que la sonde elle-même soit dans un bloc.
        final boolean serverGround = covered && !embedded
                && snapshot.collides(probe.offset(0.0, -GROUND_TOLERANCE, 0.0));

        final long now = update.receivedAtMillis();
        final boolean movingPiston = now - data.getLastMovingPistonSeenMillis() <= MOVING_PISTON_GRACE_MS;
        final boolean exempt = embedded
                || env.exempt()
                || env.nearBouncyBlock()
                || movingPiston
                || now - data.getLastMovementResetMillis() <= RESET_GRACE_MS
                || now - data.getLastVelocityTime() <= VELOCITY_GRACE_MS
                || now - data.getJoinTime() <= JOIN_GRACE_MS;

        final long capturedAt = snapshot.capturedAtMillis();
        final boolean neverCaptured = capturedAt == Long.MIN_VALUE;
        // Long.MIN_VALUE is tested first because now - Long.MIN_VALUE overflows to a negative
        // value, which would pass as fresh.
        final boolean stale = neverCaptured || now - capturedAt > MAX_SNAPSHOT_AGE_MILLIS;

        // Coverage and staleness go to the detector as raw values, separate from exempt.
        final GroundSpoofVerdict verdict = data.getGroundSpoofDetector().onPacket(
                covered, serverGround, update.onGround(), exempt, stale,
                now, 150L, FLAG_THRESHOLD);
        if (!verdict.flagged()) return;

        // Diagnostic : distance jusqu'au premier support sous la sonde.
        final double supportGap = snapshot.downwardCollisionDistance(probe, DIAGNOSTIC_PROBE_DEPTH);

        // -1 marks a snapshot that was never captured.
        final long snapshotAge = neverCaptured ? -1 : now - capturedAt;

        // Captured before the task so the main thread reports the packet's values, not later
        // state.
        final UUID uuid = data.getUuid();
        final double px = update.x();
        final double py = update.y();
        final double pz = update.z();
        final boolean snapshotEmpty = snapshot.isEmpty();
        final PacketContext packetCtx = PacketContext.ofMovement(update, data);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) return;
            if (isExempt(player)) return;

            // Lecture du monde réel sur le thread principal, pour comparaison avec le snapshot.
            final BlockProbe feet = readBlock(player, px, py, pz, 0);
            // Offset -1 reads the block under the one holding the feet.
            final BlockProbe below = readBlock(player, px, py, pz, -1);
            final Location here = player.getLocation();
            // Delay between packet receipt and this main-thread read, since the world may have
            // changed in between.
            final long lag = System.currentTimeMillis() - now;

            final String info = String.format(Locale.ROOT,
                    "buffer=%d span=%dms gap=%dms pos=(%.5f,%.5f,%.5f)"
                            + " supportGap=%s snapAge=%dms snapVide=%b"
                            + " pieds=%s sous=%s ici=(%.2f,%.2f,%.2f) lectureApres=%dms",
                    verdict.buffer(), verdict.streakSpanMillis(), verdict.packetGapMillis(),
                    px, py, pz,
                    supportGap >= DIAGNOSTIC_PROBE_DEPTH ? ">=3"
                            : String.format(Locale.ROOT, "%.3f", supportGap),
                    snapshotAge, snapshotEmpty,
                    feet, below, here.getX(), here.getY(), here.getZ(), lag);

            // La sonde n'est enregistrée que si le flag a bien été émis.
            if (!flag(player, data, info, packetCtx)) return;

            TelemetryManager telemetry = plugin.getTelemetryManager();
            if (telemetry != null) {
                Map<String, Object> sonde = new LinkedHashMap<>();
                sonde.put("buffer", verdict.buffer());
                sonde.put("spanMillis", verdict.streakSpanMillis());
                sonde.put("gapMillis", verdict.packetGapMillis());
                sonde.put("packetX", px);
                sonde.put("packetY", py);
                sonde.put("packetZ", pz);
                sonde.put("supportGap", supportGap);
                sonde.put("snapshotAgeMillis", snapshotAge);
                sonde.put("snapshotVide", snapshotEmpty);
                sonde.put("materialPieds", feet.material());
                sonde.put("boitesPieds", feet.collisionBoxes());
                sonde.put("materialSous", below.material());
                sonde.put("boitesSous", below.collisionBoxes());
                sonde.put("mainThreadX", here.getX());
                sonde.put("mainThreadY", here.getY());
                sonde.put("mainThreadZ", here.getZ());
                sonde.put("lectureApresMillis", lag);
                telemetry.recordShadowStat(player, "GROUNDSPOOF-SONDE", sonde);
            }
        });
    }

    public GroundSpoofCheck(Observer plugin) {
        super(plugin, CheckType.GROUNDSPOOF);
    }

    /** Lecture monde d'une case, matériau + nombre de boîtes de collision. */
    private record BlockProbe(String material, int collisionBoxes, int x, int y, int z) {
        @Override
        public String toString() {
            // Appears in the flag text, e.g. STONE@(10,63,-5)c1.
            return material + "@(" + x + "," + y + "," + z + ")c" + collisionBoxes;
        }
    }

    /**
     * Lit la case contenant la position donnée, décalée de {@code dy} blocs verticalement.
     * Hors hauteur du monde ou chunk non chargé : matériau {@code "?"} et {@code -1} boîte.
     */
    private BlockProbe readBlock(Player player, double x, double y, double z, int dy) {
        // Math.floor rather than a cast: (int) -0.5 gives 0, but the block holding x=-0.5 is -1.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y) + dy;
        int bz = (int) Math.floor(z);
        World world = player.getWorld();
        // The maximum height is exclusive. bx >> 4 also floors for negatives, so bx=-1 gives chunk
        // -1.
        if (by < world.getMinHeight() || by >= world.getMaxHeight()
                || !world.isChunkLoaded(bx >> 4, bz >> 4)) {
            return new BlockProbe("?", -1, bx, by, bz);
        }
        Block block = world.getBlockAt(bx, by, bz);
        int boxes;
        // Any RuntimeException from the shape query yields -1, the same value as an unreadable
        // cell.
        try {
            boxes = block.getCollisionShape().getBoundingBoxes().size();
        } catch (RuntimeException ignore) {
            boxes = -1;
        }
        return new BlockProbe(block.getType().name(), boxes, bx, by, bz);
    }
}
