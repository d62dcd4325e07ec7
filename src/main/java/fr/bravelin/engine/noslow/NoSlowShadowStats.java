/*
 * Accumulates NoSlow outcomes over a reporting window: evaluated windows and ticks, flags, counts
 * per abstention reason, a histogram of speed excess, and the largest excess and buffer seen. Each
 * recording method first opens a window at its own time if none is open. The caller polls
 * windowElapsed, then calls summaryAndReset. That method copies the counters into a Summary with
 * an unmodifiable map and list, and starts the next window at that moment.
 */
package fr.bravelin.engine.noslow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NoSlowShadowStats {

    public static final long WINDOW_MILLIS = 10 * 60 * 1000L;

    public static final int DEPASSEMENT_BUCKETS_PER_UNIT = 100;

    public static final double DEPASSEMENT_BUCKET_WIDTH = 1.0 / DEPASSEMENT_BUCKETS_PER_UNIT;

        public static final double DEPASSEMENT_MIN = -0.25;

    /**
     * Bucket 0 holds excess below -0.25. The following buckets are each 0.01 wide, and the last
     * one also absorbs every larger excess, from about 0.10 upward.
     */
    public static final int DEPASSEMENT_BUCKETS = 37;

    private static final NoSlowAbstention[] MOTIFS = NoSlowAbstention.values();

    /**
     * -1 means no window has been opened yet.
     */
    private long windowStartMillis = -1L;
    private int fenetresEvaluees;
    private int ticksEvalues;
    private int flags;
    private final int[] abstentions = new int[MOTIFS.length];
    private final int[] depassementHisto = new int[DEPASSEMENT_BUCKETS];
    private double depassementMax;
    private int bufferMax;

    public void onEvaluation(final double depassement, final int tickDelta, final long nowMillis) {
        armWindow(nowMillis);
        fenetresEvaluees++;
        // Ticks are counted as at least 1 per window, matching what the detector is given.
        ticksEvalues += Math.max(1, tickDelta);
        // The first evaluation replaces the initial 0.0, so a window with only negative excess
        // still reports its true maximum.
        if (fenetresEvaluees == 1 || depassement > depassementMax) {
            depassementMax = depassement;
        }
        depassementHisto[depassementBucket(depassement)]++;
    }

    public void onAbstention(final NoSlowAbstention motif, final long nowMillis) {
        armWindow(nowMillis);
        abstentions[motif.ordinal()]++;
    }

    public void onVerdict(final int buffer, final long nowMillis) {
        armWindow(nowMillis);
        if (buffer > bufferMax) {
            bufferMax = buffer;
        }
    }

    public void onFlag(final long nowMillis) {
        armWindow(nowMillis);
        flags++;
    }

    static int depassementBucket(final double depassement) {
        if (depassement < DEPASSEMENT_MIN) {
            return 0;
        }
        // For example, an excess of 0.034 gives 1 + (int) 28.4 = 29.
        final int index =
                1 + (int) ((depassement - DEPASSEMENT_MIN) * DEPASSEMENT_BUCKETS_PER_UNIT);
        return Math.min(Math.max(index, 0), DEPASSEMENT_BUCKETS - 1);
    }

    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    /**
     * Stays false until the first recording opens a window.
     */
    public boolean windowElapsed(final long nowMillis) {
        return windowStartMillis >= 0L && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    public record Summary(int fenetresEvaluees,
                          int ticksEvalues,
                          int flags,
                          Map<String, Integer> abstentions,
                          List<Integer> depassementHisto,
                          double depassementMax,
                          int bufferMax,
                          long fenetreMillis) {

        public String text() {
            return String.format(Locale.ROOT,
                    "fenetresEvaluees=%d ticksEvalues=%d flags=%d depassementMax=%.4f bufferMax=%d"
                            + " fenetreMillis=%d abstentions=%s depassementHisto=%s",
                    fenetresEvaluees, ticksEvalues, flags, depassementMax, bufferMax, fenetreMillis,
                    abstentions, depassementHisto);
        }
    }

    public Summary summaryAndReset(final long nowMillis) {
        final Map<String, Integer> motifs = new LinkedHashMap<>();
        for (final NoSlowAbstention motif : MOTIFS) {
            motifs.put(motif.name(), abstentions[motif.ordinal()]);
        }
        final List<Integer> histo = new ArrayList<>(depassementHisto.length);
        for (final int count : depassementHisto) {
            histo.add(count);
        }
        // Reports 0 when no window was ever opened.
        final long fenetreMillis = windowStartMillis < 0L ? 0L : Math.max(0L, nowMillis - windowStartMillis);
        final Summary summary = new Summary(fenetresEvaluees, ticksEvalues, flags,
                Collections.unmodifiableMap(motifs), List.copyOf(histo), depassementMax, bufferMax,
                fenetreMillis);

        // The next window starts now rather than at the next event, so its length includes idle
        // time.
        windowStartMillis = nowMillis;
        fenetresEvaluees = 0;
        ticksEvalues = 0;
        flags = 0;
        Arrays.fill(abstentions, 0);
        Arrays.fill(depassementHisto, 0);
        depassementMax = 0.0;
        bufferMax = 0;
        return summary;
    }

    private void armWindow(final long nowMillis) {
        if (windowStartMillis < 0L) {
            windowStartMillis = nowMillis;
        }
    }
}
