/*
 * Gathers per-window statistics on vertical checks: evaluations with their delta and excess,
 * abstentions by reason, and verdict buffers and flags. The window arms on the first event, and
 * windowElapsed reports when ten minutes have passed. summaryAndReset takes a snapshot that
 * includes time coverage, clears the counters and restarts the window at the snapshot time.
 */
package fr.bravelin.engine.motion;

import java.util.Arrays;

public final class VerticalShadowStats {

    public static final long WINDOW_MILLIS = 600_000L;

    public static final double ARTEFACT_CONNU = 0.003;

    /**
     * Upper bounds of the excess classes. An absolute excess goes to the first class whose bound
     * it does not exceed, and the final Double.MAX_VALUE class collects the rest.
     */
    static final double[] BORNES_EXCES = {
            0.0, 0.001, 0.003, 0.01, 0.02, 0.03, 0.05, 0.10, 0.50, Double.MAX_VALUE
    };

    public enum Abstention {
        SANS_BASE,
        CADENCE,
        MONDE_INCERTAIN,
        ENCASTRE,
        ENVIRONNEMENT,
        GRACE,
        HORS_COUVERTURE
    }

    private final int[] histogrammeExces = new int[BORNES_EXCES.length];
    private final int[] abstentions = new int[Abstention.values().length];
    private int evaluations;
    private int flags;
    private int ticksAbstenusCadence;
    private int serieEvalueeCourante;
    private int plusLongueSerieEvaluee;
    private double bufferMax;
    /**
     * NaN until the first evaluation, and still NaN in the summary of a window that had none.
     */
    private double deltaYMin = Double.NaN;
    private double deltaYMax = Double.NaN;
    private double excesMax;
    /**
     * Long.MIN_VALUE marks a window that has not been armed.
     */
    private long fenetreDebutMillis = Long.MIN_VALUE;

    public void onEvaluation(double deltaY, double exces, long nowMillis) {
        armer(nowMillis);
        evaluations++;
        // Counts consecutive evaluations. Any abstention, cadence included, zeroes the run.
        serieEvalueeCourante++;
        if (serieEvalueeCourante > plusLongueSerieEvaluee) {
            plusLongueSerieEvaluee = serieEvalueeCourante;
        }
        if (Double.isNaN(deltaYMin) || deltaY < deltaYMin) {
            deltaYMin = deltaY;
        }
        if (Double.isNaN(deltaYMax) || deltaY > deltaYMax) {
            deltaYMax = deltaY;
        }
        double abs = Math.abs(exces);
        if (abs > excesMax) {
            excesMax = abs;
        }
        histogrammeExces[classeDe(abs)]++;
    }

    public void onAbstention(Abstention motif, long nowMillis) {
        armer(nowMillis);
        abstentions[motif.ordinal()]++;
        serieEvalueeCourante = 0;
    }

    /**
     * The abstention itself counts as one tick, so only the extra ticks are added: 4 client ticks
     * add 3.
     */
    public void onAbstentionCadence(int clientTicks, long nowMillis) {
        onAbstention(Abstention.CADENCE, nowMillis);
        if (clientTicks > 1) {
            ticksAbstenusCadence += clientTicks - 1;
        }
    }

    /**
     * Flags are counted here from the verdict; no separate call exists for them.
     */
    public void onVerdict(double buffer, boolean flagged, long nowMillis) {
        armer(nowMillis);
        if (buffer > bufferMax) {
            bufferMax = buffer;
        }
        if (flagged) {
            flags++;
        }
    }

    /**
     * For example, 0 goes to class 0, 0.0025 to class 2 (bound 0.003) and 0.2 to class 8 (bound
     * 0.50). NaN fails every comparison and, like infinity, lands in the last class.
     */
    static int classeDe(double absExces) {
        for (int i = 0; i < BORNES_EXCES.length; i++) {
            if (absExces <= BORNES_EXCES[i]) {
                return i;
            }
        }
        return BORNES_EXCES.length - 1;
    }

    private void armer(long nowMillis) {
        if (fenetreDebutMillis == Long.MIN_VALUE) {
            fenetreDebutMillis = nowMillis;
        }
    }

    public boolean armed() {
        return fenetreDebutMillis != Long.MIN_VALUE;
    }

    public boolean windowElapsed(long nowMillis) {
        return armed() && (nowMillis - fenetreDebutMillis) >= WINDOW_MILLIS;
    }

    public record Summary(
            int evaluations,
            int flags,
            int ticksAbstenusCadence,
            int plusLongueSerieEvaluee,
            double bufferMax,
            double deltaYMin,
            double deltaYMax,
            double excesMax,
            double couvertureTemporelle,
            int[] histogrammeExces,
            int[] abstentions
    ) {
        public String text() {
            StringBuilder sb = new StringBuilder();
            sb.append("eval=").append(evaluations)
                    .append(" flags=").append(flags)
                    .append(" couverture=").append(String.format("%.3f", couvertureTemporelle))
                    .append(" serieMax=").append(plusLongueSerieEvaluee)
                    .append(" bufferMax=").append(String.format("%.2f", bufferMax))
                    .append(" dY=[").append(String.format("%.4f", deltaYMin)).append(';')
                    .append(String.format("%.4f", deltaYMax)).append(']')
                    .append(" excesMax=").append(String.format("%.5f", excesMax))
                    .append(" ticksMasques=").append(ticksAbstenusCadence);
            sb.append(" exces=");
            for (int i = 0; i < histogrammeExces.length; i++) {
                // Only non-empty classes are printed, each labelled by its upper bound, with "sup"
                // for the last.
                if (histogrammeExces[i] > 0) {
                    sb.append(borneTexte(i)).append(':').append(histogrammeExces[i]).append(' ');
                }
            }
            for (Abstention a : Abstention.values()) {
                int n = abstentions[a.ordinal()];
                if (n > 0) {
                    sb.append(a.name().toLowerCase()).append('=').append(n).append(' ');
                }
            }
            return sb.toString().trim();
        }

        private static String borneTexte(int i) {
            double b = BORNES_EXCES[i];
            return b == Double.MAX_VALUE ? "sup" : String.format("%.4f", b);
        }
    }

    public Summary summaryAndReset(long nowMillis) {
        int abstentionsTotal = 0;
        for (int n : abstentions) {
            abstentionsTotal += n;
        }
        // Coverage divides evaluations by every reported tick. For example, 80 evaluations, 15
        // abstentions and 5 masked cadence ticks give 80/100 = 0.8. An empty window gives 0.
        int ticksTotal = evaluations + abstentionsTotal + ticksAbstenusCadence;
        double couverture = ticksTotal == 0 ? 0.0 : (double) evaluations / ticksTotal;
        Summary s = new Summary(evaluations, flags, ticksAbstenusCadence, plusLongueSerieEvaluee,
                bufferMax, deltaYMin, deltaYMax, excesMax, couverture,
                histogrammeExces.clone(), abstentions.clone());
        Arrays.fill(histogrammeExces, 0);
        Arrays.fill(abstentions, 0);
        evaluations = 0;
        flags = 0;
        ticksAbstenusCadence = 0;
        serieEvalueeCourante = 0;
        plusLongueSerieEvaluee = 0;
        bufferMax = 0.0;
        deltaYMin = Double.NaN;
        deltaYMax = Double.NaN;
        excesMax = 0.0;
        fenetreDebutMillis = nowMillis;
        return s;
    }
}
