/*
 * Collects per-tick omni-sprint figures over a ten-minute window for periodic reporting. The first
 * onTick starts the window. Callers check windowElapsed and then call summaryAndReset, which
 * returns the counters with the threshold and the actual window length, and restarts counting from
 * nowMillis.
 */
package fr.bravelin.engine.sprint;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class OmniSprintShadowStats {

    public static final long WINDOW_MILLIS = 600_000L;

    private long windowStartMillis = -1L;

    private int ticksVus;
    private int ticksEnContradiction;
    private int contradictionMax;
    private int flags;

    /**
     * Any non-zero streak counts as a contradiction tick. contradictionMax keeps the longest
     * streak seen in the window.
     */
    public void onTick(int contradictionTicks, boolean flagged, long nowMillis) {
        if (windowStartMillis < 0L) {
            windowStartMillis = nowMillis;
        }
        ticksVus++;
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
        return windowStartMillis >= 0L
                && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    public record Summary(
            int ticksVus,
            int ticksEnContradiction,
            int contradictionMax,
            int seuilTicks,
            int flags,
            long fenetreMillis
    ) {
        public String text() {
            return String.format(Locale.ROOT,
                    "ticksVus=%d ticksEnContradiction=%d contradictionMax=%d "
                            + "seuilTicks=%d flags=%d fenetreMillis=%d",
                    ticksVus, ticksEnContradiction, contradictionMax,
                    seuilTicks, flags, fenetreMillis
            );
        }

        /**
         * LinkedHashMap keeps the keys in the same order as text().
         */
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

    /**
     * The window length is measured from the stored start, or is 0 if no tick ever armed the
     * window. The threshold is copied in so a report shows which limit applied.
     */
    public Summary summaryAndReset(long nowMillis) {
        long debut = windowStartMillis;
        Summary resume = new Summary(
                ticksVus,
                ticksEnContradiction,
                contradictionMax,
                OmniSprintInvariants.CONTRADICTION_TICKS,
                flags,
                debut < 0L ? 0L : Math.max(0L, nowMillis - debut)
        );
        windowStartMillis = nowMillis;
        ticksVus = 0;
        ticksEnContradiction = 0;
        contradictionMax = 0;
        flags = 0;
        return resume;
    }
}
