/*
 * Holds at most one purge per sender awaiting confirmation, each expiring a window after it is
 * armed (30 seconds by default). A per-sender sequence guards against stale preparations.
 * beginPreparation hands out a token, and arm stores the purge only while that token is still the
 * latest. take and cancel advance the sequence, so a preparation still running can no longer arm.
 * They also remove the sender's entry and evict other senders' expired ones.
 */
package fr.bravelin.engine.sync;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class PurgePendingStore {

    public static final long DEFAULT_WINDOW_MILLIS = 30_000L;

    public record Pending(
            PurgeDirective directive,
            String description,
            int preview,
            Map<String, SessionViolationCounters> countersAtBound,
            long expiresAtMillis
    ) {
        public Pending {
            // Map.copyOf freezes the snapshot and rejects null keys or values.
            countersAtBound = countersAtBound == null ? Map.of() : Map.copyOf(countersAtBound);
        }

        public boolean isExpired(long nowMillis) {
            // Strictly after: at exactly expiresAtMillis the entry is still live.
            return nowMillis > expiresAtMillis;
        }
    }

    private final long windowMillis;
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    /**
     * Latest token issued per sender; it only grows.
     */
    private final Map<String, Long> sequence = new ConcurrentHashMap<>();

    public PurgePendingStore() {
        this(DEFAULT_WINDOW_MILLIS);
    }

    public PurgePendingStore(long windowMillis) {
        this.windowMillis = windowMillis;
    }

    public long windowMillis() {
        return windowMillis;
    }

    public long beginPreparation(String senderKey) {
        // The first call for a sender returns 1, and each later call adds one.
        return sequence.merge(senderKey, 1L, Long::sum);
    }

    public boolean arm(String senderKey, long token, PurgeDirective directive, String description,
                    int preview, Map<String, SessionViolationCounters> countersAtBound, long nowMillis) {
        // Example: preparation A gets token 1 and a later one gets 2, so arming with 1 returns
        // false and nothing is stored.
        if (!isCurrent(senderKey, token)) return false;
        pending.put(senderKey,
                new Pending(directive, description, preview, countersAtBound, nowMillis + windowMillis));
        // Only other senders' expired entries are dropped; the sender's own fresh entry is kept.
        evictExpiredOthers(senderKey, nowMillis);
        return true;
    }

    public Optional<Pending> take(String senderKey, long nowMillis) {
        // Bumping the sequence invalidates any token issued before this take. take does not test
        // the sender's own entry for expiry.
        beginPreparation(senderKey);
        Pending taken = pending.remove(senderKey);
        evictExpiredOthers(senderKey, nowMillis);
        return Optional.ofNullable(taken);
    }

    public boolean cancel(String senderKey, long nowMillis) {
        // True when something was pending; it also voids any preparation still in flight.
        return take(senderKey, nowMillis).isPresent();
    }

    public int size() {
        return pending.size();
    }

    private boolean isCurrent(String senderKey, long token) {
        Long current = sequence.get(senderKey);
        return current != null && current == token;
    }

    private void evictExpiredOthers(String senderKey, long nowMillis) {
        pending.entrySet().removeIf(
                e -> !e.getKey().equals(senderKey) && e.getValue().isExpired(nowMillis));
    }
}
