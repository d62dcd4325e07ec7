/*
 * Keeps a grace deadline in milliseconds, counting 50 ms per tick; extend only ever moves the
 * deadline later.
 */
package fr.bravelin.engine.violation;

public final class VelocityGrace {

    public static final long TICK_MILLIS = 50L;

    private VelocityGrace() {}

    public static long extend(long currentUntilMillis, long nowMillis, int ticks) {
        if (ticks <= 0) {
            return currentUntilMillis;
        }
        // Example: now 1000 with 3 ticks gives 1150, and an existing deadline of 1200 is kept.
        long candidate = nowMillis + ticks * TICK_MILLIS;
        return Math.max(currentUntilMillis, candidate);
    }

    public static boolean active(long untilMillis, long nowMillis) {
        return nowMillis < untilMillis;
    }
}
