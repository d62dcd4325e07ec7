/*
 * Keeps one player's excess-speed buffer across onMove calls. Abstaining, or a move within the
 * limit, clears it. Each fast move adds its tick delta, capped at ThresholdLatch.MESURE_MAX.
 */
package fr.bravelin.engine.noslow;

import fr.bravelin.engine.ThresholdLatch;

public final class NoSlowDetector {
    private int buffer;
    private final ThresholdLatch latch = new ThresholdLatch();

    public NoSlowVerdict onMove(final double avgSpeed, final double limit, final boolean abstain,
                                final int tickDelta, final int flagThreshold) {
        final int threshold = Math.max(1, flagThreshold);
        if (abstain) {
            buffer = 0;
            return new NoSlowVerdict(latch.rising(false), buffer, 0.0);
        }

        if (avgSpeed > limit) {
            // With a threshold of 8, four fast windows of 2 ticks each reach 8.
            buffer = Math.min(ThresholdLatch.MESURE_MAX, buffer + Math.max(1, tickDelta));
            return new NoSlowVerdict(latch.rising(buffer >= threshold), buffer,
                    avgSpeed - limit);
        }

        buffer = 0;
        return new NoSlowVerdict(latch.rising(false), buffer, 0.0);
    }
}
