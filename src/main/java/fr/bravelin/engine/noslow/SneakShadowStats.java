/*
 * Accumulates per-window counters for the sneak speed check without changing its outcome. Each
 * move decision is reported through the on* methods, which bump counters, extremes and a ratio
 * histogram, and the first event arms the window. A caller polls windowElapsed and then calls
 * summaryAndReset, which snapshots everything into an immutable Summary and restarts the window at
 * that instant. Only windowStartMillis and the unreadable-attribute counter use volatile or atomic
 * access; the other fields are plain and updated by read-modify-write.
 */
package fr.bravelin.engine.noslow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class SneakShadowStats {
    public static final long WINDOW_MILLIS = 10 * 60_000L;
    public static final int RATIO_BUCKETS_PER_UNIT = 20;
    public static final double RATIO_BUCKET_WIDTH = 1.0 / RATIO_BUCKETS_PER_UNIT;
    /**
     * Buckets 0 to 39 each cover 0.05 of speed over bound, so together they span [0, 2); bucket 40
     * collects every ratio of 2.0 or more, giving 41 slots.
     */
    public static final int RATIO_BUCKETS =
            2 * RATIO_BUCKETS_PER_UNIT + 1;

    private static final SneakAbstention[] MOTIFS = SneakAbstention.values();

    /**
     * Negative means not armed. The first event sets it, and summaryAndReset moves it to the reset
     * time.
     */
    private volatile long windowStartMillis = -1L;

    private int positionsVues;
    private int ticksVus;
    private int ticksEvalues;
    private int flags;
    private final int[] abstentions = new int[MOTIFS.length];
    private final int[] ratioHisto = new int[RATIO_BUCKETS];
    private double ratioMax;
    private double depassementMin;
    private double depassementMax;
    private int bufferMax;
    private int streakPlatMax;

    private int echantillonsVus;
    private double sneakScaleMin;
    private double sneakScaleMax;
    private double speedScaleMin;
    private double speedScaleMax;

    /**
     * Drained with getAndSet, so an increment lands either in this summary or in the next one and
     * is never dropped.
     */
    private final AtomicInteger attributIllisible = new AtomicInteger();

    public void onPositionVue(int tickDelta, long nowMillis) {
        positionsVues++;
        ticksVus += Math.max(0, tickDelta);
        armerEtPublier(nowMillis);
    }

    public void onAttributIllisible() {
        attributIllisible.incrementAndGet();
    }


    public void onStreakPlat(int streak, long nowMillis) {
        if (streak > streakPlatMax) {
            streakPlatMax = streak;
        }
        armerEtPublier(nowMillis);
    }


    /**
     * The first sample since the reset seeds all four extremes, so min and max follow real values
     * rather than the 0.0 left by the reset. With no sample in the window they stay 0.0 in the
     * summary.
     */
    public void onEchelles(double sneakScale, double speedScale, long nowMillis) {
        echantillonsVus++;
        if (echantillonsVus == 1) {
            sneakScaleMin = sneakScale;
            sneakScaleMax = sneakScale;
            speedScaleMin = speedScale;
            speedScaleMax = speedScale;
        } else {
            if (sneakScale < sneakScaleMin) {
                sneakScaleMin = sneakScale;
            }
            if (sneakScale > sneakScaleMax) {
                sneakScaleMax = sneakScale;
            }
            if (speedScale < speedScaleMin) {
                speedScaleMin = speedScale;
            }
            if (speedScale > speedScaleMax) {
                speedScaleMax = speedScale;
            }
        }
        armerEtPublier(nowMillis);
    }

    /**
     * depassement is speed minus bound and is negative while under the bound; the first evaluation
     * seeds both extremes. A zero or negative bound gives ratio 0, which lands in bucket 0.
     * Example: speed 0.2 and bound 0.15 give depassement 0.05 and ratio about 1.33, which goes to
     * bucket 26.
     */
    public void onEvaluation(double vitesse, double borne, long nowMillis) {
        ticksEvalues++;
        double depassement = vitesse - borne;
        if (ticksEvalues == 1 || depassement > depassementMax) {
            depassementMax = depassement;
        }
        if (ticksEvalues == 1 || depassement < depassementMin) {
            depassementMin = depassement;
        }
        double ratio = borne > 0.0 ? vitesse / borne : 0.0;
        if (ratio > ratioMax) {
            ratioMax = ratio;
        }
        ratioHisto[ratioBucket(ratio)]++;
        armerEtPublier(nowMillis);
    }

    public void onAbstention(SneakAbstention motif, long nowMillis) {
        abstentions[motif.ordinal()]++;
        armerEtPublier(nowMillis);
    }

    public void onVerdict(int buffer, long nowMillis) {
        if (buffer > bufferMax) {
            bufferMax = buffer;
        }
        armerEtPublier(nowMillis);
    }

    public void onFlag(long nowMillis) {
        flags++;
        armerEtPublier(nowMillis);
    }

    /**
     * NaN, zero and negative ratios all go to bucket 0 because the negated comparison is true for
     * them. Otherwise the ratio is scaled by 20 and truncated: 1.07 gives 21, and 3.0 gives 60,
     * which is clamped to 40.
     */
    static int ratioBucket(double ratio) {
        if (!(ratio > 0.0)) {
            return 0;
        }
        int index = (int) (ratio * RATIO_BUCKETS_PER_UNIT);
        // Les ratios au-delà du dernier seau y sont regroupés
        return Math.min(index, RATIO_BUCKETS - 1);
    }

    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    public boolean windowElapsed(long nowMillis) {
        return windowStartMillis >= 0L && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    public record Summary(
            int positionsVues,
            int ticksVus,
            int ticksEvalues,
            int flags,
            Map<String, Integer> abstentions,
            List<Integer> ratioHisto,
            double ratioMax,
            Double depassementMin,
            Double depassementMax,
            int bufferMax,
            int streakPlatMax,
            double sneakScaleMin,
            double sneakScaleMax,
            double speedScaleMin,
            double speedScaleMax,
            int attributIllisible,
            int ecartInvariant,
            long fenetreMillis) {

        /**
         * Locale.ROOT keeps '.' as the decimal separator whatever the default locale.
         */
        public String text() {
            return String.format(Locale.ROOT,
                    "positionsVues=%d ticksVus=%d ticksEvalues=%d flags=%d"
                            + " ratioMax=%.3f depassementMin=%s depassementMax=%s bufferMax=%d streakPlatMax=%d"
                            + " sneakScale=[%.2f;%.2f] speedScale=[%.2f;%.2f] attributIllisible=%d"
                            + " ecartInvariant=%d fenetreMillis=%d abstentions=%s ratioHisto=%s",
                    positionsVues, ticksVus, ticksEvalues, flags,
                    ratioMax, marge(depassementMin), marge(depassementMax), bufferMax, streakPlatMax,
                    sneakScaleMin, sneakScaleMax, speedScaleMin, speedScaleMax, attributIllisible,
                    ecartInvariant, fenetreMillis,
                    abstentions, ratioHisto);
        }

        private static String marge(Double valeur) {
            return valeur == null ? "n/a" : String.format(Locale.ROOT, "%.4f", valeur);
        }
    }

    /**
     * The summary is built before anything is cleared, so every value reflects the window that is
     * closing. ecartInvariant is positions minus evaluations minus all abstentions. For example,
     * 10 positions, 6 evaluations and 3 abstentions give 1, and it is 0 when each reported
     * position got exactly one decision.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public Summary summaryAndReset(long nowMillis) {
        long debut = windowStartMillis;
        var motifs = new LinkedHashMap<String, Integer>();
        int abstenues = 0;
        for (var motif : MOTIFS) {
            int compte = abstentions[motif.ordinal()];
            abstenues += compte;
            motifs.put(motif.name(), compte);
        }
        var histo = new ArrayList<Integer>(ratioHisto.length);
        for (int count : ratioHisto) {
            histo.add(count);
        }
        // Zero when never armed; a now earlier than the start is clamped to 0.
        long fenetreMillis = debut < 0L ? 0L : Math.max(0L, nowMillis - debut);
        // With no evaluation, the reset 0.0 extremes would look like real margins, so they are
        // reported as null and printed n/a.
        Double margeMin = ticksEvalues == 0 ? null : depassementMin;
        Double margeMax = ticksEvalues == 0 ? null : depassementMax;
        var summary = new Summary(
                positionsVues, ticksVus, ticksEvalues, flags,
                Collections.unmodifiableMap(motifs), List.copyOf(histo),
                ratioMax, margeMin, margeMax, bufferMax, streakPlatMax,
                sneakScaleMin, sneakScaleMax, speedScaleMin, speedScaleMax,
                attributIllisible.getAndSet(0),
                positionsVues - ticksEvalues - abstenues, fenetreMillis);
        positionsVues = 0;
        ticksVus = 0;
        ticksEvalues = 0;
        flags = 0;
        Arrays.fill(abstentions, 0);
        Arrays.fill(ratioHisto, 0);
        ratioMax = 0.0;
        depassementMin = 0.0;
        depassementMax = 0.0;
        bufferMax = 0;
        streakPlatMax = 0;
        echantillonsVus = 0;
        sneakScaleMin = 0.0;
        sneakScaleMax = 0.0;
        speedScaleMin = 0.0;
        speedScaleMax = 0.0;
        // The next window starts now even if no event follows, so armed stays true from here on.
        windowStartMillis = nowMillis;
        return summary;
    }

    /**
     * Sets the start only on the first event after construction. Later calls keep it, so the
     * window is measured from that first event.
     */
    private void armerEtPublier(long nowMillis) {
        long debut = windowStartMillis;
        windowStartMillis = debut < 0L ? nowMillis : debut;
    }
}
