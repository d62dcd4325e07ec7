/*
 * Counts scaffold-check events over a ten-minute window for periodic reporting. Each event method
 * starts the window on its first call and then increments one counter. onFlag sorts flags by
 * verdict motif and files RATE flags into a histogram keyed by distinct position count. Callers
 * poll windowElapsed, then call summaryAndReset. That method copies every counter into an
 * immutable Summary and restarts the window at the given time.
 */
package fr.bravelin.engine.scaffold;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class ScaffoldShadowStats {

    /**
     * 600,000 ms is ten minutes.
     */
    public static final long WINDOW_MILLIS = 600_000L;

    /**
     * The histogram covers distinct counts 2 through 8 inclusive, so it has seven buckets.
     */
    public static final int HISTO_MIN_DISTINCT = 2;
    public static final int HISTO_MAX_DISTINCT = 8;

    /**
     * A value of -1 means no event has been seen yet. The first event of any kind sets the window
     * start.
     */
    private long windowStartMillis = -1L;

    private int posesEvaluees;
    private int posesS3Evaluees;
    private int posesS3AbstenuesMutation;
    private int violationsCursor;
    private int violationsFace;
    /**
     * Bucket index is distinctPositions minus HISTO_MIN_DISTINCT, so the array length is 8 - 2 + 1
     * = 7.
     */
    private final int[] rateParDistinct =
            new int[HISTO_MAX_DISTINCT - HISTO_MIN_DISTINCT + 1];
    private int airAgainst;
    private int poseSansPacket;
    private int poseIdentiteMismatch;

    public void onPoseEvaluee(long nowMillis) {
        armWindow(nowMillis);
        posesEvaluees++;
    }

    public void onPoseSansPacket(long nowMillis) {
        armWindow(nowMillis);
        poseSansPacket++;
    }

    public void onPoseIdentiteMismatch(long nowMillis) {
        armWindow(nowMillis);
        poseIdentiteMismatch++;
    }

    public void onPoseS3Evaluee(long nowMillis) {
        armWindow(nowMillis);
        posesS3Evaluees++;
    }

    public void onPoseS3AbstenueMutation(long nowMillis) {
        armWindow(nowMillis);
        posesS3AbstenuesMutation++;
    }

    public void onAirAgainst(long nowMillis) {
        armWindow(nowMillis);
        airAgainst++;
    }

    public void onFlag(ScaffoldVerdict.Motif motif, int distinctPositions, long nowMillis) {
        armWindow(nowMillis);
        switch (motif) {
            case RATE -> {
                // Out-of-range counts fold into the end buckets rather than overflowing the array.
                // For example, 1 clamps to 2 and lands in slot 0, and 12 clamps to 8 and lands in
                // slot 6.
                int clamped = Math.clamp(
                        distinctPositions, HISTO_MIN_DISTINCT, HISTO_MAX_DISTINCT);
                rateParDistinct[clamped - HISTO_MIN_DISTINCT]++;
            }
            case CURSOR_RANGE -> violationsCursor++;
            case FACE_PLANE -> violationsFace++;
            // NONE updates no counter, but it has already started the window above.
            default -> {
            }
        }
    }

    public boolean isArmed() {
        return windowStartMillis >= 0L;
    }

    public long elapsedMillis(long nowMillis) {
        // The max with zero keeps the result non-negative if nowMillis is earlier than the window
        // start.
        return windowStartMillis < 0L ? 0L : Math.max(0L, nowMillis - windowStartMillis);
    }

    public boolean windowElapsed(long nowMillis) {
        // This stays false until an event arms the window, so an instance that has seen no events
        // never asks for a report.
        return windowStartMillis >= 0L && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    public record Summary(
            int posesEvaluees,
            int posesS3Evaluees,
            int posesS3AbstenuesMutation,
            int violationsCursor,
            int violationsFace,
            List<Integer> rateParDistinct,
            int maxDistinctParTick,
            int airAgainst,
            int poseSansPacket,
            int poseIdentiteMismatch) {

        public String text() {
            return String.format(Locale.ROOT,
                    "posesEvaluees=%d posesS3Evaluees=%d posesS3AbstenuesMutation=%d"
                            + " violationsCursor=%d violationsFace=%d rateParDistinct=%s"
                            + " maxDistinctParTick=%d airAgainst=%d"
                            + " poseSansPacket=%d poseIdentiteMismatch=%d",
                    posesEvaluees, posesS3Evaluees, posesS3AbstenuesMutation,
                    violationsCursor, violationsFace, rateParDistinct, maxDistinctParTick,
                    airAgainst, poseSansPacket, poseIdentiteMismatch);
        }
    }

    /**
     * maxDistinctPerTick comes from the caller and is only passed through into the Summary. Once
     * this runs, the window stays armed from nowMillis, even if no further events arrive.
     */
    public Summary summaryAndReset(long nowMillis, int maxDistinctPerTick) {
        // The histogram is copied before the array is zeroed, so the returned Summary keeps this
        // window's counts.
        List<Integer> histo = new ArrayList<>(rateParDistinct.length);
        for (int count : rateParDistinct) {
            histo.add(count);
        }
        Summary summary = new Summary(posesEvaluees, posesS3Evaluees, posesS3AbstenuesMutation,
                violationsCursor, violationsFace, List.copyOf(histo),
                maxDistinctPerTick, airAgainst, poseSansPacket, poseIdentiteMismatch);
        windowStartMillis = nowMillis;
        posesEvaluees = 0;
        posesS3Evaluees = 0;
        posesS3AbstenuesMutation = 0;
        poseSansPacket = 0;
        poseIdentiteMismatch = 0;
        violationsCursor = 0;
        violationsFace = 0;
        Arrays.fill(rateParDistinct, 0);
        airAgainst = 0;
        return summary;
    }

    private void armWindow(long nowMillis) {
        if (windowStartMillis < 0L) {
            windowStartMillis = nowMillis;
        }
    }
}
