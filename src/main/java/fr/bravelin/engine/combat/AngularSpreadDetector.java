/*
 * Flags hits whose targets lie farther apart in yaw than the player's recorded turning can
 * explain. Each hit's target wedge enters a 64-slot ring, and onHit then judges the hits aged 250
 * to 2000 ms. It needs three distinct targets, takes the widest pairwise wedge distance and
 * compares it with the yaw arc the rotation history covered. Three impossible judgments in a row
 * feed the latch that sets the flag. Hard abstention empties the ring, while soft abstention keeps
 * it.
 */
package fr.bravelin.engine.combat;

import fr.bravelin.engine.ThresholdLatch;

public final class AngularSpreadDetector {

    public static final long WINDOW_MILLIS = 2000L;

    public static final long FRESH_EXCLUSION_MILLIS = 250L;

    public static final double SPREAD_MIN_DEG = 90.0;

    public static final double EXCESS_MIN_DEG = 60.0;

    public static final int MIN_DISTINCT_TARGETS = 3;

    public static final int FLAG_STREAK = 3;

    public static final int CAPACITY = 64;

    /**
     * Parallel arrays form the ring: head is the next slot to write and count is the number of
     * filled slots, so the 65th hit overwrites the oldest.
     */
    private final long[] times = new long[CAPACITY];
    private final int[] targetIds = new int[CAPACITY];
    private final double[] centers = new double[CAPACITY];
    private final double[] halfWidths = new double[CAPACITY];
    private int head;
    private int count;
    private int streak;

    private final ThresholdLatch latch = new ThresholdLatch();

    public AngularSpreadVerdict onHardAbstain() {
        count = 0;
        head = 0;
        streak = 0;
        latch.reset();
        return new AngularSpreadVerdict(false, 0.0, 0.0, 0, 0);
    }

    /**
     * Stored hits survive and are judged again on the next hit; only the run of impossible
     * verdicts restarts.
     */
    public AngularSpreadVerdict onSoftAbstain() {
        streak = 0;
        latch.reset();
        return new AngularSpreadVerdict(false, 0.0, 0.0, 0, 0);
    }

    public AngularSpreadVerdict onHit(long now, int targetId, YawWedge wedge,
            RotationHistory rotations) {
        times[head] = now;
        targetIds[head] = targetId;
        centers[head] = wedge.centerDeg();
        halfWidths[head] = wedge.halfWidthDeg();
        head = (head + 1) % CAPACITY;
        if (count < CAPACITY) {
            count++;
        }

        // The hit just stored is younger than freshLimit, so it is only judged on later hits.
        long windowStart = now - WINDOW_MILLIS;
        long freshLimit = now - FRESH_EXCLUSION_MILLIS;

        int n = 0;
        int[] idx = new int[count];
        long oldestEvaluated = Long.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            // Walks from oldest to newest; adding CAPACITY keeps p non-negative, e.g. head 2 and
            // count 64 start at slot 2 and wrap through 63 to 1.
            int p = (head - count + i + CAPACITY) % CAPACITY;
            if (times[p] >= windowStart && times[p] <= freshLimit) {
                idx[n++] = p;
                if (times[p] < oldestEvaluated) {
                    oldestEvaluated = times[p];
                }
            }
        }

        // A full rotation history that no longer reaches back far enough cannot be judged.
        if (rotations.size() == RotationHistory.CAPACITY
                && rotations.timeAt(0) > oldestEvaluated - 500L) {
            streak = 0;
            latch.reset();
            return new AngularSpreadVerdict(false, 0.0, 0.0, 0, 0);
        }

        int distinct = 0;
        for (int i = 0; i < n; i++) {
            boolean seen = false;
            for (int j = 0; j < i; j++) {
                if (targetIds[idx[j]] == targetIds[idx[i]]) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                distinct++;
            }
        }
        if (distinct < MIN_DISTINCT_TARGETS) {
            streak = 0;
            latch.reset();
            return new AngularSpreadVerdict(false, 0.0, 0.0, distinct, 0);
        }

        double spread = 0.0;
        for (int i = 0; i < n; i++) {
            YawWedge wi = new YawWedge(centers[idx[i]], halfWidths[idx[i]]);
            for (int j = i + 1; j < n; j++) {
                double dist = wi.distanceTo(new YawWedge(centers[idx[j]], halfWidths[idx[j]]));
                if (dist > spread) {
                    spread = dist;
                }
            }
        }

        // The arc starts 500 ms before the oldest judged hit, the same margin the coverage check
        // above uses.
        double viewArc = viewArc(rotations, oldestEvaluated - 500L);

        // Example: a spread of 150 against an arc of 80 leaves an excess of 70, so the streak
        // grows; an arc of 100 leaves 50 and zeroes it.
        boolean impossible = spread >= SPREAD_MIN_DEG
                && (spread - viewArc) >= EXCESS_MIN_DEG;
        streak = impossible ? streak + 1 : 0;

        return new AngularSpreadVerdict(latch.rising(streak >= FLAG_STREAK),
                spread, viewArc, distinct, streak);
    }

    // Yaw range covered since windowStart, including the last sample taken before it.
    private static double viewArc(RotationHistory rotations, long windowStart) {
        int size = rotations.size();
        int firstCandidate = size - 1;
        while (firstCandidate > 0
                && rotations.timeAt(firstCandidate - 1) >= windowStart) {
            firstCandidate--;
        }
        // Relies on rotation times ascending with the index; this extra step includes the sample
        // just before the window, so a turn begun earlier still counts.
        if (firstCandidate > 0 && rotations.timeAt(firstCandidate) >= windowStart) {
            firstCandidate--;
        }
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        // Uses raw yaw extremes, e.g. yaws 10, 40 and -20 give an arc of 60, and the result is
        // capped at 360.
        for (int r = firstCandidate; r < size; r++) {
            double yaw = rotations.yawAt(r);
            if (yaw < min) {
                min = yaw;
            }
            if (yaw > max) {
                max = yaw;
            }
        }
        return Math.min(360.0, max - min);
    }
}
