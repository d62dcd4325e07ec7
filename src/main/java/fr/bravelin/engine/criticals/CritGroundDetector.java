package fr.bravelin.engine.criticals;

import fr.bravelin.engine.ThresholdLatch;

/**
 * Anneau CritGround : un crit n'est retenu comme violation que si sa série de flush atteint
 * {@link CritGroundEvaluator#FLUSH_THRESHOLD}. Le buffer monte à chaque violation et repart à 1 après
 * {@code DECAY_MILLIS} sans infraction ; le signal est levé au passage de {@code FLAG_COUNT}. La grâce
 * remet le buffer et le latch à zéro.
 */
public final class CritGroundDetector {

    /** Nombre de violations rapprochées à partir duquel on signale. */
    public static final int FLAG_COUNT = 2;
    public static final long DECAY_MILLIS = 30_000;

    private int buffer;
    private long lastViolationMillis;
    private final ThresholdLatch latch = new ThresholdLatch();

    public CritGroundVerdict onCriticalHit(int flushStreak, boolean graceActive, long nowMillis) {
        // Grace clears the buffer and latch but leaves lastViolationMillis as it is, so the next
        // violation within 30 s counts 1 → 2.
        if (graceActive) {
            buffer = 0;
            latch.reset();
            return new CritGroundVerdict(false, flushStreak, 0);
        }
        // A crit below the threshold changes neither the buffer nor the decay clock.
        if (flushStreak < CritGroundEvaluator.FLUSH_THRESHOLD) {
            return new CritGroundVerdict(false, flushStreak, buffer);
        }
        // Decay is inclusive. A violation exactly 30 000 ms after the previous one still
        // increments the buffer, and one later than that restarts it at 1.
        buffer = (nowMillis - lastViolationMillis <= DECAY_MILLIS) ? buffer + 1 : 1;
        lastViolationMillis = nowMillis;
        return new CritGroundVerdict(latch.rising(buffer >= FLAG_COUNT), flushStreak, buffer);
    }
}
