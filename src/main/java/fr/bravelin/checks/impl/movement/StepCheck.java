package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.motion.VerticalMotionParams;
import fr.bravelin.engine.nofall.PlayerEnvState;
import fr.bravelin.engine.step.StepVerdict;
import fr.bravelin.engine.world.Aabb;
import fr.bravelin.engine.world.WorldSnapshot;
import fr.bravelin.packets.MovementUpdate;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Compares each position with the previous one. It probes the ground under the feet at both ends
 * and hands the result to the per-player step arbiter.
 */
public class StepCheck extends Check {

    /** Hauteur de la sonde placée aux pieds du joueur. */
    private static final double PROBE_HEIGHT = 0.5;

    /** Tolérance de distance au sol sous la sonde. */
    private static final double GROUND_TOLERANCE = 0.5;

    /** Fraîcheur du snapshot : un snapshot plus vieux est écarté. */
    private static final long MAX_SNAPSHOT_AGE_MILLIS = 100;

    /** Grâce après un repositionnement serveur. */
    private static final long RESET_GRACE_MS = 500;
    /** Grâce après un knockback. */
    private static final long VELOCITY_GRACE_MS = 500;
    /** Grâce après la connexion. */
    private static final long JOIN_GRACE_MS = 3000;
    /** Grâce après la détection d'un piston mobile à proximité. */
    private static final long MOVING_PISTON_GRACE_MS = 500;

    public StepCheck(Observer plugin) { super(plugin, CheckType.STEP); }

    /** Compte chaque tick client, paquet de position ou pas. */
    public void onClientTick(PlayerData data) { data.incrementStepClientTicks(); }

    /**
     * Évalue un déplacement porteur de position via l'arbitre step. Le verdict est acheminé au thread serveur
     * avant le flag.
     */
    public void handle(MovementUpdate update, PlayerData data, boolean platformAbstain, boolean teleportResponse) {
        if (!isEnabled()) return;
        if (!update.hasPosition()) return;

        boolean hasLast = data.hasStepLastPosition();
        // The previous position is read before the next line overwrites it. The deltas below use
        // these old values.
        double lastX = data.getStepLastX(), lastY = data.getStepLastY(), lastZ = data.getStepLastZ();
        int clientTicks = data.getStepClientTicks();
        int carriedTicks = data.getStepCarriedClientTicks();
        // This is stored even when the method returns below, so the first position packet only
        // seeds the state.
        data.setStepLastPosition(update.x(), update.y(), update.z());

        // Une réponse de téléportation reporte le compteur de ticks client au lieu de le remettre à zéro.
        if (teleportResponse) data.carryStepClientTicks();
        else data.resetStepClientTicks();

        if (!hasLast) return;
        double deltaY = update.y() - lastY;

        // clientTicks and carriedTicks were read before the reset or carry above. A mono tick
        // means exactly one client tick since the last position, or none with at least one carried
        // from a teleport response. It is never true on the teleport response itself.
        boolean monoTick = (clientTicks == 1 || (clientTicks == 0 && carriedTicks >= 1)) && !teleportResponse;
        if (teleportResponse) {
            plugin.debug("STEP-ANCRE grâce pour %s : dy=%.4f délimiteurs=%d reportés=%d", data.getName(),
                    deltaY, clientTicks, carriedTicks);
        }

        WorldSnapshot snapshot = data.getWorldSnapshot();
        PlayerEnvState env = data.getPlayerEnvState();

        // Sondes aux pieds du joueur, à l'arrivée et au départ.
        Aabb probeEnd = Aabb.player(update.x(), update.y(), update.z(), 0.6, PROBE_HEIGHT);
        Aabb probeStart = Aabb.player(lastX, lastY, lastZ, 0.6, PROBE_HEIGHT);

        // La couverture du snapshot doit englober la région sondée, tolérance au sol comprise.
        Aabb queriedEnd = new Aabb(probeEnd.minX(), probeEnd.minY() - GROUND_TOLERANCE, probeEnd.minZ(),
                probeEnd.maxX(), probeEnd.maxY(), probeEnd.maxZ());
        Aabb queriedStart = new Aabb(probeStart.minX(), probeStart.minY() - GROUND_TOLERANCE, probeStart.minZ(),
                probeStart.maxX(), probeStart.maxY(), probeStart.maxZ());
        // If either box falls outside the snapshot, both ground flags and embedded are false.
        // geometryAmbiguous becomes true, so the arbiter is told rather than fed false ground
        // readings.
        boolean covered = snapshot.covers(queriedEnd) && snapshot.covers(queriedStart);
        boolean onGroundEnd = covered && snapshot.isOnGround(probeEnd, GROUND_TOLERANCE);
        boolean onGroundStart = covered && snapshot.isOnGround(probeStart, GROUND_TOLERANCE);
        // Sonde engagée dans un bloc, au départ ou à l'arrivée.
        boolean embedded = covered && (snapshot.collides(probeEnd) || snapshot.collides(probeStart));
        long now = update.receivedAtMillis();
        long capturedAt = snapshot.capturedAtMillis();
        // Long.MIN_VALUE marks a snapshot never captured. It must be tested first: now -
        // Long.MIN_VALUE overflows to a negative value and would pass the age test.
        boolean stale = capturedAt == Long.MIN_VALUE || now - capturedAt > MAX_SNAPSHOT_AGE_MILLIS;
        boolean geometryAmbiguous = !covered || embedded;

        // Exemptions go to the arbiter instead of returning early, so the arbiter still sees every
        // position tick. Grace bounds are inclusive: exactly 500 ms after a reset is still exempt.
        boolean exempt = platformAbstain
                || stale
                || env.exemptForMotion()
                || now - data.getLastMovingPistonSeenMillis() <= MOVING_PISTON_GRACE_MS
                || now - data.getLastMovementResetMillis() <= RESET_GRACE_MS
                || now - data.getLastVelocityTime() <= VELOCITY_GRACE_MS
                || now - data.getJoinTime() <= JOIN_GRACE_MS;

        // Paramètres physiques propres au joueur (saut et hauteur de pas).
        double jumpVelocity = VerticalMotionParams.jumpVelocity(env);
        double stepHeight = VerticalMotionParams.stepHeight(env);

        StepVerdict verdict = data.getStepArbiter().onPositionTick(deltaY, onGroundStart, onGroundEnd,
                stepHeight, jumpVelocity, exempt, geometryAmbiguous, monoTick, now);
        if (!verdict.flagged()) return;

        UUID uuid = data.getUuid();
        // Locale.ROOT keeps '.' as the decimal separator whatever the server locale.
        String info = String.format(Locale.ROOT, "incidents=%d dy=%.4f max=%.4f y=%.2f",
                verdict.incidents(), verdict.deltaY(), verdict.ceiling(), update.y());
        PacketContext packetCtx = PacketContext.ofMovement(update, data);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) return;
            // L'exemption est revérifiée sur le thread serveur.
            if (isExempt(player)) return;
            flag(player, data, info, packetCtx);
        });
    }
}
