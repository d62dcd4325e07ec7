/*
 * Predicts the vertical step between two position updates and turns repeated mismatches into
 * flags. Each update with a position reads the stored previous position and the count of client
 * ticks since then, then stores the new ones. It probes the world snapshot for ground at both ends
 * and decides whether the move must be exempted. A per-player predictor turns this into a verdict,
 * which also feeds windowed shadow statistics sent to telemetry on the main thread. onClientTick
 * must run between positions so a normal one-tick step reads a counter of exactly 1.
 */
package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.motion.MotionVerdict;
import fr.bravelin.engine.motion.VerticalMotionParams;
import fr.bravelin.engine.motion.VerticalShadowStats;
import fr.bravelin.engine.nofall.PlayerEnvState;
import fr.bravelin.engine.world.Aabb;
import fr.bravelin.engine.world.WorldSnapshot;
import fr.bravelin.managers.TelemetryManager;
import fr.bravelin.packets.MovementUpdate;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Détection de mouvement vertical par <b>prédiction du delta-Y</b>.
 *
 * <p>Le check compare le delta-Y observé entre deux positions avec la plage prédite par
 * le moteur de mouvement, à partir de l'état au sol lu dans le {@link WorldSnapshot} et
 * de {@link PlayerEnvState}. Il émet aussi des statistiques par fenêtre via
 * {@link TelemetryManager#recordShadowStat} (clé {@code MOTION-SHADOW}).
 */
public class VerticalMotionCheck extends Check implements FlushShadowSurQuit {

    /** Seuil de buffer au-delà duquel le prédicteur flague. */
    private static final int FLAG_THRESHOLD = 10;

    /** Marge d'incertitude en m/tick. */
    private static final double UNCERTAINTY = 0.03;

    /**
     * Offset vertical appliqué sous la boîte de sonde pour la requête de support — permet
     * d'atteindre la couche juste sous les pieds.
     */
    private static final double GROUND_PROBE_BELOW = 0.5;

    /**
     * Footprint width passed to Aabb.player for both the start and end probe boxes.
     */
    private static final double PLAYER_WIDTH = 0.6;
    /**
     * Probe box height; the same boxes drive the ground and collision tests.
     */
    private static final double PROBE_HEIGHT = 0.5;

    /** Âge maximal d'un snapshot monde pour juger un mouvement. */
    private static final long MAX_SNAPSHOT_AGE_MILLIS = 200L;

    /**
     * Grace windows are measured against the update's receive time with an inclusive comparison,
     * so an event logged exactly 500 ms earlier still exempts the move.
     */
    private static final long RESET_GRACE_MS = 500L;
    private static final long VELOCITY_GRACE_MS = 500L;
    /**
     * Join grace is six times the other windows; a move received at join + 3000 ms is still
     * exempt.
     */
    private static final long JOIN_GRACE_MS = 3000L;
    private static final long MOVING_PISTON_GRACE_MS = 500L;

    public VerticalMotionCheck(final Observer plugin) {
        super(plugin, CheckType.MOTION);
    }

    /**
     * Chaque tick client incrémente le compteur de ticks vus depuis la dernière position.
     */
    public void onClientTick(final PlayerData data) {
        // handle reads and zeroes this counter; a position arriving after exactly one tick sees 1,
        // the only value treated as normal cadence.
        data.incrementMotionClientTicks();
    }

    /**
     * Updates without a position leave the stored position and tick counter untouched, so ticks
     * keep accumulating until the next position; while disabled, the stored position is not
     * refreshed either.
     */
    public void handle(final MovementUpdate update, final PlayerData data) {
        if (!isEnabled()) {
            return;
        }
        if (!update.hasPosition()) {
            return;
        }

        // Previous state is read before being overwritten; lastX and lastZ only feed the start
        // probe box.
        final boolean hasLast = data.hasMotionLastPosition();
        final double lastX = data.getMotionLastX();
        final double lastY = data.getMotionLastY();
        final double lastZ = data.getMotionLastZ();
        final int clientTicks = data.getMotionClientTicks();

        // Stored before any early return, so a first or exempt update still becomes the reference
        // for the next delta.
        data.setMotionLastPosition(update.x(), update.y(), update.z());
        data.resetMotionClientTicks();

        // No stored position yet: nothing to compare, and no shadow statistics are recorded.
        if (!hasLast) {
            return;
        }

        // Example: lastY 64.0 and y 64.42 give deltaY 0.42.
        final double deltaY = update.y() - lastY;
        // Any count other than one is a cadence break: 0 means two positions in the same tick, and
        // 2 or more means ticks passed without a position.
        final boolean reset = clientTicks != 1;

        final WorldSnapshot snapshot = data.getWorldSnapshot();
        final PlayerEnvState env = data.getPlayerEnvState();
        final Aabb probeEnd = Aabb.player(
                update.x(), update.y(), update.z(), PLAYER_WIDTH, PROBE_HEIGHT);
        final Aabb probeStart = Aabb.player(
                lastX, lastY, lastZ, PLAYER_WIDTH, PROBE_HEIGHT);
        // Boîtes étendues vers le bas : le snapshot doit couvrir aussi la zone testée pour le sol.
        final Aabb queriedEnd = new Aabb(
                probeEnd.minX(), probeEnd.minY() - GROUND_PROBE_BELOW, probeEnd.minZ(),
                probeEnd.maxX(), probeEnd.maxY(), probeEnd.maxZ());
        final Aabb queriedStart = new Aabb(
                probeStart.minX(), probeStart.minY() - GROUND_PROBE_BELOW, probeStart.minZ(),
                probeStart.maxX(), probeStart.maxY(), probeStart.maxZ());
        // Both extended boxes must lie inside the snapshot; otherwise ground and embedded stay
        // false and the move is exempt as out of coverage.
        final boolean covered = snapshot.covers(queriedEnd) && snapshot.covers(queriedStart);
        final boolean onGroundEnd = covered && snapshot.isOnGround(probeEnd, GROUND_PROBE_BELOW);
        final boolean onGroundStart = covered && snapshot.isOnGround(probeStart, GROUND_PROBE_BELOW);
        // True when either probe box intersects solid geometry; such moves are exempted.
        final boolean embedded = covered
                && (snapshot.collides(probeEnd) || snapshot.collides(probeStart));

        // All time comparisons below use the update's receive time, not the wall clock.
        final long now = update.receivedAtMillis();
        final long capturedAt = snapshot.capturedAtMillis();
        // Long.MIN_VALUE marks a snapshot never captured and is tested first, because now -
        // Long.MIN_VALUE overflows to a negative age that would pass the age test. Example:
        // captured at 1000 and received at 1250 gives 250 > 200, so stale.
        final boolean stale = capturedAt == Long.MIN_VALUE
                || now - capturedAt > MAX_SNAPSHOT_AGE_MILLIS;
        // Any single condition exempts the move; the predictor is still called with exempt passed
        // in rather than skipped.
        final boolean exempt = !covered
                || stale
                || embedded
                || env.exemptForMotion()
                || now - data.getLastMovingPistonSeenMillis()
                        <= MOVING_PISTON_GRACE_MS
                || now - data.getLastMovementResetMillis()
                        <= RESET_GRACE_MS
                || now - data.getLastVelocityTime()
                        <= VELOCITY_GRACE_MS
                || now - data.getJoinTime()
                        <= JOIN_GRACE_MS;

        // Jump velocity and step height come from env, giving the predictor its bounds for this
        // player's current state.
        final double jumpVelocity = VerticalMotionParams.jumpVelocity(env);
        final double stepHeight = VerticalMotionParams.stepHeight(env);

        // The predictor keeps per-player state across calls and returns buffer, excess and
        // flagged.
        final MotionVerdict verdict = data.getMotionPredictor().onTick(
                deltaY, onGroundEnd, onGroundStart, jumpVelocity, stepHeight, UNCERTAINTY,
                exempt, reset, FLAG_THRESHOLD);

        final VerticalShadowStats shadow = data.getVerticalShadowStats();
        // Exactly one shadow counter is fed per update. Exemption wins over reset, so a cadence
        // break inside a grace window counts as an abstention with its reason.
        if (exempt) {
            // The reason follows the exemption order: coverage, then staleness, then embedding,
            // then environment. The four timing windows (piston, reset, velocity, join) all map to
            // GRACE.
            shadow.onAbstention(
                    !covered ? VerticalShadowStats.Abstention.HORS_COUVERTURE
                            : stale ? VerticalShadowStats.Abstention.MONDE_INCERTAIN
                            : embedded ? VerticalShadowStats.Abstention.ENCASTRE
                            : env.exemptForMotion()
                                    ? VerticalShadowStats.Abstention.ENVIRONNEMENT
                                    : VerticalShadowStats.Abstention.GRACE,
                    now);
        } else if (reset) {
            // Cadence abstentions record how many client ticks separated the two positions.
            shadow.onAbstentionCadence(clientTicks, now);
        } else {
            // Only fully evaluated moves contribute deltaY and excess to the window.
            shadow.onEvaluation(deltaY, verdict.excess(), now);
        }
        // Buffer and flag state are recorded for every compared update, exempt or not.
        shadow.onVerdict(verdict.buffer(), verdict.flagged(), now);
        // The window is checked before the flag test, so telemetry does not depend on the verdict.
        flushShadow(data, shadow, now);

        if (!verdict.flagged()) {
            return;
        }

        final UUID uuid = data.getUuid();
        // Locale.ROOT keeps a dot decimal separator; a buffer of 10.4 prints as buffer=10.
        final String info = String.format(Locale.ROOT,
                "buffer=%.0f excess=%.3f dy=%.4f y=%.2f",
                verdict.buffer(), verdict.excess(), deltaY, update.y());
        // Context, UUID and info are captured now, so the delayed flag reports this update's
        // values.
        final PacketContext packetCtx = PacketContext.ofMovement(update, data);
        // Lookup and flagging run on the main server thread; the player may have left before it
        // runs, hence the null check.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            final Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                return;
            }
            // Exemption is checked again at run time, against the live player.
            if (isExempt(player)) {
                return;
            }
            flag(player, data, info, packetCtx);
        });
    }

    /** Ferme une fenêtre ombre si elle est échue et l'émet sur le thread principal. */
    private void flushShadow(final PlayerData data, final VerticalShadowStats shadow,
                             final long nowMillis) {
        if (!shadow.windowElapsed(nowMillis)) {
            return;
        }
        // Summary and reset happen on the calling thread, so the next update starts a fresh
        // window; only the emission is deferred.
        final VerticalShadowStats.Summary resume = shadow.summaryAndReset(nowMillis);
        final UUID uuid = data.getUuid();
        // Name and UUID come from PlayerData, so this path needs no Player object.
        final String nom = data.getName();
        plugin.getServer().getScheduler().runTask(
                plugin, () -> emitShadow(nom, uuid, resume, false));
    }

    /**
     * Déconnexion : force la fermeture de la fenêtre en cours — ne jette pas
     * l'observation partielle d'une session courte.
     */
    @Override
    public void flushShadowOnQuit(final Player player, final PlayerData data) {
        final VerticalShadowStats shadow = data.getVerticalShadowStats();
        // Skips only when the check is disabled and the window is unarmed; an armed window is
        // still flushed when disabled.
        if (!isEnabled() && !shadow.armed()) {
            return;
        }
        // Wall-clock time is used because no update timestamp exists here.
        final VerticalShadowStats.Summary resume =
                shadow.summaryAndReset(System.currentTimeMillis());
        // Called directly rather than scheduled, and marked partial.
        emitShadow(player.getName(), player.getUniqueId(), resume, true);
    }

    /**
     * Shared by the window and quit paths; telemetry is optional, but the debug line is always
     * written.
     */
    private void emitShadow(final String nom, final UUID uuid,
                            final VerticalShadowStats.Summary resume, final boolean partielle) {
        final TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // Map.entry rejects null values, so every summary accessor must return non-null; the
            // key order of Map.ofEntries is unspecified.
            telemetry.recordShadowStat(nom, uuid, "MOTION-SHADOW", Map.ofEntries(
                    Map.entry("evaluations", resume.evaluations()),
                    Map.entry("flags", resume.flags()),
                    Map.entry("ticksAbstenusCadence", resume.ticksAbstenusCadence()),
                    Map.entry("plusLongueSerieEvaluee", resume.plusLongueSerieEvaluee()),
                    Map.entry("couvertureTemporelle", resume.couvertureTemporelle()),
                    Map.entry("bufferMax", resume.bufferMax()),
                    Map.entry("deltaYMin", resume.deltaYMin()),
                    Map.entry("deltaYMax", resume.deltaYMax()),
                    Map.entry("excesMax", resume.excesMax()),
                    Map.entry("excesHisto", resume.histogrammeExces()),
                    Map.entry("abstentions", resume.abstentions()),
                    Map.entry("partielle", partielle)));
        }
        plugin.debug("MOTION-SHADOW %s partielle=%s %s", nom, partielle, resume.text());
    }
}
