/*
 * Keeps per-window counters for the knockback filter behind one monitor, so calls from several
 * threads cannot interleave. Each on* method first starts the window at its own timestamp if none
 * is running, then increments its counters. A caller polls windowElapsed and then calls
 * summaryAndReset, which takes a snapshot, works out the unaccounted knockbacks and the window
 * length, and starts a new window at that same instant. Summary shows the snapshot as a log line
 * or as an ordered map.
 */
package fr.bravelin.engine.transaction;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Compteurs par fenêtre du filtre de knockback : knockbacks vus, abstenus,
 * écrasés et évalués, verdicts signalés, échantillons et motifs d'abstention.
 * La fenêtre s'arme au premier événement et se remet à zéro à chaque
 * {@link #summaryAndReset(long)}.
 */
public final class VelocityShadowStats {

    /**
     * 10 × 60 × 1000 = 600000 ms.
     */
    public static final long WINDOW_MILLIS = 10L * 60L * 1000L;

    /**
     * -1 means not armed yet; summaryAndReset sets it to nowMillis, so after the first reset it
     * never goes back to -1.
     */
    private long windowStartMillis = -1L;
    private int kbVus;
    private int kbAbstenusCapture;
    private int kbEcrases;
    private int kbEvalues;
    private int flags;
    private int echantillonsVus;
    private int echantillonsAbstenus;
    /**
     * Indexed by the enum ordinal and sized from values(), so each constant has a slot; the slot
     * for AUCUNE is never incremented.
     */
    private final int[] motifsEchantillon = new int[VelocitySampleAbstention.values().length];
    /**
     * Starts at 0, so a negative expected value never replaces it; reset to 0 for each window.
     */
    private double expectedMax;

    /** Compte un knockback vu, ses abstentions éventuelles, et retient le plus grand attendu. */
    public synchronized void onKnockback(boolean abstenuCapture,
                                         boolean ecraseUnActif,
                                         double expectedH,
                                         long nowMillis) {
        armer(nowMillis);
        kbVus++;
        if (abstenuCapture) {
            kbAbstenusCapture++;
        }
        if (ecraseUnActif) {
            kbEcrases++;
        }
        if (expectedH > expectedMax) {
            expectedMax = expectedH;
        }
    }

    /** Compte un échantillon, et son motif d'abstention s'il y en a un. */
    public synchronized void onEchantillon(VelocitySampleAbstention motif, long nowMillis) {
        armer(nowMillis);
        echantillonsVus++;
        // AUCUNE counts as a seen sample but not as an abstention, so echantillonsAbstenus equals
        // the sum of the reason counters.
        if (motif != VelocitySampleAbstention.AUCUNE) {
            echantillonsAbstenus++;
            motifsEchantillon[motif.ordinal()]++;
        }
    }

    /** Compte un verdict du filtre KB. */
    public synchronized void onVerdict(boolean flagged, long nowMillis) {
        armer(nowMillis);
        kbEvalues++;
        if (flagged) {
            flags++;
        }
    }

    public synchronized boolean armed() {
        return windowStartMillis >= 0L;
    }

    /** Vrai si la fenêtre est entamée depuis {@link #WINDOW_MILLIS} ou plus. */
    public synchronized boolean windowElapsed(long nowMillis) {
        // With the start at 0 and now at 600000, the difference equals WINDOW_MILLIS and the
        // result is true; a window that is not armed always gives false.
        return windowStartMillis >= 0L
                && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    /** Instantané d'une fenêtre. */
    public record Summary(int kbVus,
                          int kbAbstenusCapture,
                          int kbEcrases,
                          int kbEvalues,
                          int kbEnCoursOuPerdus,
                          int flags,
                          int echantillonsVus,
                          int echantillonsAbstenus,
                          Map<String, Integer> motifsEchantillon,
                          double expectedMax,
                          long fenetreMillis) {

        public double couverture() {
            // Returns -1 instead of dividing by zero when no knockback was seen; 5 evaluated out
            // of 10 seen gives 0.5.
            return kbVus == 0 ? -1D : (double) kbEvalues / kbVus;
        }

        public String text() {
            // Locale.ROOT keeps '.' as the decimal separator on every server; the echantillons
            // field prints abstained/seen, in that order.
            return String.format(
                    Locale.ROOT,
                    "kbVus=%d kbEvalues=%d couverture=%.3f flags=%d abstenusCapture=%d "
                            + "ecrases=%d enCoursOuPerdus=%d echantillons=%d/%d "
                            + "abstenus motifs=%s expectedMax=%.4f fenetreMillis=%d",
                    kbVus,
                    kbEvalues,
                    couverture(),
                    flags,
                    kbAbstenusCapture,
                    kbEcrases,
                    kbEnCoursOuPerdus,
                    echantillonsAbstenus,
                    echantillonsVus,
                    motifsEchantillon,
                    expectedMax,
                    fenetreMillis
            );
        }

        public Map<String, Object> valeurs() {
            // Insertion order gives a stable key order.
            Map<String, Object> valeurs = new LinkedHashMap<>();
            valeurs.put("kbVus", kbVus);
            valeurs.put("kbEvalues", kbEvalues);
            valeurs.put("couverture", couverture());
            valeurs.put("flags", flags);
            valeurs.put("kbAbstenusCapture", kbAbstenusCapture);
            valeurs.put("kbEcrases", kbEcrases);
            valeurs.put("kbEnCoursOuPerdus", kbEnCoursOuPerdus);
            valeurs.put("echantillonsVus", echantillonsVus);
            valeurs.put("echantillonsAbstenus", echantillonsAbstenus);
            valeurs.put("motifsEchantillon", motifsEchantillon);
            valeurs.put("expectedMax", expectedMax);
            valeurs.put("fenetreMillis", fenetreMillis);
            return valeurs;
        }
    }

    /** Produit l'instantané de la fenêtre écoulée, puis remet les compteurs à zéro. */
    public synchronized Summary summaryAndReset(long nowMillis) {
        long debut = windowStartMillis;
        // kbEnCoursOuPerdus is seen minus abstained, overwritten and evaluated: 10 seen, 1
        // abstained, 2 overwritten and 5 evaluated gives 2. The length is 0 when the window was
        // never armed, and it is clamped to 0 if the clock went backwards.
        Summary resume = new Summary(
                kbVus,
                kbAbstenusCapture,
                kbEcrases,
                kbEvalues,
                kbVus - (kbAbstenusCapture + kbEcrases + kbEvalues),
                flags,
                echantillonsVus,
                echantillonsAbstenus,
                motifsEchantillonLisibles(),
                expectedMax,
                debut < 0L ? 0L : Math.max(0L, nowMillis - debut)
        );
        // The new window starts now, even if no event arrives.
        windowStartMillis = nowMillis;
        kbVus = 0;
        kbAbstenusCapture = 0;
        kbEcrases = 0;
        kbEvalues = 0;
        flags = 0;
        echantillonsVus = 0;
        echantillonsAbstenus = 0;
        Arrays.fill(motifsEchantillon, 0);
        expectedMax = 0D;
        return resume;
    }

    /**
     * Copies the counters into a new map in enum declaration order, so later increments do not
     * change an earlier snapshot.
     */
    private Map<String, Integer> motifsEchantillonLisibles() {
        Map<String, Integer> motifs = new LinkedHashMap<>();
        for (VelocitySampleAbstention motif : VelocitySampleAbstention.values()) {
            if (motif != VelocitySampleAbstention.AUCUNE) {
                motifs.put(motif.name(), motifsEchantillon[motif.ordinal()]);
            }
        }
        return motifs;
    }

    /**
     * Only the first event of a window sets its start.
     */
    private void armer(long nowMillis) {
        if (windowStartMillis < 0L) {
            windowStartMillis = nowMillis;
        }
    }
}
