/*
 * Flags players who move faster than allowed while slowed, through three separate paths: item use,
 * slowing blocks (web, berry bush, powder snow) and sneaking on flat ground. Each path stores the
 * new position in PlayerData as the base for its next call, computes horizontal speed from the
 * previous base, and hands it to an arbiter or detector along with a per-player shadow statistics
 * object. When a shadow's window has elapsed, its summary is sent to telemetry and the debug log.
 * On a flagged verdict, flag is scheduled on the server thread after the player is looked up again
 * by UUID. onClientTick feeds the client-tick count that handleBlocks reads and resets on every
 * position, and quitting emits each open shadow as a partial summary.
 */
package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.nofall.PlayerEnvState;
import fr.bravelin.engine.noslow.BlockSlowState;
import fr.bravelin.engine.noslow.NoSlowAbstention;
import fr.bravelin.engine.noslow.NoSlowArbiter;
import fr.bravelin.engine.noslow.NoSlowShadowStats;
import fr.bravelin.engine.noslow.NoSlowUseSample;
import fr.bravelin.engine.noslow.NoSlowVerdict;
import fr.bravelin.engine.noslow.SneakAbstention;
import fr.bravelin.engine.noslow.SneakSample;
import fr.bravelin.engine.noslow.SneakShadowStats;
import fr.bravelin.engine.noslow.SneakSlowArbiter;
import fr.bravelin.engine.noslow.StuckAbstention;
import fr.bravelin.engine.noslow.StuckShadowStats;
import fr.bravelin.engine.noslow.StuckSource;
import fr.bravelin.engine.noslow.StuckSpeedDetector;
import fr.bravelin.engine.noslow.StuckSpeedVerdict;
import fr.bravelin.engine.world.Aabb;
import fr.bravelin.engine.world.WorldSnapshot;
import fr.bravelin.managers.TelemetryManager;
import fr.bravelin.packets.MovementUpdate;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Implements FlushShadowSurQuit so flushShadowOnQuit runs when a player leaves and the three
 * shadow windows still open can be reported.
 */
public class NoSlowCheck extends Check implements FlushShadowSurQuit {

    /** Contraction horizontale de la boîte joueur avant le test d'occupation toile/baie. */
    private static final double STUCK_SHRINK = 0.05;

    /** Extension horizontale de la boîte joueur pour le choix du facteur (0,6 → 0,8). */
    private static final double FACTOR_SCAN_EXPAND = 0.1;

    /** Décalage horizontal des quatre coins des pieds testés dans la neige poudreuse. */
    private static final double POWDER_FEET_INSET = 0.05;

    /** Âge max d'un snapshot monde pour être considéré frais. */
    private static final long MAX_SNAPSHOT_AGE_MILLIS = 200;

    /** Grâce après une remise à zéro de position côté serveur. */
    private static final long RESET_GRACE_MS = 500;

    /** Grâce après une vélocité appliquée par le serveur. */
    private static final long VELOCITY_GRACE_MS = 500;

    /** Grâce après la connexion du joueur. */
    private static final long JOIN_GRACE_MS = 3000;

    /** Kill-switch du vecteur « utilisation d'item » (config). */
    private volatile boolean vectorUse;
    /** Kill-switch du vecteur toiles (config). */
    private volatile boolean vectorWeb;
    /** Kill-switch du vecteur buisson de baies (config). */
    private volatile boolean vectorBerry;
    /** Kill-switch du vecteur neige poudreuse (config). */
    private volatile boolean vectorPowderSnow;
    /** Kill-switch du vecteur « marche accroupie » (config, défaut on). */
    private volatile boolean vectorSneak;

    /** Variation verticale max pour considérer un déplacement comme plat. */
    private static final double SNEAK_FLAT_EPSILON = 0.001;
    /** Distance max au sol sous la boîte pour la considérer posée. */
    private static final double SNEAK_GROUND_TOLERANCE = 0.06;

    public NoSlowCheck(Observer plugin) {
        // Registers the check under CheckType.NOSLOW; the vector switches stay false until
        // loadConfig runs.
        super(plugin, CheckType.NOSLOW);
    }

