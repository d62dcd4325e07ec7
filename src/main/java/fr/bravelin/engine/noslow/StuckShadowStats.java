/*
 * Collects per-window counters for the stuck check: on* calls count positions, evaluations,
 * abstentions by reason, flags, extremes and a ratio histogram, and the first event arms a
 * ten-minute window. summaryAndReset snapshots everything into an immutable Summary and restarts
 * the window at that instant. Only windowStartMillis is volatile; the counters are plain fields.
 */
package fr.bravelin.engine.noslow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StuckShadowStats {

    public static final long WINDOW_MILLIS = 10 * 60_000L;

    public static final int RATIO_BUCKETS_PER_UNIT = 20;
    public static final double RATIO_BUCKET_WIDTH = 1.0 / RATIO_BUCKETS_PER_UNIT;

    /**
     * 41 buckets of 0.05: ratios from 0 up to 2 spread over buckets 0 to 39, and anything at 2.0
     * or above lands in 40.
     */
    public static final int RATIO_BUCKETS = 2 * RATIO_BUCKETS_PER_UNIT + 1;

    private static final StuckAbstention[] MOTIFS = StuckAbstention.values();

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

    /**
     * A negative clientTicks adds nothing to ticksVus.
     */
    public void onPositionVue(int clientTicks, long nowMillis) {
        positionsVues++;
        ticksVus += Math.max(0, clientTicks);
        armerEtPublier(nowMillis);
    }

    /**
     * Speed minus bound gives the margin, and the first evaluation seeds both extremes. Example:
     * speed 0.09 and bound 0.125 give margin -0.035 and ratio 0.72, which goes to bucket 14.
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

    public void onAbstention(StuckAbstention motif, long nowMillis) {
        abstentions[motif.ordinal()]++;
        armerEtPublier(nowMillis);
    }

    /**
     * bufferMax holds the largest streak reported here.
     */
    public void onVerdict(int streak, long nowMillis) {
        if (streak > bufferMax) {
            bufferMax = streak;
        }
        armerEtPublier(nowMillis);
    }

    public void onFlag(long nowMillis) {
        flags++;
        armerEtPublier(nowMillis);
    }

    /**
     * Non-positive or NaN ratios go to bucket 0; otherwise the ratio is scaled by 20 and
     * truncated, so 0.93 gives 18 and 5.0 is clamped to 40.
     */
    static int ratioBucket(double ratio) {
        if (!(ratio > 0.0)) {
            return 0;
        }
        int index = (int) (ratio * RATIO_BUCKETS_PER_UNIT);
        return Math.min(index, RATIO_BUCKETS - 1);
    }

    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    /**
     * Never true before the first event, and inclusive at exactly ten minutes.
     */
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
            int ecartInvariant,
            long fenetreMillis) {

        public String text() {
            return String.format(Locale.ROOT,
                    "positionsVues=%d ticksVus=%d ticksEvalues=%d flags=%d"
                            + " ratioMax=%.3f depassementMin=%s depassementMax=%s bufferMax=%d"
                            + " ecartInvariant=%d fenetreMillis=%d abstentions=%s ratioHisto=%s",
                    positionsVues, ticksVus, ticksEvalues, flags,
                    ratioMax, marge(depassementMin), marge(depassementMax), bufferMax,
                    ecartInvariant, fenetreMillis,
                    abstentions, ratioHisto);
        }

        private static String marge(Double valeur) {
            return valeur == null ? "n/a" : String.format(Locale.ROOT, "%.4f", valeur);
        }
    }

    /**
     * ecartInvariant is positions minus evaluations minus abstentions of every reason: 8
     * positions, 5 evaluations and 2 abstentions give 1.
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
        long fenetreMillis = debut < 0L ? 0L : Math.max(0L, nowMillis - debut);
        // A window with no evaluation reports null margins, shown as n/a, instead of the reset
        // 0.0.
        Double margeMin = ticksEvalues == 0 ? null : depassementMin;
        Double margeMax = ticksEvalues == 0 ? null : depassementMax;
        var summary = new Summary(
                positionsVues, ticksVus, ticksEvalues, flags,
                Collections.unmodifiableMap(motifs), List.copyOf(histo),
                ratioMax, margeMin, margeMax, bufferMax,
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
        // Restarting at now keeps the stats armed even if no event arrives before the next
        // summary.
        windowStartMillis = nowMillis;
        return summary;
    }

    /**
     * Only the first event after construction sets the start; later events leave it unchanged.
     */
    private void armerEtPublier(long nowMillis) {
        long debut = windowStartMillis;
        windowStartMillis = debut < 0L ? nowMillis : debut;
    }
}
