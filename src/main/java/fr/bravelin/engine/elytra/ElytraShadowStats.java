package fr.bravelin.engine.elytra;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Agrégation de l'ombre Elytra Lite par joueur sur une fenêtre de
 * {@link #WINDOW_MILLIS}. Chaque paquet vu alimente soit les ticks jugés
 * (déviation max, flags), soit la ventilation des abstentions.
 *
 * <p>La fenêtre s'ouvre sur le premier paquet vu ({@link #armed}).</p>
 */
public final class ElytraShadowStats {

    public static final long WINDOW_MILLIS = 600_000L;

    /**
     * Cached once. abstentions is indexed by ordinal, so it must have exactly one slot per motif.
     */
    private static final ElytraAbstention[] MOTIFS = ElytraAbstention.values();

    private long windowStartMillis = -1L;
    private int packetsVus;
    private int ticksPlanes;
    private int ticksJuges;
    private int flags;
    private double deviationMax;
    private final int[] abstentions = new int[MOTIFS.length];

    /**
     * Un paquet vu. {@code deviation} et {@code flagged} ne comptent que si
     * {@code motif == AUCUNE}.
     */
    public void onPacket(ElytraAbstention motif, boolean enPlane, double deviation, boolean flagged, long nowMillis) {
        // The window opens on the first packet, not at construction.
        if (windowStartMillis < 0L) {
            windowStartMillis = nowMillis;
        }
        packetsVus++;
        if (enPlane) {
            ticksPlanes++;
        }
        if (motif == ElytraAbstention.AUCUNE) {
            ticksJuges++;
            // Non-finite deviations are ignored so they cannot become the maximum.
            if (Double.isFinite(deviation) && deviation > deviationMax) {
                deviationMax = deviation;
            }
            if (flagged) {
                flags++;
            }
        } else {
            // AUCUNE never lands here, so its slot stays zero and the summary skips it.
            abstentions[motif.ordinal()]++;
        }
    }

    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    public boolean windowElapsed(long nowMillis) {
        // This is never true before the first packet.
        return windowStartMillis >= 0L && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    /**
     * Clôture de fenêtre. {@code ecartInvariant} est le nombre de paquets
     * ni jugés ni ventilés en abstention.
     */
    public record Summary(int packetsVus, int ticksPlanes, int ticksJuges, int flags, double deviationMax,
                          Map<String, Integer> abstentions, int ecartInvariant, long fenetreMillis) {

        /** Couverture en plane : -1 sans plane observé dans la fenêtre. */
        public double couverturePlane() {
            // For example, 40 gliding ticks with 30 judged give 0.75. Judged ticks are counted
            // apart from enPlane, so the result can go above 1.
            return ticksPlanes == 0 ? -1.0 : (double) ticksJuges / ticksPlanes;
        }

        /** Ligne texte du résumé. */
        public String text() {
            return String.format(Locale.ROOT,
                    "packetsVus=%d ticksPlanes=%d ticksJuges=%d couverturePlane=%.3f flags=%d deviationMax=%.4f"
                            + " ecartInvariant=%d fenetreMillis=%d abstentions=%s",
                    packetsVus, ticksPlanes, ticksJuges, couverturePlane(), flags, deviationMax, ecartInvariant,
                    fenetreMillis, abstentions);
        }

        /** Mêmes valeurs pour les exports. */
        public Map<String, Object> valeurs() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("packetsVus", packetsVus);
            m.put("ticksPlanes", ticksPlanes);
            m.put("ticksJuges", ticksJuges);
            m.put("couverturePlane", couverturePlane());
            m.put("flags", flags);
            m.put("deviationMax", deviationMax);
            m.put("abstentions", abstentions);
            m.put("ecartInvariant", ecartInvariant);
            m.put("fenetreMillis", fenetreMillis);
            return m;
        }
    }

    public Summary summaryAndReset(long nowMillis) {
        long debut = windowStartMillis;
        Map<String, Integer> ventilation = new LinkedHashMap<>();
        int somme = 0;
        for (ElytraAbstention motif : MOTIFS) {
            if (motif == ElytraAbstention.AUCUNE) {
                continue;
            }
            int n = abstentions[motif.ordinal()];
            ventilation.put(motif.name(), n);
            somme += n;
        }
        Summary resume = new Summary(packetsVus, ticksPlanes, ticksJuges, flags, deviationMax, ventilation,
                packetsVus - (ticksJuges + somme), debut < 0L ? 0L : Math.max(0L, nowMillis - debut));
        // The next window starts now rather than at the next packet, so armed() stays true after
        // the first summary.
        windowStartMillis = nowMillis;
        packetsVus = 0;
        ticksPlanes = 0;
        ticksJuges = 0;
        flags = 0;
        deviationMax = 0.0;
        Arrays.fill(abstentions, 0);
        return resume;
    }
}