    /**
     * Recharge des kill-switch des vecteurs.
     */
    @Override
    public void loadConfig() {
        super.loadConfig();
        // The prefix ends with a dot, so each key reads as "<check path>.vectors.use" and so on.
        // Every switch defaults to true when the key is absent, and the fields are volatile so
        // values written here are visible to whichever thread runs the handlers.
        String p = checkType.getConfigPath() + ".vectors.";
        vectorUse = plugin.getConfig().getBoolean(p + "use", true);
        vectorWeb = plugin.getConfig().getBoolean(p + "web", true);
        vectorBerry = plugin.getConfig().getBoolean(p + "berry-bush", true);
        vectorPowderSnow = plugin.getConfig().getBoolean(p + "powder-snow", true);
        vectorSneak = plugin.getConfig().getBoolean(p + "sneak", true);
    }

    /**
     * Vecteur « utilisation d'item » : mémorise la position pour le delta suivant,
     * puis passe le mouvement à l'arbitre et alimente le shadow.
     */
    public void handleUse(PlayerData data, double x, double y, double z, long now,
                          NoSlowUseSample sample, boolean clientUseActive,
                          int clientUseTicks, double kbMag, long kbTs,
                          long graceRemainingMillis) {
        boolean hasPrev = data.hasNoSlowLastPosition();
        double prevX = data.getNoSlowLastX();
        double prevZ = data.getNoSlowLastZ();
        long prevTick = data.getNoSlowLastPosCombatTick();
        long tick = data.getCombatTick();
        // The base is stored with the combat tick, so tickDelta counts combat ticks. It is stored
        // even when the check or vector is off, so re-enabling starts from a recent position
        // instead of an old one.
        data.setNoSlowLastPosition(x, z, tick);

        if (!isEnabled() || !vectorUse) return;

        // tickDelta comes from the arbiter given whether a base exists, and avgSpeed is the
        // horizontal displacement from the stored x,z spread over that many ticks.
        int tickDelta = NoSlowArbiter.windowTickDelta(hasPrev, tick, prevTick);
        double avgSpeed = NoSlowArbiter.windowAvgSpeed(prevX, prevZ, x, z, tickDelta);

        NoSlowShadowStats shadow = data.getNoSlowShadowStats();
        // The shadow is passed only when a base exists, so the arbiter records nothing for the
        // first move; that move is counted as a SANS_BASE abstention just below.
        NoSlowVerdict verdict = NoSlowArbiter.onMove(
                now, avgSpeed, tickDelta, clientUseActive, clientUseTicks,
                sample, kbMag, kbTs, graceRemainingMillis,
                data.getNoSlowDetector(), hasPrev ? shadow : null);
        if (!hasPrev) {
            // Premier mouvement sans position précédente : compté comme abstention.
            shadow.onAbstention(NoSlowAbstention.SANS_BASE, now);
        }
        // The flush runs before the flag test, so window summaries go out whether or not this move
        // is flagged.
        flushShadow(data, shadow, now);
        if (!verdict.flagged()) return;

        UUID uuid = data.getUuid();
        // Locale.ROOT keeps a dot as the decimal separator; for example an excess of 0.12345
        // prints as "excess=0.123".
        String info = String.format(Locale.ROOT,
                "vector=use excess=%.3f buffer=%d item=%s k=%d",
                verdict.excess(), verdict.buffer(), sample.item(), tickDelta);
        // The context is built here on the calling thread, from the same coordinates and timestamp
        // that were judged.
        PacketContext packetCtx = PacketContext.ofPosition("mouvement", x, y, z, now, data);
        // Everything the task needs is captured beforehand. The player is looked up again on the
        // server thread, because they may have left or become exempt between the packet and the
        // task.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null || isExempt(p)) return;
            flag(p, data, info, packetCtx);
        });
    }

    /**
     * Compte un tick client entre deux positions vues par le vecteur blocs.
     */
    public void onClientTick(PlayerData data) {
        // This counter is read and reset to zero by handleBlocks on each position, so it holds the
        // client ticks since the last block-vector position.
        data.incrementStuckClientTicks();
    }

    /**
     * Vecteur blocs : vitesse du joueur dans une toile, un buisson de baies
     * ou de la neige poudreuse.
     */
    public void handleBlocks(MovementUpdate update, PlayerData data) {
        // Unlike the use and sneak paths, this path returns before storing the base when the check
        // is disabled, so the stored block base can be old when the check is turned back on.
        if (!isEnabled()) return;
        // Without a position nothing is stored and the tick counter is not reset, so the next
        // positioned update sees the accumulated ticks.
        if (!update.hasPosition()) return;

        boolean hasLast = data.hasStuckLastPosition();
        double lastX = data.getStuckLastX();
        double lastY = data.getStuckLastY();
        double lastZ = data.getStuckLastZ();
        // Ticks client écoulés depuis la dernière position vue ; une valeur
        // autre que 1 ne forme pas un pas continu et est traitée comme un reset.
        int clientTicks = data.getStuckClientTicks();
        // The new position and the counter reset happen before any guard, so every positioned
        // update becomes the next base.
        data.setStuckLastPosition(update.x(), update.y(), update.z());
        data.resetStuckClientTicks();

        long now = update.receivedAtMillis();
        StuckShadowStats shadow = data.getStuckShadowStats();
        // With no previous base, gardeBlocs has already counted an abstention; the shadow is still
        // flushed so a window that expired during the gap gets reported.
        if (gardeBlocs(shadow, clientTicks, hasLast, now) != StuckAbstention.AUCUNE) {
            flushStuckShadow(data, shadow, now);
            return;
        }

        double dx = update.x() - lastX;
        double dz = update.z() - lastZ;
        // Only horizontal movement is measured; for example dx = 0.03 and dz = 0.04 give an
        // observedSpeed of 0.05.
        double observedSpeed = Math.sqrt(dx * dx + dz * dz);
        // Any tick count other than exactly one, such as 0 or 2, means the two positions do not
        // form one continuous step.
        boolean reset = clientTicks != 1;

        BlockSlowState slow = data.getBlockSlowState();
        PlayerEnvState env = data.getPlayerEnvState();
        // The web grid's capture time, and below its coverage, stand for all three block grids.
        // Long.MIN_VALUE marks a grid that was never captured.
        long capturedAt = slow.webCells().capturedAtMillis();
        boolean jamaisCapture = capturedAt == Long.MIN_VALUE;
        // For example, a capture at 1000 ms judged at 1250 ms is 250 ms old, which exceeds 200, so
        // the snapshot is stale.
        boolean snapshotPerime = !jamaisCapture && now - capturedAt > MAX_SNAPSHOT_AGE_MILLIS;
        boolean stale = jamaisCapture || snapshotPerime;

        // Both boxes use a width of 0.6 and a height of 1.8, centred horizontally on the feet
        // position.
        Aabb boxStart = Aabb.player(lastX, lastY, lastZ, 0.6, 1.8);
        Aabb boxEnd = Aabb.player(update.x(), update.y(), update.z(), 0.6, 1.8);
        // La grille doit couvrir les boîtes de début et de fin de tick.
        boolean covered = slow.webCells().covers(boxStart) && slow.webCells().covers(boxEnd);
        // Test strict sur la boîte contractée ; la neige poudreuse se teste aux pieds.
        Aabb shrunkStart = new Aabb(boxStart.minX() + STUCK_SHRINK, boxStart.minY(),
                boxStart.minZ() + STUCK_SHRINK, boxStart.maxX() - STUCK_SHRINK,
                boxStart.maxY(), boxStart.maxZ() - STUCK_SHRINK);
        // Shrinking by 0.05 per side turns the 0.6-wide box into a 0.5-wide one, so merely
        // brushing a block edge does not count. Only the start-of-tick box is tested, and each
        // source counts only while its own switch is on.
        boolean inWeb = vectorWeb && slow.webCells().collides(shrunkStart);
        boolean inBerry = vectorBerry && slow.berryCells().collides(shrunkStart);
        boolean inPowder = vectorPowderSnow
                && feetInPowder(slow.powderCells(), lastX, lastY, lastZ);
        // The strict test holds only when the snapshot is fresh, both boxes are inside the
        // captured grid, and at least one enabled source touches the player.
        boolean strictInStuck = !stale && covered && (inWeb || inBerry || inPowder);
        Aabb expanded = new Aabb(boxStart.minX() - FACTOR_SCAN_EXPAND, boxStart.minY(),
                boxStart.minZ() - FACTOR_SCAN_EXPAND, boxStart.maxX() + FACTOR_SCAN_EXPAND,
                boxStart.maxY(), boxStart.maxZ() + FACTOR_SCAN_EXPAND);

        // Source dominante : celle qui donne la borne la plus haute sur la boîte élargie.
        int amp = env.speedAmplifier();
        // When no grid touches the expanded box, bound stays 0, dominant stays null and
        // dominantDisabled stays false.
        double bound = 0.0;
        StuckSource dominant = null;
        boolean dominantDisabled = false;

        // Sources are tried in the order web, berry bush, then powder snow, and a later source
        // replaces an earlier one only with a strictly higher bound, so ties keep the earlier
        // source.
        if (slow.webCells().collides(expanded)) {
            // Only the web bound takes the weaving state into account; the other two sources pass
            // false.
            bound = StuckSource.WEB.bound(amp, slow.weavingActive());
            dominant = StuckSource.WEB;
            // This follows the chosen source's switch, so a disabled dominant source feeds an
            // abstention reason even when an enabled source is also present.
            dominantDisabled = !vectorWeb;
        }

        if (slow.berryCells().collides(expanded)) {
            double b = StuckSource.BERRY_BUSH.bound(amp, false);
            if (b > bound) {
                bound = b;
                dominant = StuckSource.BERRY_BUSH;
                dominantDisabled = !vectorBerry;
            }
        }

        if (slow.powderCells().collides(expanded)) {
            double b = StuckSource.POWDER_SNOW.bound(amp, false);
            if (b > bound) {
                bound = b;
                dominant = StuckSource.POWDER_SNOW;
                dominantDisabled = !vectorPowderSnow;
            }
        }

        // Périodes de grâce après reset de position, vélocité serveur et connexion.
        boolean graceReset = now - data.getLastMovementResetMillis() <= RESET_GRACE_MS;
        // Each grace window is inclusive. For example, velocity applied at 1000 ms and judged at
        // 1400 ms gives 400 ≤ 500, so the move is in grace.
        boolean graceVelocite = now - data.getLastVelocityTime() <= VELOCITY_GRACE_MS;
        boolean graceJoin = now - data.getJoinTime() <= JOIN_GRACE_MS;

        // All exemption inputs are reduced to a single abstention reason, which jugerBlocs turns
        // into the detector's exempt flag.
        StuckAbstention motif = StuckAbstention.motif(false, env,
                slow.pistonNearby(), jamaisCapture, snapshotPerime, covered,
                graceReset, graceVelocite, graceJoin,
                dominantDisabled, reset, strictInStuck);
        // The detector receives the strict test, the speed, the dominant bound and the reset, and
        // updates the shadow itself.
        StuckSpeedVerdict verdict = jugerBlocs(data.getStuckSpeedDetector(), shadow, motif,
                strictInStuck, observedSpeed, bound, reset, now);

        // The shadow is flushed before the flag test, so summaries go out on every judged move.
        flushStuckShadow(data, shadow, now);

        if (!verdict.flagged()) return;

        // A flag without a dominant source is labelled "?" instead of failing on a null.
        String dominantLabel = dominant == null ? "?" : dominant.name().toLowerCase(Locale.ROOT);
        UUID uuid = data.getUuid();
        String info = String.format(Locale.ROOT,
                "vector=%s speed=%.4f bound=%.4f excess=%.4f streak=%d amp=%d weaving=%s",
                dominantLabel, observedSpeed, verdict.bound(), verdict.excess(),
                verdict.streak(), amp, slow.weavingActive());
        // Unlike the use path, the context is built from the whole movement update.
        PacketContext packetCtx = PacketContext.ofMovement(update, data);

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null || isExempt(p)) return;
            flag(p, data, info, packetCtx);
        });
    }

    /**
     * Garde du vecteur blocs : compte la position vue et s'abstient
     * sans position précédente.
     */
    static StuckAbstention gardeBlocs(StuckShadowStats shadow, int clientTicks,
                                      boolean aUneBase, long now) {
        // The position is counted before the base test, so the first position of a session also
        // appears in positionsVues.
        shadow.onPositionVue(clientTicks, now);
        if (!aUneBase) {
            shadow.onAbstention(StuckAbstention.SANS_BASE, now);
            return StuckAbstention.SANS_BASE;
        }
        return StuckAbstention.AUCUNE;
    }

    /**
     * Verdict du détecteur blocs, avec un seuil de 4 ticks.
     */
    static StuckSpeedVerdict jugerBlocs(StuckSpeedDetector detecteur, StuckShadowStats shadow,
                                        StuckAbstention motif, boolean strictInStuck,
                                        double observedSpeed, double bound, boolean reset,
                                        long now) {
        // The detector's own tick threshold is handed to it. Exemption comes from the abstention
        // reason.
        return detecteur.onTick(strictInStuck, observedSpeed, bound, motif.exempte(), reset,
                StuckSpeedDetector.FLAG_THRESHOLD, motif, shadow, now);
    }

    /**
     * Vrai si les quatre coins des pieds sont dans la neige poudreuse,
     * les pieds restant dans un seul étage de bloc.
     */
    private static boolean feetInPowder(WorldSnapshot powderCells,
                                        double x, double y, double z) {
        // The feet band runs from 0.01 to 0.05 above the feet. For example, y = 64.98 gives 64.99
        // and 65.03, whose floors differ (64 and 65), so the test is skipped and returns false. y
        // = 64.0 gives 64.01 to 64.05, all on floor 64, so it is evaluated.
        double yLo = y + 0.01, yHi = y + 0.05;
        // Pieds à cheval sur deux étages : non évalué.
        if (Math.floor(yLo) != Math.floor(yHi)) return false;
        // The four points form a 0.1-wide square around the feet centre, and all four must touch
        // powder snow for a true result.
        return cornerInPowder(powderCells, x - POWDER_FEET_INSET, yLo, yHi, z - POWDER_FEET_INSET)
                && cornerInPowder(powderCells, x - POWDER_FEET_INSET, yLo, yHi, z + POWDER_FEET_INSET)
                && cornerInPowder(powderCells, x + POWDER_FEET_INSET, yLo, yHi, z - POWDER_FEET_INSET)
                && cornerInPowder(powderCells, x + POWDER_FEET_INSET, yLo, yHi, z + POWDER_FEET_INSET);
    }

    private static boolean cornerInPowder(WorldSnapshot powderCells,
                                          double px, double yLo, double yHi, double pz) {
        // Each corner becomes a box 0.002 wide spanning the feet band, so collides can test what
        // is essentially a single point.
        double e = 0.001;
        return powderCells.collides(new Aabb(px - e, yLo, pz - e, px + e, yHi, pz + e));
    }

    /**
     * Vecteur « marche accroupie » : vitesse horizontale sur sol plat.
     */
    public void handleSneak(MovementUpdate update, PlayerData data, long now,
                            double kbMag, long kbTs, long graceRemainingMillis) {
        // Without a position nothing is stored, and the sneak tick counter keeps accumulating for
        // the next positioned update.
        if (!update.hasPosition()) return;

        boolean hasLast = data.hasSneakLastPosition();
        double lastX = data.getSneakLastX();
        double lastY = data.getSneakLastY();
        double lastZ = data.getSneakLastZ();
        // The tick count must be read before the reset on the next lines; it becomes the arbiter's
        // tickDelta.
        int tickDelta = data.getSneakClientTicks();
        data.setSneakLastPosition(update.x(), update.y(), update.z());
        data.resetSneakClientTicks();

        // The base is stored even when disabled, so turning the vector back on does not compare
        // against an old position.
        if (!isEnabled() || !vectorSneak) return;

        SneakShadowStats shadow = data.getSneakShadowStats();
        // The shadow is flushed even when the guard abstains, so windows still close while the
        // player is on an unsupported platform.
        if (gardeSneak(shadow, tickDelta, data.getMiningPlatform(), hasLast, now)
                != SneakAbstention.AUCUNE) {
            flushSneakShadow(data, shadow, now);
            return;
        }

        double dx = update.x() - lastX;
        double dz = update.z() - lastZ;
        double dy = update.y() - lastY;
        double speed = Math.hypot(dx, dz);

        // This vector uses the general world snapshot, not the block grids used by handleBlocks.
        WorldSnapshot world = data.getWorldSnapshot();
        PlayerEnvState env = data.getPlayerEnvState();
        long capturedAt = world.capturedAtMillis();
        boolean fresh = capturedAt != Long.MIN_VALUE
                && now - capturedAt <= MAX_SNAPSHOT_AGE_MILLIS;
        Aabb boxStart = Aabb.player(lastX, lastY, lastZ, 0.6, 1.8);
        Aabb boxEnd = Aabb.player(update.x(), update.y(), update.z(), 0.6, 1.8);
        // For example, dy = 0.0005 counts as flat, while a step of 0.002 does not.
        boolean flat = Math.abs(dy) <= SNEAK_FLAT_EPSILON;
        // Support requires a fresh snapshot, both boxes inside it, and ground within 0.06 below
        // both the start and end boxes.
        boolean supported = fresh && world.covers(boxStart) && world.covers(boxEnd)
                && world.isOnGround(boxStart, SNEAK_GROUND_TOLERANCE)
                && world.isOnGround(boxEnd, SNEAK_GROUND_TOLERANCE);

        // An UNKNOWN environment is treated like any other exempting condition, so it breaks the
        // streak.
        boolean envExempt = env == PlayerEnvState.UNKNOWN
                || env.inLiquid() || env.onClimbable() || env.inPowderSnow()
                || env.inVehicle() || env.nearStandableEntity()
                || env.allowFlightOrCreativeOrSpectator() || env.glidingOrRiptiding()
                || env.hasLevitation() || env.hasSlowFalling() || env.nearBouncyBlock();
        // Consecutive flat, supported, non-exempt moves build the streak, and any other move
        // resets it to zero; for example, a stored 3 becomes 4.
        int streak = (!envExempt && flat && supported) ? data.getSneakFlatStreak() + 1 : 0;
        data.setSneakFlatStreak(streak);
        // The streak is recorded on every judged move, including those that reset it to zero.
        shadow.onStreakPlat(streak, now);

        SneakSample sample = data.getSneakSample();
        // Échelles enregistrées seulement après la garde.
        if (sample != null && sample.seq() >= 0) {
            shadow.onEchelles(sample.sneakScale(), sample.speedScale(), now);
        }

        // The arbiter gets the shift state, the last jump input time, the flat streak and the
        // scale sample, plus knockback and grace inputs.
        NoSlowVerdict verdict = SneakSlowArbiter.onMove(now, speed, tickDelta,
                data.isSneakClientShift(), data.getLastSneakJumpInputMillis(), streak, sample,
                kbMag, kbTs, graceRemainingMillis, data.getSneakDetector(), shadow);

        flushSneakShadow(data, shadow, now);
        if (!verdict.flagged()) return;

        UUID uuid = data.getUuid();
        // The bound is rebuilt as speed minus excess; for example, speed 0.2 and excess 0.05 print
        // bound=0.1500. The scale is the product of both scales, each floored at 1: sneak 0.8 and
        // speed 1.2 give 1.0 × 1.2 = 1.20.
        String info = String.format(Locale.ROOT,
                "vector=sneak speed=%.4f bound=%.4f buffer=%d scale=%.2f",
                speed, speed - verdict.excess(), verdict.buffer(),
                Math.max(1.0, sample.sneakScale()) * Math.max(1.0, sample.speedScale()));
        PacketContext packetCtx = PacketContext.ofMovement(update, data);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null || isExempt(p)) return;
            flag(p, data, info, packetCtx);
        });
    }

    /**
     * Garde du vecteur sneak : compte la position vue, puis s'abstient si la
     * plateforme est inconnue (0) ou autre que 1, ou sans position précédente.
     */
    static SneakAbstention gardeSneak(SneakShadowStats shadow, int tickDelta, int plateforme,
                                      boolean aUneBase, long now) {
        // The position is counted first, then only the first matching reason is recorded: unknown
        // platform, then any platform other than MINING_PLATFORM_MODERN_JAVA, then a missing base.
        shadow.onPositionVue(tickDelta, now);
        if (plateforme == PlayerData.MINING_PLATFORM_UNKNOWN) {
            shadow.onAbstention(SneakAbstention.PLATEFORME_INCONNUE, now);
            return SneakAbstention.PLATEFORME_INCONNUE;
        }
        if (plateforme != PlayerData.MINING_PLATFORM_MODERN_JAVA) {
            shadow.onAbstention(SneakAbstention.PLATEFORME, now);
            return SneakAbstention.PLATEFORME;
        }
        if (!aUneBase) {
            shadow.onAbstention(SneakAbstention.SANS_BASE, now);
            return SneakAbstention.SANS_BASE;
        }
        return SneakAbstention.AUCUNE;
    }

    /**
     * Fenêtre écoulée : résumé puis émission planifiée sur le thread serveur.
     */
    private void flushShadow(PlayerData data, NoSlowShadowStats shadow, long nowMillis) {
        // summaryAndReset starts a new window on the calling thread; only the finished summary,
        // name and UUID are passed to the server-thread task.
        if (!shadow.windowElapsed(nowMillis)) return;
        NoSlowShadowStats.Summary resume = shadow.summaryAndReset(nowMillis);
        UUID uuid = data.getUuid();
        String nom = data.getName();
        plugin.getServer().getScheduler().runTask(plugin,
                () -> emitShadow(nom, uuid, resume, false));
    }

    /**
     * Same flow as flushShadow, applied to the sneak shadow.
     */
    private void flushSneakShadow(PlayerData data, SneakShadowStats shadow, long nowMillis) {
        if (!shadow.windowElapsed(nowMillis)) return;
        SneakShadowStats.Summary resume = shadow.summaryAndReset(nowMillis);
        UUID uuid = data.getUuid();
        String nom = data.getName();
        plugin.getServer().getScheduler().runTask(plugin,
                () -> emitSneakShadow(nom, uuid, resume, false));
    }

    /**
     * Same flow as flushShadow, applied to the block shadow.
     */
    private void flushStuckShadow(PlayerData data, StuckShadowStats shadow, long nowMillis) {
        if (!shadow.windowElapsed(nowMillis)) return;
        StuckShadowStats.Summary resume = shadow.summaryAndReset(nowMillis);
        UUID uuid = data.getUuid();
        String nom = data.getName();
        plugin.getServer().getScheduler().runTask(plugin,
                () -> emitStuckShadow(nom, uuid, resume, false));
    }

    /**
     * Bilan partiel des trois shadows au départ du joueur.
     */
    @Override
    public void flushShadowOnQuit(Player player, PlayerData data) {
        // On quit, the summaries are emitted directly instead of through the scheduler, and marked
        // partial.
        long now = System.currentTimeMillis();
        String nom = player.getName();
        UUID uuid = player.getUniqueId();
        NoSlowShadowStats shadow = data.getNoSlowShadowStats();
        // A shadow is reported if the check is enabled or if the shadow is armed, so an armed
        // shadow is still reported after the check has been disabled.
        if (isEnabled() || shadow.armed()) {
            emitShadow(nom, uuid, shadow.summaryAndReset(now), true);
        }
        SneakShadowStats sneak = data.getSneakShadowStats();
        if (isEnabled() || sneak.armed()) {
            emitSneakShadow(nom, uuid, sneak.summaryAndReset(now), true);
        }
        StuckShadowStats stuck = data.getStuckShadowStats();
        if (isEnabled() || stuck.armed()) {
            emitStuckShadow(nom, uuid, stuck.summaryAndReset(now), true);
        }
    }

    private void emitShadow(String nom, UUID uuid, NoSlowShadowStats.Summary resume, boolean partielle) {
        // Without a telemetry manager, only the debug line below is written.
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // Map.of rejects null keys and values and gives no iteration order, unlike the
            // LinkedHashMap used by the other two emitters.
            telemetry.recordShadowStat(nom, uuid, "NOSLOW-SHADOW",
                    Map.of(
                            "fenetresEvaluees", resume.fenetresEvaluees(),
                            "ticksEvalues", resume.ticksEvalues(),
                            "flags", resume.flags(),
                            "abstentions", resume.abstentions(),
                            "depassementHisto", resume.depassementHisto(),
                            "depassementMax", resume.depassementMax(),
                            "bufferMax", resume.bufferMax(),
                            "fenetreMillis", resume.fenetreMillis(),
                            "partielle", partielle));
        }
        // The debug line is written whether or not telemetry exists.
        plugin.debug("NOSLOW-SHADOW %s partielle=%s %s", nom, partielle, resume.text());
    }

    private void emitSneakShadow(String nom, UUID uuid, SneakShadowStats.Summary resume, boolean partielle) {
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // The nineteen entries exceed the ten pairs that Map.of accepts; the LinkedHashMap
            // also keeps them in insertion order.
            Map<String, Object> valeurs = new LinkedHashMap<>();
            valeurs.put("positionsVues", resume.positionsVues());
            valeurs.put("ticksVus", resume.ticksVus());
            valeurs.put("ticksEvalues", resume.ticksEvalues());
            valeurs.put("flags", resume.flags());
            valeurs.put("abstentions", resume.abstentions());
            valeurs.put("ratioHisto", resume.ratioHisto());
            valeurs.put("ratioMax", resume.ratioMax());
            valeurs.put("depassementMin", resume.depassementMin());
            valeurs.put("depassementMax", resume.depassementMax());
            valeurs.put("bufferMax", resume.bufferMax());
            valeurs.put("streakPlatMax", resume.streakPlatMax());
            valeurs.put("sneakScaleMin", resume.sneakScaleMin());
            valeurs.put("sneakScaleMax", resume.sneakScaleMax());
            valeurs.put("speedScaleMin", resume.speedScaleMin());
            valeurs.put("speedScaleMax", resume.speedScaleMax());
            valeurs.put("attributIllisible", resume.attributIllisible());
            valeurs.put("ecartInvariant", resume.ecartInvariant());
            valeurs.put("fenetreMillis", resume.fenetreMillis());
            valeurs.put("partielle", partielle);
            telemetry.recordShadowStat(nom, uuid, "NOSLOW-SNEAK-SHADOW", valeurs);
        }
        // As in emitShadow, the debug text is independent of telemetry.
        plugin.debug("NOSLOW-SNEAK-SHADOW %s partielle=%s %s", nom, partielle, resume.text());
    }

    private void emitStuckShadow(String nom, UUID uuid, StuckShadowStats.Summary resume, boolean partielle) {
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // Thirteen entries, again more than Map.of accepts, kept in insertion order.
            Map<String, Object> valeurs = new LinkedHashMap<>();
            valeurs.put("positionsVues", resume.positionsVues());
            valeurs.put("ticksVus", resume.ticksVus());
            valeurs.put("ticksEvalues", resume.ticksEvalues());
            valeurs.put("flags", resume.flags());
            valeurs.put("abstentions", resume.abstentions());
            valeurs.put("ratioHisto", resume.ratioHisto());
            valeurs.put("ratioMax", resume.ratioMax());
            valeurs.put("depassementMin", resume.depassementMin());
            valeurs.put("depassementMax", resume.depassementMax());
            valeurs.put("bufferMax", resume.bufferMax());
            valeurs.put("ecartInvariant", resume.ecartInvariant());
            valeurs.put("fenetreMillis", resume.fenetreMillis());
            valeurs.put("partielle", partielle);
            telemetry.recordShadowStat(nom, uuid, "NOSLOW-STUCK-SHADOW", valeurs);
        }
        // As in emitShadow, the debug text is independent of telemetry.
        plugin.debug("NOSLOW-STUCK-SHADOW %s partielle=%s %s", nom, partielle, resume.text());
    }
}
