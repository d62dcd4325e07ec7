package fr.bravelin.engine.criticals;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Télémétrie fenêtrée de l'anneau CritGround : compteurs agrégés sans identité, résumés puis remis à zéro à chaque
 * fenêtre.
 */
public final class CritGroundShadowStats {

    /** 10 min : durée d'une fenêtre de télémétrie. */
    public static final long WINDOW_MILLIS = 10 * 60_000L;

    /** Début de la fenêtre : armé au premier événement vu, -1 tant qu'aucun événement n'a été vu. */
    private long windowStartMillis = -1L;

    private int critsVus;
    private int plateformeInconnue;
    private int plateformeInopposable;
    private int graceActive;
    private int latchVide;
    private int critsEvalues;
    private int flushStreakMax;
    private int flags;

    /** Crit non évaluable pour cause de plateforme ; arme la fenêtre comme tout autre événement. */
    public void onPlateforme(boolean jamaisFigee, long nowMillis) {
        armer(nowMillis);
        critsVus++;
        if (jamaisFigee) {
            plateformeInconnue++;
        } else {
            plateformeInopposable++;
        }
    }

    public void onCrit(boolean graceActive, int streak, boolean flagged, long nowMillis) {
        armer(nowMillis);
        critsVus++;
        if (graceActive) {
            this.graceActive++;
        }
        // A streak of 0 is what streakForCrit returns for a stale or empty latch, so those crits
        // count as latchVide and not as evaluated. Grace crits are also counted here by their
        // streak.
        if (streak == 0) {
            // aucune série apparié au crit : latch vide
            latchVide++;
        } else {
            critsEvalues++;
            if (streak > flushStreakMax) {
                flushStreakMax = streak;
            }
        }
        if (flagged) {
            flags++;
        }
    }

    /** Vrai quand la fenêtre a démarré. */
    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    public boolean windowElapsed(long nowMillis) {
        // This is never true before the first event arms the window.
        return windowStartMillis >= 0L && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    /**
     * Couverture = critsEvalues / critsVus, ou -1 quand critsVus est nul : -1 se lit en absence de donnée, là où 0
     * se lirait comme aucun crit évalué.
     */
    public record Summary(int critsVus, int critsEvalues, int latchVide, int graceActive,
                          int plateformeInconnue, int plateformeInopposable, int flushStreakMax, int flags,
                          long fenetreMillis) {
        public double couverture() {
            // For example, 3 evaluated out of 4 seen gives 0.75.
            return critsVus == 0 ? -1.0 : (double) critsEvalues / critsVus;
        }

        public String text() {
            // Locale.ROOT keeps a dot as the decimal separator whatever the platform locale.
            return String.format(Locale.ROOT, "critsVus=%d critsEvalues=%d couverture=%.3f flags=%d"
                            + " latchVide=%d graceActive=%d plateformeInconnue=%d plateformeInopposable=%d"
                            + " flushStreakMax=%d fenetreMillis=%d",
                    critsVus, critsEvalues, couverture(), flags, latchVide, graceActive,
                    plateformeInconnue, plateformeInopposable, flushStreakMax, fenetreMillis);
        }

        public Map<String, Object> valeurs() {
            // A LinkedHashMap keeps the keys in the same order as text().
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("critsVus", critsVus);
            m.put("critsEvalues", critsEvalues);
            m.put("couverture", couverture());
            m.put("flags", flags);
            m.put("latchVide", latchVide);
            m.put("graceActive", graceActive);
            m.put("plateformeInconnue", plateformeInconnue);
            m.put("plateformeInopposable", plateformeInopposable);
            m.put("flushStreakMax", flushStreakMax);
            m.put("fenetreMillis", fenetreMillis);
            return m;
        }
    }

    /**
     * The next window starts at nowMillis, not at the next event. The reported duration is 0 if no
     * event was ever seen.
     */
    public Summary summaryAndReset(long nowMillis) {
        long debut = windowStartMillis;
        Summary resume = new Summary(critsVus, critsEvalues, latchVide, graceActive,
                plateformeInconnue, plateformeInopposable, flushStreakMax, flags,
                debut < 0L ? 0L : Math.max(0L, nowMillis - debut));
        windowStartMillis = nowMillis;
        critsVus = 0;
        critsEvalues = 0;
        latchVide = 0;
        graceActive = 0;
        plateformeInconnue = 0;
        plateformeInopposable = 0;
        flushStreakMax = 0;
        flags = 0;
        return resume;
    }

    /**
     * Only the first event arms the window, and later events leave its start unchanged.
     */
    private void armer(long nowMillis) {
        if (windowStartMillis < 0L) {
            windowStartMillis = nowMillis;
        }
    }
}
