/*
 * Gathers per-window statistics on horizontal speed checks and produces no verdicts itself.
 * Callers report evaluations, abstentions, verdict buffers and flags, and the counters grow until
 * summaryAndReset copies them into an immutable Summary and clears them. The window starts at the
 * first reported event, and windowElapsed tells the caller when ten minutes have passed. The reset
 * restarts the window at the snapshot time, so the tracker stays armed. Only the
 * unreadable-attribute count is atomic; every other counter is a plain field.
 */
package fr.bravelin.engine.motion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class HorizontalShadowStats {

    public static final long WINDOW_MILLIS = 10 * 60 * 1000L;

    /**
     * Each bucket of the ratio histogram is 0.025 wide, giving 40 buckets per unit of the
     * observed/bound ratio.
     */
    public static final int RATIO_BUCKETS_PER_UNIT = 40;
    public static final double RATIO_BUCKET_WIDTH = 1.0 / RATIO_BUCKETS_PER_UNIT;

    /**
     * One bucket past the 40 that cover [0, 1) collects every ratio of 1.0 or more, that is,
     * speeds at or above the bound.
     */
    public static final int RATIO_BUCKETS = RATIO_BUCKETS_PER_UNIT + 1;

    public enum Abstention {
        SANS_BASE,
        CADENCE,
        ENV_INCONNU,
        ENV_VOL,
        ENV_VEHICULE,
        ENV_ATTRIBUT_INCONNU,
        ENV_AUTRE,
        GRACE_RESET,
        GRACE_VELOCITE,
        GRACE_JOIN,
        AMORCAGE,
    }

    private static final Abstention[] MOTIFS = Abstention.values();

    /**
     * A negative value means no event has arrived yet; armWindow sets it on the first event.
     */
    private long windowStartMillis = -1L;

    private int evaluations;
    private int evaluationsSolInconnu;
    private int flags;

    private final int[] abstentions = new int[MOTIFS.length];
    private final int[] ratioHisto = new int[RATIO_BUCKETS];
    private double ratioMax;
    private double bufferMax;

    private int ticksAbstenusCadence;

    /**
     * onAttributMouvementIllisible does not arm the window. summaryAndReset swaps this count to
     * zero with getAndSet, so an increment made after the read is counted in the next window.
     */
    private final AtomicInteger attributsMouvementIllisibles = new AtomicInteger();

    private double vitesseMax;

    private double plancherDetectionMax;

    /**
     * Length of the current run of evaluations. onAbstention zeroes it, but onAbstentionCadence
     * leaves it unchanged.
     */
    private int serieEvalueeCourante;

    private int plusLongueSerieEvaluee;

    /**
     * For callers without a detection floor. The NaN floor makes this call skip the floor maximum.
     */
    public void onEvaluation(double observedSpeed, double borne, boolean solInconnu,
                             long nowMillis) {
        onEvaluation(observedSpeed, borne, Double.NaN, solInconnu, nowMillis);
    }

    public void onEvaluation(double observedSpeed, double borne, double plancherDetection,
                             boolean solInconnu, long nowMillis) {
        armWindow(nowMillis);
        evaluations++;
        if (observedSpeed > vitesseMax) {
            vitesseMax = observedSpeed;
        }
        if (!Double.isNaN(plancherDetection) && plancherDetection > plancherDetectionMax) {
            plancherDetectionMax = plancherDetection;
        }
        serieEvalueeCourante++;
        if (serieEvalueeCourante > plusLongueSerieEvaluee) {
            plusLongueSerieEvaluee = serieEvalueeCourante;
        }
        if (solInconnu) {
            evaluationsSolInconnu++;
        }
        // A bound of zero or less gives ratio 0, which lands in bucket 0. For example, speed 0.5
        // against a bound of 0.4 gives 1.25.
        double ratio = borne > 0.0 ? observedSpeed / borne : 0.0;
        if (ratio > ratioMax) {
            ratioMax = ratio;
        }
        ratioHisto[ratioBucket(ratio)]++;
    }

    public void onAttributMouvementIllisible() {
        attributsMouvementIllisibles.incrementAndGet();
    }

    public void onAbstention(Abstention motif, long nowMillis) {
        armWindow(nowMillis);
        abstentions[motif.ordinal()]++;
        serieEvalueeCourante = 0;
    }

    /**
     * Counts one CADENCE abstention and adds all the reported client ticks, treating a negative
     * count as zero.
     */
    public void onAbstentionCadence(int clientTicks, long nowMillis) {
        armWindow(nowMillis);
        abstentions[Abstention.CADENCE.ordinal()]++;
        ticksAbstenusCadence += Math.max(0, clientTicks);
    }

    public void onVerdict(double buffer, long nowMillis) {
        armWindow(nowMillis);
        if (buffer > bufferMax) {
            bufferMax = buffer;
        }
    }

    public void onFlag(long nowMillis) {
        armWindow(nowMillis);
        flags++;
    }

    /**
     * Returns floor(ratio * 40), capped at 40: 0.51 gives 20, 0.999 gives 39, and both 1.0 and 1.3
     * give 40. The negated test sends zero, negative values and NaN to bucket 0.
     */
    static int ratioBucket(double ratio) {
        if (!(ratio > 0.0)) {
            return 0;
        }
        int index = (int) (ratio * RATIO_BUCKETS_PER_UNIT);
        return Math.min(index, RATIO_BUCKETS_PER_UNIT);
    }

    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    public boolean windowElapsed(long nowMillis) {
        return windowStartMillis >= 0L && (nowMillis - windowStartMillis) >= WINDOW_MILLIS;
    }

    public record Summary(int evaluations, int evaluationsSolInconnu, int flags,
                          Map<String, Integer> abstentions, int ticksAbstenusCadence,
                          List<Integer> ratioHisto,
                          double ratioMax, double bufferMax,
                          int attributsMouvementIllisibles, long fenetreMillis,
                          double vitesseMax, double plancherDetection,
                          int plusLongueSerieEvaluee) {

        /**
         * Locale.ROOT keeps a dot as the decimal separator. The map and the list print through
         * their own toString, and only some of the fields are written.
         */
        public String text() {
            return String.format(Locale.ROOT,
                    "evaluations=%d evaluationsSolInconnu=%d flags=%d ratioMax=%.3f bufferMax=%.2f"
                            + " ticksAbstenusCadence=%d attributsMouvementIllisibles=%d"
                            + " fenetreMillis=%d abstentions=%s ratioHisto=%s",
                    evaluations, evaluationsSolInconnu, flags, ratioMax, bufferMax,
                    ticksAbstenusCadence, attributsMouvementIllisibles, fenetreMillis,
                    abstentions, ratioHisto);
        }
    }

    public Summary summaryAndReset(long nowMillis) {
        Map<String, Integer> motifs = new LinkedHashMap<>();
        for (Abstention motif : MOTIFS) {
            motifs.put(motif.name(), abstentions[motif.ordinal()]);
        }
        List<Integer> histo = new ArrayList<>(ratioHisto.length);
        for (int count : ratioHisto) {
            histo.add(count);
        }
        // Zero when the window never armed, and clamped at zero if nowMillis comes before the
        // start.
        long fenetreMillis = windowStartMillis < 0L ? 0L : Math.max(0L, nowMillis - windowStartMillis);
        // The map is wrapped as unmodifiable and the histogram is copied with List.copyOf before
        // the arrays are cleared below, so the reset does not change the returned Summary.
        Summary summary = new Summary(evaluations, evaluationsSolInconnu, flags,
                Collections.unmodifiableMap(motifs), ticksAbstenusCadence, List.copyOf(histo),
                ratioMax, bufferMax,
                attributsMouvementIllisibles.getAndSet(0),
                fenetreMillis, vitesseMax, plancherDetectionMax, plusLongueSerieEvaluee);
        // Restarting at nowMillis instead of -1 keeps the tracker armed, so the next window is
        // timed from this snapshot even if no event follows.
        windowStartMillis = nowMillis;
        evaluations = 0;
        evaluationsSolInconnu = 0;
        flags = 0;
        Arrays.fill(abstentions, 0);
        Arrays.fill(ratioHisto, 0);
        ratioMax = 0.0;
        bufferMax = 0.0;
        vitesseMax = 0.0;
        plancherDetectionMax = 0.0;
        serieEvalueeCourante = 0;
        plusLongueSerieEvaluee = 0;
        ticksAbstenusCadence = 0;
        return summary;
    }

    private void armWindow(long nowMillis) {
        if (windowStartMillis < 0L) {
            windowStartMillis = nowMillis;
        }
    }
}
