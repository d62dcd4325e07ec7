package fr.bravelin.engine.scaffold;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mémoire bornée des positions récemment touchées par un changement de bloc,
 * indexée par monde puis par position.
 *
 * Quand la table reste pleine après purge, elle est vidée et toutes les
 * positions sont tenues pour récentes pendant la fenêtre.
 */
public final class BlockMutationTracker {

    /** Capacité plafond de la table. */
    private static final int CAPACITY = 4096;

    /** Durée pendant laquelle une mutation reste récente. */
    private static final long WINDOW_MILLIS = 2_000L;

    private record Key(long worldToken, long encodedPos) {}
    private record Entry(long timestampMillis, UUID placer) {}

    private final Map<Key, Entry> mutations = new ConcurrentHashMap<>();
    /**
     * Long.MIN_VALUE means never saturated, because no nowMillis is below it.
     */
    private volatile long saturatedUntilMillis = Long.MIN_VALUE;

    /** Enregistre un changement de bloc à `encodedPos` dans `worldToken` à l'instant `nowMillis`. */
    public void record(long worldToken, long encodedPos, long nowMillis) {
        insert(worldToken, encodedPos, nowMillis, null);
    }

    /** Comme {@link #record}, mais en gardant l'identité de l'auteur de la mutation. */
    public void recordPlayerPlacement(long worldToken, long encodedPos, UUID placer, long nowMillis) {
        insert(worldToken, encodedPos, nowMillis, placer);
    }

    private void insert(long worldToken, long encodedPos, long nowMillis, UUID placer) {
        // While saturated, inserts store nothing and push the end forward. A steady stream of
        // mutations less than 2 s apart therefore keeps every position reported as recent.
        if (nowMillis < saturatedUntilMillis) {
            // Toujours saturé : chaque mutation prolonge la saturation.
            saturatedUntilMillis = nowMillis + WINDOW_MILLIS;
            return;
        }
        if (mutations.size() >= CAPACITY) {
            // The purge only runs once the table is full. Until then stale entries stay in the map
            // but read as absent, since lookups check their age.
            mutations.values().removeIf(entry -> nowMillis - entry.timestampMillis() >= WINDOW_MILLIS);
            if (mutations.size() >= CAPACITY) {
                // Toujours pleine après purge : on vide la table et on aveugle tout
                // pendant la fenêtre.
                saturatedUntilMillis = nowMillis + WINDOW_MILLIS;
                mutations.clear();
                return;
            }
        }
        // A later mutation at the same position replaces the entry. A call to record() then drops
        // any earlier placer.
        mutations.put(new Key(worldToken, encodedPos), new Entry(nowMillis, placer));
    }

    /**
     * La position a-t-elle changé récemment, quel qu'en soit l'auteur ; toujours vrai pendant
     * la saturation.
     */
    public boolean isRecent(long worldToken, long encodedPos, long nowMillis) {
        if (nowMillis < saturatedUntilMillis) {
            return true;
        }
        Entry entry = mutations.get(new Key(worldToken, encodedPos));
        return entry != null && nowMillis - entry.timestampMillis() < WINDOW_MILLIS;
    }

    /**
     * Vrai si une mutation récente à cette position est d'auteur inconnu ou d'un autre joueur
     * que `player` ; toujours vrai pendant la saturation.
     */
    public boolean isBlindingFor(long worldToken, long encodedPos, UUID player, long nowMillis) {
        if (nowMillis < saturatedUntilMillis) {
            return true;
        }
        Entry entry = mutations.get(new Key(worldToken, encodedPos));
        if (entry == null || nowMillis - entry.timestampMillis() >= WINDOW_MILLIS) {
            return false;
        }
        // A null player never matches, so it is always blinded by a recent mutation.
        return entry.placer() == null || !entry.placer().equals(player);
    }

    /** Taille courante de la table. */
    public int trackedCount() {
        return mutations.size();
    }
}
