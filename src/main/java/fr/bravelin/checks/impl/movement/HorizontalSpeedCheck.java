/*
 * Tracks horizontal speed between successive position packets and accumulates window statistics
 * about how each packet was judged. The client-tick counter from onClientTick and the last stored
 * position are read and replaced on every position packet. Together they give a per-tick X/Z
 * distance plus an acceleration bound, a ground bound and a jump boost, all passed to the player's
 * predictor. Every packet then lands in exactly one shadow category (abstention, cadence or
 * evaluation). Windows are flushed as they elapse and on quit, and a flag raised by the predictor
 * is applied later on the server scheduler.
 */
package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.motion.HorizontalShadowStats;
import fr.bravelin.engine.motion.SpeedVerdict;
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
 * HORIZONTAL — détecteur de vitesse horizontale. Le calcul vit dans
 * {@code HorizontalSpeedPredictor} ; le check ne fait qu&apos;orchestrer et
 * alimenter les statistiques shadow.
 */
public class HorizontalSpeedCheck extends Check implements FlushShadowSurQuit {

    private static final int FLAG_THRESHOLD = 10;
    private static final double UNCERTAINTY = 0.06;
    /**
     * Friction feeds both the predictor call and the limit-speed floor below, where it becomes the
     * divisor 1 − 0.91 = 0.09.
     */
    private static final double FRICTION_MAX = 0.91;
    private static final double BASE_SPRINT_ACCEL = 0.13;
    /** Speed Minecraft : {@code ×(1 + 0,2·(amp+1))} par niveau. */
    private static final double SPEED_EFFECT_PER_LEVEL = 0.2;
    /** Facteur de prudence sur l&apos;accélération. */
    private static final double ACCEL_SLACK = 2.0;
    private static final double SOL_MAX_SPEED = 0.29;
    private static final double SOL_SLACK = 1.8;
    private static final double ABSOLUTE_MAX_SPEED = 0.0;
    /** Marge d&apos;impulsion de saut quand le joueur est près du sol. */
    private static final double JUMP_IMPULSE_ALLOWANCE = 0.3;
    /** Hauteur de la sonde sous les pieds. */
    private static final double PROBE_HEIGHT = 0.5;
    private static final double GROUND_TOLERANCE = 0.5;
    /**
     * A snapshot more than 200 ms older than the packet counts as stale, so the ground under the
     * player is treated as unknown.
     */
    private static final long MAX_SNAPSHOT_AGE_MILLIS = 200L;
    /** Grâce après un reset de mouvement (téléport, changement de monde). */
    private static final long RESET_GRACE_MS = 500L;
    /** Grâce après un knockback. */
    private static final long VELOCITY_GRACE_MS = 500L;
    /** Grâce après la connexion. */
    private static final long JOIN_GRACE_MS = 3_000L;

    public HorizontalSpeedCheck(Observer plugin) {
        super(plugin, CheckType.HORIZONTAL);
    }

    /**
     * Counts client ticks since the last position packet; handle reads the count and zeroes it, so
     * a value of exactly 1 means the delta spans one tick.
     */
    public void onClientTick(PlayerData data) {
        data.incrementHorizontalClientTicks();
    }

