/*
 * Accumulates per-window counts of angular-spread decisions without acting on them. Each onCoup
 * call counts one hit: either as judged, updating the maxima and the flag count, or under its
 * abstention reason. summaryAndReset snapshots the counts, a per-reason breakdown and the window
 * length, then restarts the window at the given time. The window begins at the first hit ever
 * seen, and callers can test windowElapsed to decide when to summarise.
 */
package fr.bravelin.engine.combat;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class AngularSpreadShadowStats {

    public static final long WINDOW_MILLIS = 10L * 60L * 1000L;

    /**
     * Cached once; it indexes abstentions by ordinal, and the AUCUNE slot there is never
     * incremented.
     */
    private static final AngularSpreadAbstention[] MOTIFS = AngularSpreadAbstention.values();

    /**
     * -1 means no hit yet, which armed() and windowElapsed() read as not started.
     */
    private long windowStartMillis = -1L;
    private int coupsVus;
    private int coupsJuges;
    private int flags;
    private double spreadMax;
    private int ciblesMax;
    private int streakMax;
    private final int[] abstentions = new int[MOTIFS.length];

    public void onCoup(AngularSpreadAbstention motif, double spreadDeg, int ciblesDistinctes,
            int streak, boolean flagged, long nowMillis) {
        // The first hit ever starts the window; after summaryAndReset the window restarts there
        // instead.
        if (windowStartMillis < 0L) {
            windowStartMillis = nowMillis;
        }
        coupsVus++;
        if (motif == AngularSpreadAbstention.AUCUNE) {
            coupsJuges++;
            if (spreadDeg > spreadMax) {
                spreadMax = spreadDeg;
            }
            if (ciblesDistinctes > ciblesMax) {
                ciblesMax = ciblesDistinctes;
            }
            if (streak > streakMax) {
                streakMax = streak;
            }
            if (flagged) {
                flags++;
            }
        } else {
            abstentions[motif.ordinal()]++;
        }
    }

    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    public boolean windowElapsed(long nowMillis) {
        return windowStartMillis >= 0L && (nowMillis - windowStartMillis) >= WINDOW_MILLIS;
    }

    public record Summary(
            int coupsVus,
            int coupsJuges,
            int flags,
            double spreadMax,
            int ciblesMax,
            int streakMax,
            Map<String, Integer> abstentions,
            int ecartInvariant,
            long fenetreMillis) {

        /**
         * -1 signals a window with no hits rather than a zero ratio.
         */
        public double couverture() {
            return coupsVus == 0 ? -1.0 : (double) coupsJuges / coupsVus;
        }

        public String text() {
            return String.format(Locale.ROOT,
                    "coupsVus=%d coupsJuges=%d couverture=%.3f flags=%d spreadMax=%.1f "
                            + "ciblesMax=%d streakMax=%d ecartInvariant=%d fenetreMillis=%d "
                            + "abstentions=%s",
                    coupsVus, coupsJuges, couverture(), flags, spreadMax, ciblesMax, streakMax,
                    ecartInvariant, fenetreMillis, abstentions);
        }

        public Map<String, Object> valeurs() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("coupsVus", coupsVus);
            m.put("coupsJuges", coupsJuges);
            m.put("couverture", couverture());
            m.put("flags", flags);
            m.put("spreadMax", spreadMax);
            m.put("ciblesMax", ciblesMax);
            m.put("streakMax", streakMax);
            m.put("abstentions", abstentions);
            m.put("ecartInvariant", ecartInvariant);
            m.put("fenetreMillis", fenetreMillis);
            return m;
        }
    }

    public Summary summaryAndReset(long nowMillis) {
        long debut = windowStartMillis;
        // The breakdown follows enum declaration order and lists every reason except AUCUNE,
        // including zero counts.
        Map<String, Integer> ventilation = new LinkedHashMap<>();
        int somme = 0;
        for (AngularSpreadAbstention motif : MOTIFS) {
            if (motif == AngularSpreadAbstention.AUCUNE) {
                continue;
            }
            int n = abstentions[motif.ordinal()];
            ventilation.put(motif.name(), n);
            somme += n;
        }
        // Each completed onCoup adds one to coupsVus and one to coupsJuges or to a single reason,
        // so ecartInvariant is zero when these agree. The window length is 0 for a never-armed
        // tracker and never negative.
        Summary resume = new Summary(coupsVus, coupsJuges, flags, spreadMax, ciblesMax,
                streakMax, ventilation, coupsVus - (coupsJuges + somme),
                debut < 0L ? 0L : Math.max(0L, nowMillis - debut));
        // Rearms at once, so windows follow one another even when no hits arrive.
        windowStartMillis = nowMillis;
        coupsVus = 0;
        coupsJuges = 0;
        flags = 0;
        spreadMax = 0.0;
        ciblesMax = 0;
        streakMax = 0;
        Arrays.fill(abstentions, 0);
        return resume;
    }
}
