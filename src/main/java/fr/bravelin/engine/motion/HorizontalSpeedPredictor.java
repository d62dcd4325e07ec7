/*
 * Checks each tick's horizontal speed against a bound predicted from the previous tick's speed,
 * with optional ground and absolute caps. Violations build up in a buffer whose threshold crossing
 * is passed to a ThresholdLatch. Exempt, reset, first and grace ticks only reseed the reference
 * and return an unevaluated verdict.
 */
package fr.bravelin.engine.motion;

import fr.bravelin.engine.ThresholdLatch;

public final class HorizontalSpeedPredictor {

    public static final int EXEMPT_GRACE_TICKS = 3;

    private static final double BUFFER_DECAY = 0.25;

    private static final double REARM_HYSTERESIS = 1.0;

    private double referenceSpeed;
    private boolean seeded;
    private double buffer;
    private final ThresholdLatch latch = new ThresholdLatch();

    private int graceTicks;

    private int ticksAuSol;

    /**
     * Number of consecutive on-ground ticks, the current one included, needed before solMax
     * applies. The counter updates even on exempt and grace ticks.
     */
    private static final int SOL_CONTINU_TICKS = 6;

    public SpeedVerdict onTick(double observedSpeed, double frictionMax, double accelMax,
                               double boost, double uncertainty, boolean exempt, boolean reset,
                               int flagThreshold,
                               double absoluteMax, double solMax, boolean auSol) {
        ticksAuSol = auSol ? ticksAuSol + 1 : 0;
        // A threshold of zero or less becomes 1, so a single violation fills the buffer.
        int threshold = Math.max(1, flagThreshold);
        if (exempt) {
            seed(observedSpeed);
            buffer = 0.0;
            graceTicks = EXEMPT_GRACE_TICKS;
            latch.reset();
            return new SpeedVerdict(false, buffer, 0.0, false, 0.0);
        }
        if (reset) {
            seed(observedSpeed);
            buffer = 0.0;
            graceTicks = 1;
            latch.reset();
            return new SpeedVerdict(false, buffer, 0.0, false, 0.0);
        }
        if (!seeded) {
            seed(observedSpeed);
            latch.reset();
            return new SpeedVerdict(false, buffer, 0.0, false, 0.0);
        }
        if (graceTicks > 0) {
            graceTicks--;
            seed(observedSpeed);
            latch.reset();
            return new SpeedVerdict(false, buffer, 0.0, false, 0.0);
        }
        // For example, reference 0.3, friction 0.91, accel 0.1, no boost and uncertainty 0.01 give
        // hi 0.383. An observed speed of 0.45 then exceeds it by 0.067.
        double hi = referenceSpeed * frictionMax + accelMax + boost + uncertainty;
        // The caps are checked in order: ground, then absolute, then predicted. The first cap
        // exceeded sets the excess and borne. A cap of zero or less is skipped.
        if (solMax > 0.0 && ticksAuSol >= SOL_CONTINU_TICKS && observedSpeed > solMax) {
            seed(observedSpeed);
            buffer = Math.min(threshold, buffer + 1.0);
            return new SpeedVerdict(latch.rising(buffer >= threshold), buffer,
                    observedSpeed - solMax, true, solMax);
        }
        if (absoluteMax > 0.0 && observedSpeed > absoluteMax) {
            seed(observedSpeed);
            buffer = Math.min(threshold, buffer + 1.0);
            return new SpeedVerdict(latch.rising(buffer >= threshold), buffer,
                    observedSpeed - absoluteMax, true, absoluteMax);
        }
        seed(observedSpeed);
        if (observedSpeed > hi) {
            buffer = Math.min(threshold, buffer + 1.0);
            return new SpeedVerdict(latch.rising(buffer >= threshold), buffer,
                    observedSpeed - hi, true, hi);
        }
        // Each violation adds 1, up to the threshold, and each clean tick removes 0.25. With
        // threshold 3, a full buffer needs five clean ticks before it drops below 2 and the latch
        // is reset.
        buffer = Math.max(0.0, buffer - BUFFER_DECAY);
        if (buffer < threshold - REARM_HYSTERESIS) {
            latch.reset();
        }
        return new SpeedVerdict(false, buffer, 0.0, true, hi);
    }

    private void seed(double observedSpeed) {
        referenceSpeed = observedSpeed;
        seeded = true;
    }

}
