/*
 * Counts packets per observation window, splitting them into submitted ones (AUCUNE) and one
 * counter per abstention kind. The window starts at the first packet. Callers can poll
 * windowElapsed and call summaryAndReset, which returns the counts with a coverage ratio and a
 * consistency gap. It then zeroes them and restarts the window at the call time.
 */
package fr.bravelin.engine.tickloop;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class TickLoopShadowStats {

    public static final long WINDOW_MILLIS = 10 * 60_000L;

    private static final TickLoopAbstention[] MOTIFS = TickLoopAbstention.values();

    /**
     * -1 means unarmed: no packet seen yet and no summary taken.
     */
    private volatile long windowStartMillis = -1L;

    private int packetsVus;

    private int packetsSoumis;

    private final int[] abstentions = new int[MOTIFS.length];

    public void onPacket(TickLoopAbstention motif, long nowMillis) {
        if (windowStartMillis < 0L) {
            windowStartMillis = nowMillis;
        }
        packetsVus++;
        if (motif == TickLoopAbstention.AUCUNE) {
            packetsSoumis++;
        } else {
            abstentions[motif.ordinal()]++;
        }
    }

    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    /**
     * False before the first packet. With start 1000 and now 601000, the elapsed 600000 reaches
     * WINDOW_MILLIS.
     */
    public boolean windowElapsed(long nowMillis) {
        return windowStartMillis >= 0L && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    public record Summary(int packetsVus, int packetsSoumis, Map<String, Integer> abstentions,
                          int ecartInvariant, long fenetreMillis) {

        /**
         * -1.0 marks an empty window; with 200 seen and 150 submitted it gives 0.75.
         */
        public double couverture() {
            return packetsVus == 0 ? -1.0 : (double) packetsSoumis / packetsVus;
        }

        public String text() {
            return String.format(Locale.ROOT,
                    "packetsVus=%d packetsSoumis=%d couverture=%.3f ecartInvariant=%d"
                            + " fenetreMillis=%d abstentions=%s",
                    packetsVus, packetsSoumis, Double.valueOf(couverture()),
                    ecartInvariant, fenetreMillis, abstentions);
        }
    }

    /**
     * Each onPacket adds one to packetsVus and one to exactly one other bucket, so ecartInvariant
     * is zero when the counts agree: 10 seen, 7 submitted and 3 abstentions give 0. fenetreMillis
     * is 0 if the window never started and is clamped at 0 if the clock went back.
     */
    public Summary summaryAndReset(long nowMillis) {
        long debut = windowStartMillis;
        Map<String, Integer> ventilation = new LinkedHashMap<>();
        int somme = 0;
        for (TickLoopAbstention motif : MOTIFS) {
            if (motif == TickLoopAbstention.AUCUNE) {
                continue;
            }
            int n = abstentions[motif.ordinal()];
            ventilation.put(motif.name(), n);
            somme += n;
        }
        Summary resume = new Summary(
                packetsVus,
                packetsSoumis,
                ventilation,
                packetsVus - (packetsSoumis + somme),
                debut < 0L ? 0L : Math.max(0L, nowMillis - debut));
        // The new window starts now rather than at the next packet, so armed stays true after the
        // first summary.
        windowStartMillis = nowMillis;
        packetsVus = 0;
        packetsSoumis = 0;
        Arrays.fill(abstentions, 0);
        return resume;
    }
}
