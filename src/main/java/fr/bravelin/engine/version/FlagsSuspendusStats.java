package fr.bravelin.engine.version;

import java.util.Map;
import java.util.TreeMap;

/**
 * Compteur agrégé des flags avalés pendant une suspension des contrôles, par fenêtre de temps :
 * une ligne de résumé par fenêtre plutôt qu'une ligne par flag suspendu.
 */
public final class FlagsSuspendusStats {

    /** Durée d'une fenêtre d'agrégation : 10 minutes. */
    public static final long WINDOW_MILLIS = 10L * 60L * 1000L;

    private long windowStartMillis = -1L;
    private final Map<String, Integer> parCheck = new TreeMap<>();
    private int total;

    /** Note un flag avalé par {@code check} à ces millis ; ouvre la fenêtre si besoin. */
    public void noter(String check, long nowMillis) {
        // The window starts at the first note, not on a clock boundary. A first note at 1000 is
        // elapsed from 601000.
        if (windowStartMillis < 0L) windowStartMillis = nowMillis;
        parCheck.merge(check, 1, Integer::sum);
        total++;
    }

    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    public boolean windowElapsed(long nowMillis) {
        // Always false while no window is open.
        return windowStartMillis >= 0L && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    /**
     * Vide les compteurs ET la fenêtre (la prochaine note la rouvre) et renvoie le résumé,
     * ou null si aucune fenêtre n'est ouverte.
     */
    public Map<String, Object> vider(long nowMillis) {
        if (windowStartMillis < 0L) return null;
        Map<String, Object> resume = new TreeMap<>();
        resume.put("flagsSuspendus", total);
        // This is a copy, so the clear below does not empty the returned summary.
        resume.put("parCheck", new TreeMap<>(parCheck));
        // This is the real elapsed span, which can exceed WINDOW_MILLIS if emptied late.
        resume.put("fenetreMillis", nowMillis - windowStartMillis);
        windowStartMillis = -1L;
        parCheck.clear();
        total = 0;
        return resume;
    }
}
