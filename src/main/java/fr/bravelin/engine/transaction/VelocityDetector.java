/*
 * Counts consecutive windows whose observed displacement falls below expectedH - inputMax -
 * epsilon. The latch reports a rising edge when the count reaches the threshold, and a window at
 * or above the bound clears both. Negligible expectations and non-positive bounds leave the count
 * unchanged.
 */
package fr.bravelin.engine.transaction;

import fr.bravelin.engine.ThresholdLatch;

public final class VelocityDetector {

    private static final double NEGLIGIBLE_EXPECTED = 0.005;

    private int buffer;

    private final ThresholdLatch latch = new ThresholdLatch();

    public VelocityDetector() {
    }

    public VelocityVerdict onFirstTickDisplacement(double expectedH, double observedFirstTickH,
                                                   double inputMax, double epsilon, int flagThreshold) {
        int threshold = Math.max(1, flagThreshold);
        if (expectedH < NEGLIGIBLE_EXPECTED) {
            return new VelocityVerdict(false, buffer, 1.0);
        }
        // With expected 0.8 the bound is 0.8 - 0.45 - 0.05 = 0.3, so an observed 0.2 adds one;
        // expected 0.5 gives a bound of 0 and is skipped.
        double lowerBound = expectedH - inputMax - epsilon;
        double fraction = observedFirstTickH / expectedH;
        if (lowerBound <= 0.0) {
            return new VelocityVerdict(false, buffer, fraction);
        }
        if (observedFirstTickH < lowerBound) {
            buffer = Math.min(ThresholdLatch.MESURE_MAX, buffer + 1);
            return new VelocityVerdict(latch.rising(buffer >= threshold), buffer, fraction);
        }
        buffer = 0;
        latch.reset();
        return new VelocityVerdict(false, buffer, fraction);
    }
}
