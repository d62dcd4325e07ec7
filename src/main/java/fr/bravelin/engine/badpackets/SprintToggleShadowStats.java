/*
 * Keeps shadow counts for the sprint-toggle detector over a ten-minute window that starts at the
 * first activity. The caller passes each detector call's result through onAction or onTick, with
 * the detector's incident count taken before and after the call. windowElapsed tells when the
 * window is over, and summaryAndReset then takes a snapshot and returns every counter to the
 * unarmed state.
 */
package fr.bravelin.engine.badpackets;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Comptage ombre du détecteur de bascule de sprint, sur une fenêtre armée à la
 * première activité. Le seuil rapporté est celui du détecteur
 * ({@link SprintToggleDetector#INCIDENTS_REQUIS}).
 */
public final class SprintToggleShadowStats {

    /**
     * 10 × 60,000 ms = 600,000 ms, ten minutes.
     */
    public static final long WINDOW_MILLIS = 10L * 60_000L;

    /**
     * -1 means unarmed. armer sets it only while it is negative, so the window starts at the first
     * action or the first non-empty tick, not when the object is built.
     */
    private long windowStartMillis = -1L;
    private int actionsVues;
    private int actionsAbstenues;
    private int incidents;
    private int actionsParTickMax;
    private int flags;

    public void onAction(boolean evaluable, int incidentsAvant, int incidentsApres,
                         boolean flagged, long nowMillis) {
        armer(nowMillis);
        actionsVues++;
        if (!evaluable) {
            actionsAbstenues++;
        }
        // Only the growth of the detector's count is added. A generation change that drops it, say
        // from 3 before to 0 after, gives max(0, -3) = 0 instead of subtracting.
        incidents += Math.max(0, incidentsApres - incidentsAvant);
        if (flagged) {
            flags++;
        }
    }

    public void onTick(int actionsDuTick, int incidentsAvant, int incidentsApres,
                       boolean flagged, long nowMillis) {
        // An empty, unflagged tick neither arms the window nor touches any counter, so an idle
        // player never opens a window.
        if (actionsDuTick == 0 && !flagged) {
            return;
        }
        armer(nowMillis);
        if (actionsDuTick > actionsParTickMax) {
            actionsParTickMax = actionsDuTick;
        }
        incidents += Math.max(0, incidentsApres - incidentsAvant);
        if (flagged) {
            flags++;
        }
    }

    private void armer(long nowMillis) {
        if (windowStartMillis < 0L) {
            windowStartMillis = nowMillis;
        }
    }

    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    public boolean windowElapsed(long nowMillis) {
        // Always false while unarmed, whatever the clock says.
        return windowStartMillis >= 0L && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    public record Summary(int actionsVues, int actionsAbstenues,
                          int incidents, int actionsParTickMax, int incidentsRequis,
                          int flags, long fenetreMillis) {

        public String text() {
            return String.format(Locale.ROOT,
                    "actionsVues=%d actionsAbstenues=%d incidents=%d actionsParTickMax=%d"
                            + " incidentsRequis=%d flags=%d fenetreMillis=%d",
                    actionsVues, actionsAbstenues, incidents, actionsParTickMax,
                    incidentsRequis, flags, fenetreMillis);
        }

        public Map<String, Object> valeurs() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("actionsVues", actionsVues);
            m.put("actionsAbstenues", actionsAbstenues);
            m.put("incidents", incidents);
            m.put("actionsParTickMax", actionsParTickMax);
            m.put("incidentsRequis", incidentsRequis);
            m.put("flags", flags);
            m.put("fenetreMillis", fenetreMillis);
            return m;
        }
    }

    public Summary summaryAndReset(long nowMillis) {
        long debut = windowStartMillis;
        // fenetreMillis is 0 if the window was never armed, and it is clamped to 0 if the clock
        // went backwards. For example, a start at 1,000 and now at 601,000 gives 600,000.
        Summary resume = new Summary(actionsVues, actionsAbstenues, incidents, actionsParTickMax,
                SprintToggleDetector.INCIDENTS_REQUIS, flags,
                debut < 0 ? 0 : Math.max(0, nowMillis - debut));
        // Going back to unarmed lets the next activity open a fresh window.
        windowStartMillis = -1L;
        actionsVues = 0;
        actionsAbstenues = 0;
        incidents = 0;
        actionsParTickMax = 0;
        flags = 0;
        return resume;
    }
}
