/*
 * Counts, for one player, the INVENTORYMOVE ticks seen over a ten-minute window: onTick adds each
 * tick with its contradiction streak and flag, armed and windowElapsed tell the caller when a
 * window is open and over, and summaryAndReset returns a snapshot and restarts the counters.
 */
package fr.bravelin.engine.inventory;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Agrégation de l'ombre INVENTORYMOVE par joueur sur une fenêtre de
 * {@link #WINDOW_MILLIS} : ticks vus, ticks en contradiction, streak
 * maximal et flags.
 */
public final class InventoryMoveShadowStats {

    /**
     * 600 000 ms is ten minutes.
     */
    public static final long WINDOW_MILLIS = 600_000L;

    /**
     * -1 means no tick seen yet; the first onTick opens the window at its own time.
     */
    private long windowStartMillis = -1L;
    private int ticksVus;
    private int ticksEnContradiction;
    private int contradictionMax;
    private int flags;

    /** Un tick vu, avec le streak de contradiction courant. */
    public void onTick(int contradictionTicks, boolean flagged, long nowMillis) {
        if (windowStartMillis < 0L) {
            windowStartMillis = nowMillis;
        }
        ticksVus++;
        // A three-tick streak reports 1, 2, 3, so it adds 3 to ticksEnContradiction and sets
        // contradictionMax to 3.
        if (contradictionTicks > 0) {
            ticksEnContradiction++;
            if (contradictionTicks > contradictionMax) {
                contradictionMax = contradictionTicks;
            }
        }
        if (flagged) {
            flags++;
        }
    }

    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    public boolean windowElapsed(long nowMillis) {
        // Always false before the first tick, whatever nowMillis is.
        return windowStartMillis >= 0L && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    public record Summary(int ticksVus, int ticksEnContradiction, int contradictionMax, int seuilTicks, int flags,
                          long fenetreMillis) {

        /** Ligne texte du résumé. */
        public String text() {
            return String.format(Locale.ROOT,
                    "ticksVus=%d ticksEnContradiction=%d contradictionMax=%d seuilTicks=%d flags=%d fenetreMillis=%d",
                    ticksVus, ticksEnContradiction, contradictionMax, seuilTicks, flags, fenetreMillis);
        }

        /** Mêmes valeurs pour les exports. */
        public Map<String, Object> valeurs() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ticksVus", ticksVus);
            m.put("ticksEnContradiction", ticksEnContradiction);
            m.put("contradictionMax", contradictionMax);
            m.put("seuilTicks", seuilTicks);
            m.put("flags", flags);
            m.put("fenetreMillis", fenetreMillis);
            return m;
        }
    }

    public Summary summaryAndReset(long nowMillis) {
        long debut = windowStartMillis;
        // seuilTicks carries CONTRADICTION_TICKS so each summary shows the threshold it was judged
        // against; the length is 0 if the window never opened and is clamped to 0 if the clock
        // went back.
        Summary resume = new Summary(ticksVus, ticksEnContradiction, contradictionMax,
                InventoryMoveInvariants.CONTRADICTION_TICKS, flags,
                debut < 0L ? 0L : Math.max(0L, nowMillis - debut));
        // The next window starts at nowMillis, so the stats stay armed even if no tick follows.
        windowStartMillis = nowMillis;
        ticksVus = 0;
        ticksEnContradiction = 0;
        contradictionMax = 0;
        flags = 0;
        return resume;
    }
}
