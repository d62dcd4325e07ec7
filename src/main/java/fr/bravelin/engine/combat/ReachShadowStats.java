package fr.bravelin.engine.combat;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Ombre de la reach sous lag : compte les coups vus par l'arbitre, fenêtrés à
 * {@value #WINDOW_MILLIS} ms, ventilés par motif d'abstention de {@link ReachArbiter}.
 *
 * <p>L'ombre ne modifie pas l'état de l'arbitre et ne diffuse rien : sa seule sortie est le
 * bilan {@link Summary}, en texte ({@link Summary#text}) ou en valeurs ({@link Summary#valeurs}).
 */
public final class ReachShadowStats {

    /** Fenêtre du bilan périodique (10 min). */
    public static final long WINDOW_MILLIS = 600_000L;

    /** Motifs d'abstention, indexés par ordinal. */
    private static final ReachAbstention[] MOTIFS = ReachAbstention.values();

    /** Début de la fenêtre courante ; négatif tant qu'aucun coup n'a été vu. */
    private long windowStartMillis = -1L;

    /** Coups vus dans la fenêtre (jugés + abstenus). */
    private int coupsVus;

    /** Coups jugés dans la fenêtre. */
    private int coupsJuges;

    /** Flags dans la fenêtre. */
    private int flags;

    /** Plus grande distance parmi les coups jugés de la fenêtre. */
    private double distanceMax;

    /** Compte par motif d'abstention (indexé par ordinal). */
    private final int[] abstentions = new int[MOTIFS.length];

    /**
     * Enregistre un coup à l'instant {@code nowMillis}. Le premier coup ouvre la fenêtre.
     */
    public void onCoup(ReachAbstention motif, double distance, boolean flagged, long nowMillis) {
        // The window opens on the first hit, not at construction, so an idle shadow never counts
        // as elapsed.
        if (windowStartMillis < 0L) windowStartMillis = nowMillis;
        coupsVus++;
        // Only AUCUNE counts as judged, so distanceMax covers judged hits only; the zeros from
        // abstentions never lower or raise it.
        if (motif == ReachAbstention.AUCUNE) {
            coupsJuges++;
            if (distance > distanceMax) distanceMax = distance;
            if (flagged) flags++;
        } else {
            // The slot index is the enum ordinal, consistent with MOTIFS since both come from the
            // same values().
            abstentions[motif.ordinal()]++;
        }
    }

    /** Vrai si la fenêtre a été ouverte. */
    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    /** Vrai si la fenêtre de {@value #WINDOW_MILLIS} ms est échue à {@code nowMillis}. */
    public boolean windowElapsed(long nowMillis) {
        // Inclusive: exactly 600 000 ms after the start the window is elapsed.
        return windowStartMillis >= 0L && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    /**
     * Bilan clos d'une fenêtre.
     * {@code ecartInvariant} = {@code coupsVus - (coupsJuges + Σ abstentions)}, attendu à 0.
     */
    public record Summary(int coupsVus, int coupsJuges, int flags, double distanceMax,
                          Map<String, Integer> abstentions, int ecartInvariant,
                          long fenetreMillis) {

        /** Part des coups jugés ; -1 si aucun coup. */
        public double couverture() {
            // -1 separates an empty window from a window where every hit abstained (0.0).
            return coupsVus == 0 ? -1.0 : (double) coupsJuges / coupsVus;
        }

        /** Compte-rendu sur une ligne. */
        public String text() {
            // Locale.ROOT keeps '.' as the decimal separator whatever the server locale.
            return String.format(Locale.ROOT,
                    "coupsVus=%d coupsJuges=%d couverture=%.3f flags=%d distanceMax=%.3f ecartInvariant=%d fenetreMillis=%d abstentions=%s",
                    coupsVus, coupsJuges, couverture(), flags, distanceMax, ecartInvariant,
                    fenetreMillis, abstentions);
        }

        /** Export en valeurs, dans un ordre stable. */
        public Map<String, Object> valeurs() {
            // LinkedHashMap keeps insertion order, so the export's key order is fixed.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("coupsVus", coupsVus);
            m.put("coupsJuges", coupsJuges);
            m.put("couverture", couverture());
            m.put("flags", flags);
            m.put("distanceMax", distanceMax);
            m.put("abstentions", abstentions);
            m.put("ecartInvariant", ecartInvariant);
            m.put("fenetreMillis", fenetreMillis);
            return m;
        }
    }

    /**
     * Produit le bilan de la fenêtre puis remet les compteurs à zéro ; la fenêtre suivante
     * commence à {@code nowMillis}.
     */
    public Summary summaryAndReset(long nowMillis) {
        // Read before the reset below overwrites it.
        long debut = windowStartMillis;
        Map<String, Integer> ventilation = new LinkedHashMap<>();
        int somme = 0;
        for (ReachAbstention motif : MOTIFS) {
            // AUCUNE is left out because onCoup never counts it as an abstention; this keeps
            // coupsVus = coupsJuges + sum, giving ecartInvariant 0.
            if (motif == ReachAbstention.AUCUNE) continue;
            int n = abstentions[motif.ordinal()];
            ventilation.put(motif.name(), n);
            somme += n;
        }
        Summary resume = new Summary(coupsVus, coupsJuges, flags, distanceMax, ventilation,
                coupsVus - (coupsJuges + somme), debut < 0L ? 0L : Math.max(0L, nowMillis - debut));
        // After a reset the shadow stays armed, even if the next window sees no hit.
        windowStartMillis = nowMillis;
        coupsVus = 0;
        coupsJuges = 0;
        flags = 0;
        distanceMax = 0.0;
        Arrays.fill(abstentions, 0);
        return resume;
    }
}
