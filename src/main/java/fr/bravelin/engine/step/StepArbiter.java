/*
 * Decides, tick by tick, whether a grounded player rose higher than the larger of their step
 * height and jump velocity plus a 0.03 tolerance, and counts such rises as incidents within a
 * rolling 60-second window. Exempt players and non-finite limits clear the count and reset the
 * latch. Ambiguous geometry, a non-monotonic category or being airborne at either end skips the
 * tick and leaves the state alone. Each verdict's flag comes from the latch, fed with whether the
 * count has reached two.
 */
package fr.bravelin.engine.step;

import fr.bravelin.engine.ThresholdLatch;

public final class StepArbiter {
    public static final double EPSILON = 0.03;

    public static final int INCIDENT_THRESHOLD = 2;

    public static final long INCIDENT_WINDOW_MILLIS = 60_000L;

    /**
     * Consecutive over-ceiling ticks seen since the last reset, capped at
     * ThresholdLatch.MESURE_MAX.
     */
    private int incidents = 0;
    /**
     * Time of the most recent incident; the window is measured from here, not from the first
     * incident.
     */
    private long lastIncidentMillis = 0L;
    private final ThresholdLatch latch = new ThresholdLatch();

    public StepVerdict onPositionTick(double observedDeltaY,
                                  boolean onGroundAtStart,
                                  boolean onGroundAtEnd,
                                  double stepHeightAtStart,
                                  double jumpVelocityAtStart,
                                  boolean playerExempt,
                                  boolean assetGeometryAmbiguous,
                                  boolean categoryMonotonic,
                                  long nowMillis) {
        if (playerExempt
                || !Double.isFinite(stepHeightAtStart)
                || !Double.isFinite(jumpVelocityAtStart)) {
            forget();
            return new StepVerdict(false, incidents, observedDeltaY, Double.NaN);
        }
        // These skips return without forget(), so incidents already counted survive; the NaN
        // ceiling marks that no bound was computed.
        if (assetGeometryAmbiguous) {
            return new StepVerdict(false, incidents, observedDeltaY, Double.NaN);
        }
        if (!categoryMonotonic) {
            return new StepVerdict(false, incidents, observedDeltaY, Double.NaN);
        }
        if (!onGroundAtStart || !onGroundAtEnd) {
            return new StepVerdict(false, incidents, observedDeltaY, Double.NaN);
        }
        // Example: last incident at 10_000 and now at 70_001 gives a 60_001 gap, so the count is
        // cleared before this tick; a gap of exactly 60_000 keeps it.
        if (incidents > 0 && nowMillis - lastIncidentMillis > INCIDENT_WINDOW_MILLIS) {
            forget();
        }
        // Example: step 0.6 and jump 0.42 give a ceiling of 0.63, so a rise of 0.7 counts as an
        // incident and 0.62 does not.
        double ceiling = Math.max(stepHeightAtStart, jumpVelocityAtStart) + EPSILON;
        if (observedDeltaY <= ceiling) {
            return new StepVerdict(false, incidents, observedDeltaY, ceiling);
        }
        incidents = Math.min(ThresholdLatch.MESURE_MAX, incidents + 1);
        lastIncidentMillis = nowMillis;
        return new StepVerdict(latch.rising(incidents >= INCIDENT_THRESHOLD),
                incidents, observedDeltaY, ceiling);
    }

    public int incidents() {
        return incidents;
    }

    private void forget() {
        incidents = 0;
        latch.reset();
    }
}
