/*
 * Holds an unmodifiable map from entity id to hitbox history, rebuilt as a new snapshot each tick.
 * advance carries forward only the entities present this tick, appending each one's box and
 * trimming old samples, so an entity absent for a tick loses its history. Empty results share the
 * EMPTY instance.
 */
package fr.bravelin.engine.combat;

import fr.bravelin.engine.world.Aabb;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class EntityHistorySnapshot {

    public static final EntityHistorySnapshot EMPTY =
            new EntityHistorySnapshot(Collections.emptyMap());

    private final Map<Integer, EntityHitboxHistory> histories;

    private EntityHistorySnapshot(Map<Integer, EntityHitboxHistory> histories) {
        this.histories = histories;
    }

    public static EntityHistorySnapshot of(Map<Integer, EntityHitboxHistory> histories) {
        if (histories.isEmpty()) {
            return EMPTY;
        }
        // Copies the caller's map so later changes to it do not reach the snapshot.
        return new EntityHistorySnapshot(Collections.unmodifiableMap(new HashMap<>(histories)));
    }

    public static EntityHistorySnapshot advance(EntityHistorySnapshot prev,
            Map<Integer, Aabb> presentsThisTick,
            long tickMillis,
            long historyWindowMillis,
            int maxSamples) {
        long minTime = tickMillis - historyWindowMillis;
        Map<Integer, EntityHitboxHistory> next = new HashMap<>();
        for (Map.Entry<Integer, Aabb> entry : presentsThisTick.entrySet()) {
            EntityHitboxHistory history = prev.get(entry.getKey());
            if (history == null) {
                // A newly seen entity starts from the shared empty history.
                history = EntityHitboxHistory.EMPTY;
            }
            next.put(entry.getKey(),
                    history.append(tickMillis, entry.getValue(), maxSamples, minTime));
        }
        return ofPossede(next);
    }

    /**
     * Wraps without copying, so the caller must not change the map afterwards.
     */
    static EntityHistorySnapshot ofPossede(Map<Integer, EntityHitboxHistory> histories) {
        if (histories.isEmpty()) {
            return EMPTY;
        }
        return new EntityHistorySnapshot(Collections.unmodifiableMap(histories));
    }

    public EntityHitboxHistory get(int entityId) {
        // Returns null for an id not present in the last advance.
        return histories.get(entityId);
    }

    public Collection<EntityHitboxHistory> histories() {
        return histories.values();
    }

    public int size() {
        return histories.size();
    }
}
