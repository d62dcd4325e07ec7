/*
 * Checks each tick's vertical delta against a window built from one- and two-tick gravity-and-drag
 * predictions from the previous delta, widened for jumps and steps. Violations build up in a
 * buffer passed to a ThresholdLatch. Exempt, reset, first and grace ticks only reseed, and a
 * non-finite jump or step value is handled as exempt.
 */
package fr.bravelin.engine.motion;

import fr.bravelin.engine.ThresholdLatch;

public final class VerticalMotionPredictor {

    public static final int EXEMPT_GRACE_TICKS = 3;

    private static final double GRAVITY = 0.08;

    private static final double DRAG = 0.98;

    private static final double BUFFER_DECAY = 0.25;

    private static final double REARM_HYSTERESIS = 1.0;

    /**
     * Equals next(0), one tick of falling from rest; the lower bound never rises above it.
     */
    private static final double COLLISION_FLOOR = -0.0784;

    private double referenceVY;
    private boolean seeded;
    private double buffer;
    private final ThresholdLatch latch = new ThresholdLatch();

    private int graceTicks;

    private static double next(double vy) {
        return (vy - GRAVITY) * DRAG;
    }

    public MotionVerdict onTick(double observedDeltaY, boolean onGroundEnd, boolean onGroundStart,
                                double jumpVelocity, double stepHeight, double uncertainty,
                                boolean exempt, boolean reset, int flagThreshold) {
        int threshold = Math.max(1, flagThreshold);
        boolean unusable = !Double.isFinite(jumpVelocity) || !Double.isFinite(stepHeight);
        if (exempt || unusable) {
            seed(observedDeltaY);
            buffer = 0.0;
            graceTicks = EXEMPT_GRACE_TICKS;
            latch.reset();
            return new MotionVerdict(false, buffer, 0.0);
        }
        if (reset) {
            seed(observedDeltaY);
            buffer = 0.0;
            graceTicks = 1;
            latch.reset();
            return new MotionVerdict(false, buffer, 0.0);
        }
        if (!seeded) {
            seed(observedDeltaY);
            latch.reset();
            return new MotionVerdict(false, buffer, 0.0);
        }
        if (graceTicks > 0) {
            graceTicks--;
            seed(observedDeltaY);
            latch.reset();
            return new MotionVerdict(false, buffer, 0.0);
        }
        double base = next(referenceVY);
        double twoTicks = next(base);
        // From reference 0 the predictions are -0.0784 and -0.155232, so min is -0.155232 and max
        // is -0.0784. From a 0.42 jump they are 0.3332 and 0.248136, so min stays at the floor and
        // max is 0.3332.
        double min = Math.min(Math.min(twoTicks, base), COLLISION_FLOOR);
        double max = Math.max(twoTicks, base);
        // Starting on the ground allows a jump or a step up, and ending on the ground allows a
        // step up.
        if (onGroundStart) {
            max = Math.max(max, Math.max(jumpVelocity, stepHeight));
        }
        if (onGroundEnd) {
            max = Math.max(max, stepHeight);
        }
        double lo = min - uncertainty;
        double hi = max + uncertainty;
        seed(observedDeltaY);
        if (observedDeltaY > hi || observedDeltaY < lo) {
            buffer = Math.min(threshold, buffer + 1.0);
            // The excess is the distance past whichever bound was crossed. The buffer rises by 1,
            // capped at the threshold, and decays by 0.25 on each clean tick.
            double excess = observedDeltaY > hi ? observedDeltaY - hi : lo - observedDeltaY;
            return new MotionVerdict(latch.rising(buffer >= threshold), buffer, excess);
        }
        buffer = Math.max(0.0, buffer - BUFFER_DECAY);
        if (buffer < threshold - REARM_HYSTERESIS) {
            latch.reset();
        }
        return new MotionVerdict(false, buffer, 0.0);
    }

    private void seed(double observedDeltaY) {
        referenceVY = observedDeltaY;
        seeded = true;
    }
}
