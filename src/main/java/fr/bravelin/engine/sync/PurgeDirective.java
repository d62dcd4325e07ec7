/*
 * Describes one purge of stored violation rows, scoped by player, check category or id, and a time
 * window, and built either from sync JSON or locally for an admin command. The scope becomes an
 * SQL WHERE fragment with a matching parameter list, and also an in-memory row test. Both use the
 * same upper bound, the smallest of createdAt, to and createdAtMax, and the same optional lower
 * bound, from.
 */
package fr.bravelin.engine.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.bravelin.checks.CheckType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record PurgeDirective(
        String id,
        String playerUuid,
        String checkType,
        Long fromMillis,
        Long toMillis,
        Long createdAtMaxMillis,
        long createdAtMillis
) {

    /**
     * With no bounds set, the upper bound is simply nowMillis.
     */
    public static PurgeDirective localAdmin(String playerUuid, String checkScope, long nowMillis) {
        return new PurgeDirective("local-admin", playerUuid, checkScope, null, null, null, nowMillis);
    }

    /**
     * Only createdAt is required; other fields may be absent or JSON null. Instant.parse throws on
     * text that is not ISO-8601.
     */
    public static PurgeDirective fromJson(JsonObject obj) {
        Long createdAt = isoToMillis(obj.get("createdAt"));
        if (createdAt == null) {
            throw new IllegalArgumentException("Directive sans createdAt: " + obj);
        }
        return new PurgeDirective(
                stringOrNull(obj.get("id")),
                stringOrNull(obj.get("playerUuid")),
                stringOrNull(obj.get("checkType")),
                isoToMillis(obj.get("from")),
                isoToMillis(obj.get("to")),
                isoToMillis(obj.get("createdAtMax")),
                createdAt
        );
    }

    private static String stringOrNull(JsonElement el) {
        return el != null && !el.isJsonNull() ? el.getAsString() : null;
    }

    private static Long isoToMillis(JsonElement el) {
        if (el == null || el.isJsonNull()) return null;
        return Instant.parse(el.getAsString()).toEpochMilli();
    }

    /**
     * Example: createdAt 1000, to 800 and createdAtMax null give 800.
     */
    public long effectiveUpperBoundMillis() {
        long bound = createdAtMillis;
        if (toMillis != null) bound = Math.min(bound, toMillis);
        if (createdAtMaxMillis != null) bound = Math.min(bound, createdAtMaxMillis);
        return bound;
    }

    /**
     * A null checkType means every check and yields an empty list. Otherwise every id whose
     * category equals checkType, ignoring case, is collected, and the raw value is also added so
     * that an exact id matches too.
     */
    public List<String> matchingCheckIds() {
        if (checkType == null) return List.of();
        List<String> ids = new ArrayList<>();
        for (CheckType t : CheckType.values()) {
            if (t.getCategory().equalsIgnoreCase(checkType)) ids.add(t.getId());
        }
        if (!ids.contains(checkType)) ids.add(checkType);
        return ids;
    }

    /**
     * The placeholder order must stay the same as in sqlParams: upper bound, player, one per check
     * id, then lower bound.
     */
    public String sqlWhere() {
        StringBuilder where = new StringBuilder("timestamp <= ?");
        if (playerUuid != null) where.append(" AND player_uuid = ?");
        List<String> checkIds = matchingCheckIds();
        if (!checkIds.isEmpty()) {
            where.append(" AND check_type IN (")
                    .append(String.join(",", Collections.nCopies(checkIds.size(), "?")))
                    .append(")");
        }
        if (fromMillis != null) where.append(" AND timestamp >= ?");
        return where.toString();
    }

    public List<Object> sqlParams() {
        List<Object> params = new ArrayList<>();
        params.add(effectiveUpperBoundMillis());
        if (playerUuid != null) params.add(playerUuid);
        params.addAll(matchingCheckIds());
        if (fromMillis != null) params.add(fromMillis);
        return params;
    }

    /**
     * Mirrors the SQL filter, but here the player and check comparisons ignore case.
     */
    public boolean matches(String rowPlayerUuid, String rowCheckId, long rowTimestampMillis) {
        if (rowTimestampMillis > effectiveUpperBoundMillis()) return false;
        if (fromMillis != null && rowTimestampMillis < fromMillis) return false;
        return coversPlayer(rowPlayerUuid) && coversCheck(rowCheckId);
    }

    public boolean coversPlayer(String rowPlayerUuid) {
        return playerUuid == null || playerUuid.equalsIgnoreCase(rowPlayerUuid);
    }

    public boolean coversCheck(String rowCheckId) {
        List<String> ids = matchingCheckIds();
        // An empty id list means no check filter, so every row is covered.
        if (ids.isEmpty()) return true;
        for (String id : ids) {
            if (id.equalsIgnoreCase(rowCheckId)) return true;
        }
        return false;
    }

    /**
     * Human-readable scope for chat, in French.
     */
    public String describeScope() {
        return (playerUuid == null ? "tous les joueurs" : "joueur " + playerUuid)
                + ", "
                + (checkType == null ? "tous les checks" : "check " + checkType)
                + ", jusqu'à t=" + effectiveUpperBoundMillis();
    }
}
