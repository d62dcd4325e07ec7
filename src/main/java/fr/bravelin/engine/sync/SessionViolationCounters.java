/*
 * Snapshot of a session's per-check violation counts from its start time; unknown checks read as
 * zero.
 */
package fr.bravelin.engine.sync;

import java.util.Map;

public record SessionViolationCounters(long sessionStartMillis, Map<String, Integer> counters) {

    public SessionViolationCounters {
        counters = counters == null ? Map.of() : Map.copyOf(counters);
    }

    public int at(String checkId) {
        Integer value = counters.get(checkId);
        return value == null ? 0 : value;
    }
}
