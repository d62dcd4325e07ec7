/*
 * Detects ticks carrying more than one distinct rotation. The first rotation of a tick is
 * recorded, identical repeats are ignored, and the first differing one counts a single violation
 * for that tick. Violations within 30 s of the previous one build a buffer, and the latch decides
 * the flag once the buffer reaches 2. The details are then saved for pollTickEnd to return after
 * the tick. Abstaining clears the per-tick state, the buffer and the pending report.
 */
package fr.bravelin.engine.combat;

import fr.bravelin.engine.ThresholdLatch;

public final class MultiRotationDetector {

    public static final int FLAG_COUNT = 2;

    public static final long DECAY_MILLIS = 30_000L;

    public static final long RESET_GRACE_MILLIS = 3_000L;

    public static final long SERVER_CORRECTION_GRACE_MILLIS = 3_000L;

    private long currentTick;
    private float lastYaw;
    private float lastPitch;
    private boolean hasRotationThisTick;
    private boolean violatedThisTick;
    private int distinctThisTick;

    private int buffer;
    private long lastViolationMillis;

    private final ThresholdLatch latch = new ThresholdLatch();

    private boolean reportPending;
    private long reportTick;
    private int reportBuffer;
    private int reportDistinctAtFlag;
    private float reportFromYaw;
    private float reportFromPitch;
    private float reportToYaw;
    private float reportToPitch;
    private long reportMillis;

    public MultiRotationVerdict onRotation(long tick, float yaw, float pitch,
                                           long nowMillis, boolean abstain) {
        if (abstain) {
            hasRotationThisTick = false;
            violatedThisTick = false;
            distinctThisTick = 0;
            buffer = 0;
            reportPending = false;
            latch.reset();
            return new MultiRotationVerdict(false, tick, 0, 0);
        }

        // Also true after an abstain cleared hasRotationThisTick, so the next rotation opens a
        // fresh tick.
        if (!hasRotationThisTick || tick != currentTick) {
            currentTick = tick;
            lastYaw = yaw;
            lastPitch = pitch;
            hasRotationThisTick = true;
            violatedThisTick = false;
            distinctThisTick = 1;
            return new MultiRotationVerdict(false, tick, distinctThisTick, buffer);
        }

        if (yaw == lastYaw && pitch == lastPitch) {
            return new MultiRotationVerdict(false, tick, distinctThisTick, buffer);
        }

        float fromYaw = lastYaw;
        float fromPitch = lastPitch;
        lastYaw = yaw;
        lastPitch = pitch;
        distinctThisTick++;

        // Later distinct rotations in the same tick raise the count but not the buffer.
        if (violatedThisTick) {
            return new MultiRotationVerdict(false, tick, distinctThisTick, buffer);
        }
        violatedThisTick = true;
        // Example: violations at 10,000 and 25,000 ms give a buffer of 2; a gap of 40,000 ms
        // restarts it at 1.
        buffer = nowMillis - lastViolationMillis <= DECAY_MILLIS ? buffer + 1 : 1;
        lastViolationMillis = nowMillis;
        boolean flagged = latch.rising(buffer >= FLAG_COUNT);
        if (flagged) {
            reportPending = true;
            reportTick = tick;
            reportBuffer = buffer;
            reportDistinctAtFlag = distinctThisTick;
            reportFromYaw = fromYaw;
            reportFromPitch = fromPitch;
            reportToYaw = yaw;
            reportToPitch = pitch;
            reportMillis = nowMillis;
        }
        return new MultiRotationVerdict(flagged, tick, distinctThisTick, buffer);
    }

    public MultiRotationReport pollTickEnd() {
        if (!reportPending) {
            return null;
        }
        reportPending = false;
        // If the flagged tick is still current, reports the count reached so far, which can exceed
        // the count at the flag.
        int reached = hasRotationThisTick && currentTick == reportTick
                ? distinctThisTick : reportDistinctAtFlag;
        return new MultiRotationReport(reportTick, reached, reportBuffer,
                reportFromYaw, reportFromPitch, reportToYaw, reportToPitch, reportMillis);
    }
}
