/*
 * Aggregates blink telemetry over a ten-minute window, one call per closed silence window.
 * onFenetre arms the window on its first call, bumps fenetresVues and exactly one motive counter,
 * and keeps the longest silence, the largest finite displacement and the flag count. The caller
 * polls windowElapsed and then calls summaryAndReset, which copies every counter into an immutable
 * Summary and reopens the window at the given time. All methods share the same mutable counters
 * and window start.
 */
package fr.bravelin.engine.blink;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Télémétrie du détecteur blink. Le motif {@code PLATEFORME} est compté séparément selon que le
 * statut de plate-forme est figé ou non. La fermeture de fenêtre lit et remet à zéro dans le même
 * appel.
 */
public final class BlinkShadowStats {

    /** Fenêtre de dix minutes. */
    public static final long WINDOW_MILLIS = 10L * 60L * 1000L;

    /**
     * A value of -1 marks a window not yet armed; a timestamp of 0 already counts as armed.
     */
    private long windowStartMillis = -1L;

    private int fenetresVues, plateformeInconnue, plateforme, grace;
    private int immobile, sansTransaction, lagPlausible, deplacementExplicable;
    private int fenetresEvaluees;
    /**
     * Holds the largest silenceTicks seen in the window across all motives, not only the evaluated
     * ones.
     */
    private int silenceMax;
    /**
     * Starts at 0.0, so negative displacements never raise it.
     */
    private double deplacementMax;
    private int flags;

    public void onFenetre(BlinkArbiter.Abstention motif, boolean plateformeFigee, int silenceTicks,
                          double deplacement, boolean flagged, long nowMillis) {
        // Only the first window of an unarmed period sets the start; later calls leave it
        // unchanged.
        armer(nowMillis);
        fenetresVues++;
        // The switch covers all seven motives, and each window lands in exactly one counter among
        // plateforme, plateformeInconnue, grace, immobile, sansTransaction, lagPlausible,
        // deplacementExplicable and fenetresEvaluees, so they add up to fenetresVues.
        switch (motif) {
            case PLATEFORME -> {
                if (plateformeFigee) plateforme++;
                else plateformeInconnue++;
            }
            case GRACE -> grace++;
            case IMMOBILE -> immobile++;
            case SANS_TRANSACTION -> sansTransaction++;
            case LAG_PLAUSIBLE -> lagPlausible++;
            case DEPLACEMENT_EXPLICABLE -> deplacementExplicable++;
            case AUCUNE -> fenetresEvaluees++;
        }
        if (silenceTicks > silenceMax) silenceMax = silenceTicks;
        // NaN and infinite displacements are skipped so the maximum stays finite; an infinity
        // would otherwise pass the comparison.
        if (Double.isFinite(deplacement) && deplacement > deplacementMax) deplacementMax = deplacement;
        if (flagged) flags++;
    }

    public boolean armed() { return windowStartMillis >= 0L; }

    public boolean windowElapsed(long nowMillis) {
        // Start 1000 and now 601000 give 600000 >= WINDOW_MILLIS, so the window has elapsed; an
        // unarmed window never elapses.
        return windowStartMillis >= 0L && (nowMillis - windowStartMillis) >= WINDOW_MILLIS;
    }

    /**
     * Lecture figée d'une fenêtre close. {@code plateforme} et {@code plateformeInconnue} séparent les
     * deux états portés par le motif unique {@code PLATEFORME}.
     */
    public record Summary(
            int fenetresVues, int fenetresEvaluees, int flags,
            int plateformeInconnue, int plateforme, int grace,
            int immobile, int sansTransaction, int lagPlausible, int deplacementExplicable,
            int silenceMax, double deplacementMax,
            long fenetreMillis) {

        /** Part des fenêtres vues qui ont été évaluées ; -1 si aucune fenêtre vue. */
        public double couverture() {
            // Five evaluated windows out of eight seen give 0.625; -1 avoids a division by zero
            // and marks an empty window.
            return fenetresVues == 0 ? -1.0 : (double) fenetresEvaluees / fenetresVues;
        }

        /** Part des fenêtres vues écartées pour lag plausible ; -1 si aucune fenêtre vue. */
        public double partLag() {
            // Two lag windows out of eight seen give 0.25, with the same -1 rule for an empty
            // window.
            return fenetresVues == 0 ? -1.0 : (double) lagPlausible / fenetresVues;
        }

        public String text() {
            // Locale.ROOT always prints '.' as the decimal separator; an empty window prints
            // couverture=-1.000 and partLag=-1.000.
            return String.format(Locale.ROOT,
                    "fenetresVues=%d fenetresEvaluees=%d couverture=%.3f partLag=%.3f flags=%d"
                            + " plateformeInconnue=%d plateforme=%d grace=%d"
                            + " immobile=%d sansTransaction=%d lagPlausible=%d deplacementExplicable=%d"
                            + " silenceMax=%d deplacementMax=%.2f fenetreMillis=%d",
                    fenetresVues, fenetresEvaluees, couverture(), partLag(), flags,
                    plateformeInconnue, plateforme, grace,
                    immobile, sansTransaction, lagPlausible, deplacementExplicable,
                    silenceMax, deplacementMax, fenetreMillis);
        }

        public Map<String, Object> valeurs() {
            // A LinkedHashMap keeps the keys in insertion order, which matches the field order of
            // text(); the two ratios are computed at call time.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fenetresVues", fenetresVues);
            m.put("fenetresEvaluees", fenetresEvaluees);
            m.put("couverture", couverture());
            m.put("partLag", partLag());
            m.put("flags", flags);
            m.put("plateformeInconnue", plateformeInconnue);
            m.put("plateforme", plateforme);
            m.put("grace", grace);
            m.put("immobile", immobile);
            m.put("sansTransaction", sansTransaction);
            m.put("lagPlausible", lagPlausible);
            m.put("deplacementExplicable", deplacementExplicable);
            m.put("silenceMax", silenceMax);
            m.put("deplacementMax", deplacementMax);
            m.put("fenetreMillis", fenetreMillis);
            return m;
        }
    }

    /** Instantané de la fenêtre, puis remise à zéro et ouverture d'une nouvelle fenêtre. */
    public Summary summaryAndReset(long nowMillis) {
        // fenetreMillis is 0 when no window was open and is clamped to 0 if nowMillis is earlier
        // than the start.
        Summary s = new Summary(fenetresVues, fenetresEvaluees, flags,
                plateformeInconnue, plateforme, grace,
                immobile, sansTransaction, lagPlausible, deplacementExplicable,
                silenceMax, deplacementMax,
                windowStartMillis < 0L ? 0L : Math.max(0L, nowMillis - windowStartMillis));
        // The next window opens at nowMillis even before any new call to onFenetre, so armed()
        // stays true from here on.
        windowStartMillis = nowMillis;
        fenetresVues = 0;
        fenetresEvaluees = 0;
        flags = 0;
        plateformeInconnue = 0;
        plateforme = 0;
        grace = 0;
        immobile = 0;
        sansTransaction = 0;
        lagPlausible = 0;
        deplacementExplicable = 0;
        silenceMax = 0;
        // Resetting to 0.0 rather than a sentinel means a window whose displacements are all
        // negative or not finite reports 0.00.
        deplacementMax = 0.0;
        return s;
    }

    private void armer(long nowMillis) {
        if (windowStartMillis < 0L) windowStartMillis = nowMillis;
    }
}
