/*
 * Aggregates per-pose air-place telemetry over a ten-minute window. onPose arms the window on its
 * first call, bumps posesVues and exactly one motive counter, and tracks the highest streak and
 * the number of flags. The caller polls windowElapsed and then calls summaryAndReset, which copies
 * every counter into an immutable Summary and reopens the window at the given time. All methods
 * share the same mutable counters and window start.
 */
package fr.bravelin.engine.airplace;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Télémétrie du détecteur d'air-place. Le motif {@code PLATEFORME} est compté séparément selon que
 * le statut de plate-forme est figé ou non. La fermeture de fenêtre lit et remet à zéro dans le même
 * appel.
 */
public final class AirPlaceShadowStats {

    /** 10 min. */
    public static final long WINDOW_MILLIS = 10L * 60L * 1000L;

    /**
     * A value of -1 marks a window not yet armed; armed() and windowElapsed() test for >= 0, so a
     * timestamp of 0 counts as armed.
     */
    private long windowStartMillis = -1L;
    private int posesVues, plateformeInconnue, plateforme, grace;
    private int historiqueAbsent, mutationRecente, zoneInstable;
    private int posesEvaluees, appuiAir, streakMax;
    private int flags;

    public void onPose(AirPlaceAbstention motif, boolean plateformeFigee, boolean estAir, int streakApres,
                       boolean flagged, long nowMillis) {
        // Only the first pose of an unarmed window sets the start; later poses leave it unchanged.
        armer(nowMillis);
        posesVues++;
        // Each pose lands in exactly one of plateforme, plateformeInconnue, grace,
        // historiqueAbsent, mutationRecente, zoneInstable or posesEvaluees, so together they add
        // up to posesVues; appuiAir counts only within posesEvaluees.
        switch (motif) {
            case PLATEFORME -> { if (plateformeFigee) plateforme++; else plateformeInconnue++; }
            case GRACE -> grace++;
            case HISTORIQUE_ABSENT -> historiqueAbsent++;
            case MUTATION_RECENTE -> mutationRecente++;
            case ZONE_INSTABLE -> zoneInstable++;
            case AUCUNE -> { posesEvaluees++; if (estAir) appuiAir++; }
        }
        // Checked for every pose, whatever its motive, so streakMax is the longest run reported in
        // the window.
        if (streakApres > streakMax) streakMax = streakApres;
        if (flagged) flags++;
    }

    public boolean armed() { return windowStartMillis >= 0L; }

    public boolean windowElapsed(long nowMillis) {
        // Start 1000 and now 601000 give 600000 >= WINDOW_MILLIS, so the window has elapsed; an
        // unarmed window never elapses.
        return windowStartMillis >= 0L && (nowMillis - windowStartMillis) >= WINDOW_MILLIS;
    }

    public record Summary(
            int posesVues, int posesEvaluees, int appuiAir, int flags,
            int plateformeInconnue, int plateforme, int grace,
            int historiqueAbsent, int mutationRecente, int zoneInstable,
            int streakMax, long fenetreMillis) {

        /** Part des poses vues qui ont été évaluées ; -1 si aucune pose vue. */
        public double couverture() {
            // Three evaluated poses out of four seen give 0.75; -1 avoids a division by zero and
            // marks an empty window.
            return posesVues == 0 ? -1.0 : (double) posesEvaluees / posesVues;
        }

        public String text() {
            // Locale.ROOT always prints the decimal point as '.', so an empty window prints
            // couverture=-1.000.
            return String.format(Locale.ROOT,
                    "posesVues=%d posesEvaluees=%d couverture=%.3f appuiAir=%d flags=%d plateformeInconnue=%d plateforme=%d grace=%d"
                            + " historiqueAbsent=%d mutationRecente=%d zoneInstable=%d streakMax=%d fenetreMillis=%d",
                    posesVues, posesEvaluees, couverture(), appuiAir, flags,
                    plateformeInconnue, plateforme, grace,
                    historiqueAbsent, mutationRecente, zoneInstable, streakMax, fenetreMillis);
        }

        public Map<String, Object> valeurs() {
            // A LinkedHashMap keeps the keys in insertion order, which matches the field order of
            // text().
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("posesVues", posesVues);
            m.put("posesEvaluees", posesEvaluees);
            m.put("couverture", couverture());
            m.put("appuiAir", appuiAir);
            m.put("flags", flags);
            m.put("plateformeInconnue", plateformeInconnue);
            m.put("plateforme", plateforme);
            m.put("grace", grace);
            m.put("historiqueAbsent", historiqueAbsent);
            m.put("mutationRecente", mutationRecente);
            m.put("zoneInstable", zoneInstable);
            m.put("streakMax", streakMax);
            m.put("fenetreMillis", fenetreMillis);
            return m;
        }
    }

    /** Instantané de la fenêtre, puis remise à zéro et ouverture d'une nouvelle fenêtre. */
    public Summary summaryAndReset(long nowMillis) {
        // fenetreMillis is 0 when no window was open and is clamped to 0 if nowMillis is earlier
        // than the start.
        Summary s = new Summary(posesVues, posesEvaluees, appuiAir, flags,
                plateformeInconnue, plateforme, grace,
                historiqueAbsent, mutationRecente, zoneInstable, streakMax,
                windowStartMillis < 0L ? 0L : Math.max(0L, nowMillis - windowStartMillis));
        // The new window opens even with no pose to come, so armed() stays true after the first
        // summary.
        windowStartMillis = nowMillis;
        posesVues = posesEvaluees = appuiAir = flags = 0;
        plateformeInconnue = plateforme = grace = 0;
        historiqueAbsent = mutationRecente = zoneInstable = 0;
        streakMax = 0;
        return s;
    }

    private void armer(long nowMillis) {
        if (windowStartMillis < 0L) windowStartMillis = nowMillis;
    }
}
