/*
 * Decides for one move whether the sneak speed check may judge it, and against what bound. It then
 * hands both to the NoSlowDetector and can mirror the outcome into SneakShadowStats.
 * abstentionMotive picks the first applicable reason to skip, bound turns the sample's scales into
 * a speed limit, and onMove chains them. The stats path only reads the results.
 */
package fr.bravelin.engine.noslow;

public final class SneakSlowArbiter {

    public static final double MAX_LEGIT_SNEAK_SPEED = 0.13;

    public static final double BASE_SNEAKING_ATTR = 0.3;

    public static final double MAX_VANILLA_SNEAKING_ATTR = 0.75;

    /**
     * Lower limit for the scaled sneak base: at scale 1 the 0.13 base is lifted to this floor.
     */
    public static final double SNEAK_BOUND_FLOOR = 0.161925;
    public static final double UNCERTAINTY = 0.03;


    public static final int FLAG_THRESHOLD = 8;
    public static final int FLAT_BURN_IN_TICKS = 5;


    public static final long MAX_SAMPLE_AGE_MILLIS = 200L;

    public static final long JUMP_INPUT_GRACE_MILLIS = 1250L;

    private SneakSlowArbiter() {}

    /**
     * Same as the full overload with no stats, so nothing is recorded.
     */
    public static NoSlowVerdict onMove(
            long now,
            double speed,
            int tickDelta,
            boolean clientShift,
            long lastJumpInputMillis,
            int flatSupportedStreak,
            SneakSample sample,
            double kbMag,
            long kbTs,
            long graceRemainingMillis,
            NoSlowDetector detector) {
        return onMove(now, speed, tickDelta, clientShift, lastJumpInputMillis,
                flatSupportedStreak, sample, kbMag, kbTs, graceRemainingMillis, detector, null);
    }

    public static NoSlowVerdict onMove(
            long now,
            double speed,
            int tickDelta,
            boolean clientShift,
            long lastJumpInputMillis,
            int flatSupportedStreak,
            SneakSample sample,
            double kbMag,
            long kbTs,
            long graceRemainingMillis,
            NoSlowDetector detector,
            SneakShadowStats stats) {
        var motif = abstentionMotive(now, tickDelta, clientShift, lastJumpInputMillis,
                flatSupportedStreak, sample, kbMag, kbTs, graceRemainingMillis);
        boolean abstain = motif != SneakAbstention.AUCUNE;
        // Scales below 1 are raised to 1, and a missing sample counts as 1, so the bound never
        // falls under its unscaled value of 0.191925.
        double sneakScale = sample == null ? 1.0 : Math.max(1.0, sample.sneakScale());
        double speedScale = sample == null ? 1.0 : Math.max(1.0, sample.speedScale());
        double bound = bound(sneakScale, speedScale);
        var verdict = detector.onMove(speed, bound, abstain, 1, FLAG_THRESHOLD);
        // Shadow : ne modifie ni bound ni verdict.
        if (stats != null) {
            // Each call records exactly one evaluation or one abstention; these are the counts
            // that ecartInvariant subtracts from positions.
            if (abstain) {
                stats.onAbstention(motif, now);
            } else {
                stats.onEvaluation(speed, bound, now);
            }
            stats.onVerdict(verdict.buffer(), now);
            if (verdict.flagged()) {
                stats.onFlag(now);
            }
        }
        return verdict;
    }


    /**
     * Checks run in a fixed order and the first match is returned, so each skipped move is
     * attributed to one reason only. Reordering them changes which counter grows. AUCUNE means
     * every check passed.
     */
    public static SneakAbstention abstentionMotive(
            long now,
            int tickDelta,
            boolean clientShift,
            long lastJumpInputMillis,
            int flatSupportedStreak,
            SneakSample sample,
            double kbMag,
            long kbTs,
            long graceRemainingMillis) {
        if (sample == null || sample.seq() < 0) {
            return SneakAbstention.SAMPLE_ABSENT;
        }
        // A sample older than 200 ms is rejected; exactly 200 ms still passes.
        if (now - sample.ts() > MAX_SAMPLE_AGE_MILLIS) {
            return SneakAbstention.SAMPLE_PERIME;
        }
        if (!sample.sneaking()) {
            return SneakAbstention.SAMPLE_INACTIF;
        }
        if (!clientShift) {
            return SneakAbstention.FENETRE_CLIENT_FERMEE;
        }
        if (sample.sneakTicks() < FLAT_BURN_IN_TICKS) {
            return SneakAbstention.BURN_IN;
        }
        if (tickDelta != 1) {
            return SneakAbstention.DELTA_TICK_HORS_BORNES;
        }
        if (flatSupportedStreak < FLAT_BURN_IN_TICKS) {
            return SneakAbstention.BURN_IN_PLAT;
        }
        // A move within 1250 ms of the last jump input, inclusive, is skipped.
        if (now - lastJumpInputMillis <= JUMP_INPUT_GRACE_MILLIS) {
            return SneakAbstention.GRACE_SAUT;
        }
        if (sample.ticksSinceExempt() <= NoSlowArbiter.EXEMPT_TAIL_TICKS) {
            return SneakAbstention.TRAINE_EXEMPTION;
        }
        if (sample.crowded()) {
            return SneakAbstention.FOULE;
        }
        if (graceRemainingMillis > 0) {
            return SneakAbstention.GRACE;
        }
        if (NoSlowArbiter.kbAbstains(now, kbMag, kbTs, tickDelta)) {
            return SneakAbstention.KNOCKBACK;
        }
        return SneakAbstention.AUCUNE;
    }

    /**
     * Scales 1 and 1 give max(0.13, 0.161925) + 0.03 = 0.191925. A sneakScale of 2 gives 0.26 +
     * 0.03 = 0.29. A speedScale of 1.2 with sneakScale 1 gives 0.161925 × 1.2 + 0.03 = 0.22431.
     */
    public static double bound(double sneakScale, double speedScale) {
        double sneakBase = Math.max(MAX_LEGIT_SNEAK_SPEED * sneakScale, SNEAK_BOUND_FLOOR);
        return sneakBase * speedScale + UNCERTAINTY;
    }
}
