/*
 * Feeds per-tick movement features to the player's water-walking detector and applies its flag.
 * Each position packet is compared with the previous one to derive horizontal motion and vertical
 * stability. The world snapshot is probed under the feet to learn coverage, embedding and
 * staleness, and the player is exempt while embedded, in an exempt environment or within a reset,
 * velocity or join grace period. The detector's verdict decides whether a flag is scheduled on the
 * server.
 */
package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.jesus.JesusVerdict;
import fr.bravelin.engine.nofall.PlayerEnvState;
import fr.bravelin.engine.world.Aabb;
import fr.bravelin.engine.world.WorldSnapshot;
import fr.bravelin.packets.MovementUpdate;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * JESUS — marche sur l&apos;eau. La détection vit dans {@code JesusDetector} ;
 * le check ne fait qu&apos;orchestrer.
 */
public class JesusCheck extends Check {

    private static final int FLAG_THRESHOLD = 10;
    /** |dY| sous cette valeur = Y considéré fixe. */
    private static final double STABLE_Y_EPSILON = 0.03;
    /** Déplacement horizontal au-dessus duquel le joueur est considéré en mouvement. */
    private static final double HORIZONTAL_MOVE_EPSILON = 0.03;
    /** Hauteur de la sonde sous les pieds. */
    private static final double PROBE_HEIGHT = 0.5;
    private static final double GROUND_TOLERANCE = 0.5;
    private static final long MAX_SNAPSHOT_AGE_MILLIS = 200L;
    /** Grâce après un reset de mouvement (téléport, changement de monde). */
    private static final long RESET_GRACE_MS = 500L;
    /** Grâce après un knockback. */
    private static final long VELOCITY_GRACE_MS = 500L;
    /** Grâce après la connexion. */
    private static final long JOIN_GRACE_MS = 3_000L;

    public JesusCheck(Observer plugin) {
        super(plugin, CheckType.JESUS);
    }

    /**
     * Counts client ticks between position packets; handle consumes and zeroes the count, so
     * anything other than 1 is passed to the detector as a reset.
     */
    public void onClientTick(PlayerData data) {
        data.incrementJesusClientTicks();
    }

    public void handle(MovementUpdate update, PlayerData data) {
        if (!isEnabled()) {
            return;
        }
        if (!update.hasPosition()) {
            return;
        }
        // The old base is read before being overwritten, and the overwrite comes before every
        // exemption, so each position packet becomes the next base.
        boolean hasLast = data.hasJesusLastPosition();
        double lastX = data.getJesusLastX();
        double lastY = data.getJesusLastY();
        double lastZ = data.getJesusLastZ();
        int clientTicks = data.getJesusClientTicks();
        data.setJesusLastPosition(update.x(), update.y(), update.z());
        data.resetJesusClientTicks();
        if (!hasLast) {
            return; // première position du séjour — pas de delta
        }

        double deltaY = update.y() - lastY;
        double deltaX = update.x() - lastX;
        double deltaZ = update.z() - lastZ;
        double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        // Example: dx = 0.02 and dz = 0.02 give about 0.028, below 0.03, so the player is not
        // counted as moving; a dY of 0.03 or less counts as stable.
        boolean horizontallyMoving = horizontal > HORIZONTAL_MOVE_EPSILON;
        boolean stableY = Math.abs(deltaY) <= STABLE_Y_EPSILON;
        boolean reset = clientTicks != 1;

        WorldSnapshot snapshot = data.getWorldSnapshot();
        PlayerEnvState env = data.getPlayerEnvState();
        // This flag comes from the player data rather than from the snapshot probe computed here.
        boolean overLiquidNoSolidSupport = data.isOverLiquidNoSolidSupport();
        Aabb probe = Aabb.player(update.x(), update.y(), update.z(), 0.6, PROBE_HEIGHT);
        Aabb queriedProbe = new Aabb(probe.minX(), probe.minY() - PROBE_HEIGHT,
                probe.minZ(), probe.maxX(), probe.maxY(), probe.maxZ());
        // Only the new position is probed. Embedding is tested only when the extended query box is
        // covered, so an uncovered area never exempts through this path.
        boolean covered = snapshot.covers(queriedProbe);
        boolean embedded = covered && snapshot.collides(probe);
        long now = update.receivedAtMillis();
        long capturedAt = snapshot.capturedAtMillis();
        // Staleness is handed to the detector as its own input instead of being folded into the
        // exemption.
        boolean stale = capturedAt == Long.MIN_VALUE
                || now - capturedAt > MAX_SNAPSHOT_AGE_MILLIS;

        boolean exempt = embedded
                || env.exempt()
                || now - data.getLastMovementResetMillis() <= RESET_GRACE_MS
                || now - data.getLastVelocityTime() <= VELOCITY_GRACE_MS
                || now - data.getJoinTime() <= JOIN_GRACE_MS;

        // The detector is called for every packet with a base, exempt or not, and receives the
        // flag threshold so the buffer limit lives here.
        JesusVerdict verdict = data.getJesusDetector().onTick(
                covered, overLiquidNoSolidSupport, horizontallyMoving, stableY, exempt,
                stale, reset, FLAG_THRESHOLD);
        if (!verdict.flagged()) {
            return;
        }

        UUID uuid = data.getUuid();
        // The buffer is formatted as an integer here, unlike the decimal buffer in the horizontal
        // check.
        String info = String.format(Locale.ROOT,
                "buffer=%d h=%.3f dy=%.4f y=%.2f",
                verdict.buffer(), horizontal, deltaY, update.y());
        PacketContext packetCtx = PacketContext.ofMovement(update, data);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                return;
            }
            if (isExempt(player)) {
                return;
            }
            flag(player, data, info, packetCtx);
        });
    }
}