    public void handle(MovementUpdate update, PlayerData data) {
        if (!isEnabled()) {
            return;
        }
        if (!update.hasPosition()) {
            return;
        }
        // The previous position and tick count are read before being overwritten just below. The
        // overwrite happens before any exemption or abstention, so every position packet, even an
        // exempt one, becomes the base for the next delta.
        boolean hasLast = data.hasHorizontalLastPosition();
        double lastX = data.getHorizontalLastX();
        double lastY = data.getHorizontalLastY();
        double lastZ = data.getHorizontalLastZ();
        int clientTicks = data.getHorizontalClientTicks();
        data.setHorizontalLastPosition(update.x(), update.y(), update.z());
        data.resetHorizontalClientTicks();
        HorizontalShadowStats shadow = data.getHorizontalShadowStats();

        if (!hasLast) {
            shadow.onAbstention(HorizontalShadowStats.Abstention.SANS_BASE, update.receivedAtMillis());
            return; // première position du séjour
        }
        double dx = update.x() - lastX;
        double dz = update.z() - lastZ;
        // Only X and Z count, as a straight-line distance: dx = 0.3 and dz = 0.4 give 0.5.
        double observedSpeed = Math.sqrt(dx * dx + dz * dz);
        // Plus d'un tick client entre deux positions : le delta n'est pas celui d'un tick.
        boolean reset = clientTicks != 1;

        WorldSnapshot snapshot = data.getWorldSnapshot();
        PlayerEnvState env = data.getPlayerEnvState();
        // One probe sits under the new position and one under the previous position, so ground at
        // either end of the step can grant the jump boost.
        Aabb probeEnd = Aabb.player(update.x(), update.y(), update.z(), 0.6, PROBE_HEIGHT);
        Aabb probeStart = Aabb.player(lastX, lastY, lastZ, 0.6, PROBE_HEIGHT);
        // The coverage query stretches each probe 0.5 further down, so the snapshot must include
        // the blocks below the probe before the ground is treated as known.
        Aabb queriedEnd = new Aabb(probeEnd.minX(), probeEnd.minY() - PROBE_HEIGHT,
                probeEnd.minZ(), probeEnd.maxX(), probeEnd.maxY(), probeEnd.maxZ());
        Aabb queriedStart = new Aabb(probeStart.minX(), probeStart.minY() - PROBE_HEIGHT,
                probeStart.minZ(), probeStart.maxX(), probeStart.maxY(), probeStart.maxZ());
        boolean covered = snapshot.covers(queriedEnd) && snapshot.covers(queriedStart);
        long now = update.receivedAtMillis();
        long capturedAt = snapshot.capturedAtMillis();
        // Long.MIN_VALUE as the capture time counts as stale, like any capture older than
        // MAX_SNAPSHOT_AGE_MILLIS.
        boolean stale = capturedAt == Long.MIN_VALUE
                || now - capturedAt > MAX_SNAPSHOT_AGE_MILLIS;
        boolean groundKnown = covered && !stale;
        // When the ground is unknown the player is assumed near it, so the 0.3 jump boost is
        // granted rather than withheld.
        boolean nearGround = !groundKnown
                || snapshot.isOnGround(probeEnd, GROUND_TOLERANCE)
                || snapshot.isOnGround(probeStart, GROUND_TOLERANCE);
        double boost = nearGround ? JUMP_IMPULSE_ALLOWANCE : 0.0;

        boolean exemptEnv = env.exemptForMotion();
        boolean graceReset = now - data.getLastMovementResetMillis() <= RESET_GRACE_MS;
        boolean graceVelocite = now - data.getLastVelocityTime() <= VELOCITY_GRACE_MS;
        boolean graceJoin = now - data.getJoinTime() <= JOIN_GRACE_MS;
        boolean exempt = exemptEnv || graceReset || graceVelocite || graceJoin;

        // Accélération max : base sprint, multipliée par l'effet Speed, puis marge de prudence.
        int amp = env.speedAmplifier();
        // A negative amplifier leaves the multiplier at 1.0, giving accelMax = 0.13 × 2 = 0.26;
        // with amp = 1 the multiplier is 1.4 and accelMax = 0.13 × 1.4 × 2 = 0.364.
        double speedMultiplier =
                amp >= 0 ? 1.0 + SPEED_EFFECT_PER_LEVEL * (amp + 1) : 1.0;
        double accelMax = BASE_SPRINT_ACCEL * speedMultiplier * ACCEL_SLACK;

        // Borne au sol pondérée par l'attribut de vitesse ; vaut 0 si l'attribut est illisible.
        double ratioAttribut = env.speedAttrRatio();
        // With no Speed effect and a ratio of 1.0: 0.29 × 1.0 × 1.8 × 1.0 = 0.522.
        double solMax = Double.isNaN(ratioAttribut) ? ABSOLUTE_MAX_SPEED
                : SOL_MAX_SPEED * speedMultiplier * SOL_SLACK * ratioAttribut;
        // The client's own on-ground flag goes to the predictor unchanged, separately from the
        // snapshot-based nearGround.
        boolean onGroundPourSol = update.onGround();

        // The predictor is called on every packet that has a base, including exempt and reset
        // ones, with those two booleans passed in; its buffer is recorded below whatever branch is
        // taken.
        SpeedVerdict verdict = data.getHorizontalSpeedPredictor().onTick(
                observedSpeed, FRICTION_MAX, accelMax, boost, UNCERTAINTY, exempt,
                reset, FLAG_THRESHOLD, ABSOLUTE_MAX_SPEED, solMax, onGroundPourSol);

        if (exempt) {
            // When several exemptions hold at once, the recorded reason follows a fixed priority:
            // environment first, then reset grace, then velocity grace, then join grace.
            shadow.onAbstention(exemptEnv ? envAbstention(env)
                    : graceReset ? HorizontalShadowStats.Abstention.GRACE_RESET
                    : graceVelocite ? HorizontalShadowStats.Abstention.GRACE_VELOCITE
                    : HorizontalShadowStats.Abstention.GRACE_JOIN, now);
        } else if (reset) {
            // Reached only when not exempt: the tick count (0 or more than 1) is recorded as a
            // cadence abstention instead of an evaluation.
            shadow.onAbstentionCadence(clientTicks, now);
        } else if (!verdict.evaluee()) {
            shadow.onAbstention(HorizontalShadowStats.Abstention.AMORCAGE, now);
        } else {
            // Vitesse limite de la suite v = v·friction + accélération.
            double plancher = (accelMax + boost + UNCERTAINTY) / (1.0 - FRICTION_MAX);
            shadow.onEvaluation(observedSpeed, verdict.borne(), plancher, !groundKnown, now);
        }
        // The buffer is recorded for every packet that reaches here, abstentions included, so
        // bufferMax reflects the whole window.
        shadow.onVerdict(verdict.buffer(), now);
        if (verdict.flagged()) {
            shadow.onFlag(now);
        }
        // The window is flushed before the early return for unflagged packets, so statistics are
        // emitted even when nothing is ever flagged.
        flushShadow(data, shadow, now);
        if (!verdict.flagged()) {
            return;
        }

        // The UUID, message and packet context are fixed now; the scheduled task looks the player
        // up again by UUID, and does nothing if they are offline or exempt by then.
        UUID uuid = data.getUuid();
        String info = String.format(Locale.ROOT,
                "buffer=%.0f excess=%.3f speed=%.4f boost=%.2f amp=%d",
                verdict.buffer(), verdict.excess(), observedSpeed, boost, amp);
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

    /**
     * Only the environment state is checked here, in order: unknown state, then flight-like modes,
     * then vehicles or standable entities, then unreadable movement attributes, and anything else
     * is ENV_AUTRE.
     */
    private static HorizontalShadowStats.Abstention envAbstention(PlayerEnvState env) {
        if (env == PlayerEnvState.UNKNOWN) {
            return HorizontalShadowStats.Abstention.ENV_INCONNU;
        }
        if (env.allowFlightOrCreativeOrSpectator() || env.glidingOrRiptiding()) {
            return HorizontalShadowStats.Abstention.ENV_VOL;
        }
        if (env.inVehicle() || env.nearStandableEntity()) {
            return HorizontalShadowStats.Abstention.ENV_VEHICULE;
        }
        if (env.movementAttributesUnknown()) {
            return HorizontalShadowStats.Abstention.ENV_ATTRIBUT_INCONNU;
        }
        return HorizontalShadowStats.Abstention.ENV_AUTRE;
    }

    /**
     * Emits nothing until the window has elapsed; summaryAndReset then takes the totals and starts
     * a new window. Name and UUID are read on the calling thread and only the telemetry emission
     * runs in the scheduled task.
     */
    private void flushShadow(
            PlayerData data, HorizontalShadowStats shadow, long nowMillis) {
        if (!shadow.windowElapsed(nowMillis)) {
            return;
        }
        HorizontalShadowStats.Summary resume = shadow.summaryAndReset(nowMillis);
        UUID uuid = data.getUuid();
        String nom = data.getName();
        plugin.getServer().getScheduler().runTask(plugin,
                () -> emitShadow(nom, uuid, resume, false));
    }

    /**
     * Flushes a possibly unfinished window when the player quits, marking it partial and emitting
     * immediately rather than through the scheduler. Wall-clock time is used because there is no
     * packet time here. Nothing is emitted only when the check is disabled and no measurement is
     * armed.
     */
    @Override
    public void flushShadowOnQuit(Player player, PlayerData data) {
        HorizontalShadowStats shadow = data.getHorizontalShadowStats();
        if (!isEnabled() && !shadow.armed()) {
            return; // check désactivé et aucune mesure armée
        }
        HorizontalShadowStats.Summary resume = shadow.summaryAndReset(System.currentTimeMillis());
        emitShadow(player.getName(), player.getUniqueId(), resume, true);
    }

    private void emitShadow(String nom, UUID uuid,
            HorizontalShadowStats.Summary resume, boolean partielle) {
        // Telemetry is optional; when it is absent only the debug line is written.
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            telemetry.recordShadowStat(nom, uuid, "HORIZONTAL-SHADOW", Map.ofEntries(
                    Map.entry("evaluations", resume.evaluations()),
                    Map.entry("evaluationsSolInconnu", resume.evaluationsSolInconnu()),
                    Map.entry("flags", resume.flags()),
                    Map.entry("abstentions", resume.abstentions()),
                    Map.entry("ticksAbstenusCadence", resume.ticksAbstenusCadence()),
                    Map.entry("ratioHisto", resume.ratioHisto()),
                    Map.entry("ratioMax", resume.ratioMax()),
                    Map.entry("bufferMax", resume.bufferMax()),
                    Map.entry("attributsMouvementIllisibles", resume.attributsMouvementIllisibles()),
                    Map.entry("fenetreMillis", resume.fenetreMillis()),
                    Map.entry("vitesseMax", resume.vitesseMax()),
                    Map.entry("plancherDetection", resume.plancherDetection()),
                    Map.entry("plusLongueSerieEvaluee", resume.plusLongueSerieEvaluee()),
                    Map.entry("partielle", partielle)));
        }
        plugin.debug("HORIZONTAL-SHADOW %s partielle=%s %s", nom, partielle, resume.text());
    }
}
