/*
 * Checks that movement packets don't arrive faster than one 50 ms tick each. Each packet credits
 * the real elapsed time into a bucket, capped at the burst budget, and debits one tick. Falling
 * below minus the tolerance opens an overdraft. The first packet of an overdraft is let through,
 * and a later one with a newer timestamp flags once per overdraft, unless the packet rate since
 * the first packet ever stays at or under 20.5 ticks per second over at least 5 s. requestReset
 * uses an atomic flag and takes effect at the next packet.
 */
package fr.bravelin.engine.timer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TimerBalance {

    private static final long TICK_MILLIS = 50L;

    /**
     * Milliticks per second, so 20_500 means 20.5 ticks per second.
     */
    public static final long CADENCE_CUMULEE_MAX_MILLITICK_PAR_S = 20_500L;
    public static final long FENETRE_CADENCE_MIN_MS = 5_000L;

    public static final long DEFAULT_TOLERANCE_MS = 120L;

    public static final long DEFAULT_BURST_BUDGET_MS = 3_000L;

    private final long toleranceMillis;

    private final long burstBudgetMillis;

    private long bucketMillis;

    private long lastNowMillis;

    private boolean initialized;

    private boolean inOverdraft;

    private boolean overdraftFlagged;

    private long overdraftStartNowMillis;

    private long ticksVus;

    private long premierNowMillis;

    private boolean cadenceAmorcee;

    private final AtomicBoolean resetRequested = new AtomicBoolean(false);

    public TimerBalance(long toleranceMillis, long burstBudgetMillis) {
        this.toleranceMillis = toleranceMillis;
        this.burstBudgetMillis = burstBudgetMillis;
    }

    public void requestReset() {
        resetRequested.set(true);
    }

    /**
     * Cross-multiplies to stay in integers: a 6000 ms window allows 6000 × 20500 / 1e6 = 123
     * ticks, and 124 fails.
     */
    public static boolean cadenceCumuleeVanilla(long ticksVus, long fenetreMillis) {
        if (fenetreMillis < FENETRE_CADENCE_MIN_MS) {
            return false;
        }
        return ticksVus * 1_000_000L <= fenetreMillis * CADENCE_CUMULEE_MAX_MILLITICK_PAR_S;
    }

    public TimerVerdict onMovementPacket(long nowMillis) {
        if (resetRequested.getAndSet(false)) {
            initialized = false;
        }
        // A clock going backwards restarts the bucket instead of producing a negative elapsed
        // time.
        if (initialized && nowMillis < lastNowMillis) {
            initialized = false;
        }
        // cadenceAmorcee is never cleared, so premierNowMillis and ticksVus keep counting across
        // resets.
        if (!cadenceAmorcee) {
            premierNowMillis = nowMillis;
            cadenceAmorcee = true;
        }
        ticksVus++;
        if (!initialized) {
            lastNowMillis = nowMillis;
            bucketMillis = 0L;
            inOverdraft = false;
            overdraftFlagged = false;
            initialized = true;
            return TimerVerdict.OK;
        }
        long realElapsed = Math.max(0L, nowMillis - lastNowMillis);
        lastNowMillis = nowMillis;

        // Idle time can bank at most burstBudgetMillis; the default 3000 ms covers 60 ticks sent
        // early.
        bucketMillis = Math.min(bucketMillis + realElapsed, burstBudgetMillis);

        bucketMillis -= TICK_MILLIS;

        if (bucketMillis < -toleranceMillis) {
            // Ratio of ticks consumed beyond the floor: with tolerance 120 and bucket -170, 1 +
            // 50/50 = 2.0. The bucket is then clamped, so debt never grows past the tolerance.
            double overshoot = 1.0 + ((-toleranceMillis) - bucketMillis) / (double) TICK_MILLIS;
            bucketMillis = -toleranceMillis;
            if (!inOverdraft) {
                inOverdraft = true;
                overdraftFlagged = false;
                overdraftStartNowMillis = nowMillis;
                return TimerVerdict.OK;
            }
            // Needs a timestamp later than the overdraft start, and overdraftFlagged limits each
            // overdraft to one flag.
            if (nowMillis > overdraftStartNowMillis
                    && !overdraftFlagged
                    && !cadenceCumuleeVanilla(ticksVus, nowMillis - premierNowMillis)) {
                overdraftFlagged = true;
                return new TimerVerdict(true, overshoot);
            }
            return TimerVerdict.OK;
        }
        // Any packet that keeps the bucket at or above minus the tolerance ends the overdraft.
        inOverdraft = false;
        overdraftFlagged = false;
        return TimerVerdict.OK;
    }
}
