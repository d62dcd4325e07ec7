/*
 * Resolves the player part of a purge to a UUID, or to the reason it cannot be resolved.
 * fromCommand handles the typed name: null means all players, blank means not found, and an online
 * UUID wins over a literal UUID. Otherwise the name must be looked up in history, where
 * fromHistory decides from the UUIDs found. The constructor makes a UUID present exactly when the
 * kind is RESOLVED. directiveUuid then refuses non-executable kinds, and for ALL_PLAYERS it
 * returns null, which PurgeDirective treats as every player.
 */
package fr.bravelin.engine.sync;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public record PurgeTarget(Kind kind, String uuid, List<String> candidates) {

    public enum Kind { ALL_PLAYERS, RESOLVED, NEEDS_HISTORY, AMBIGUOUS, NOT_FOUND }

    private static final PurgeTarget ALL = new PurgeTarget(Kind.ALL_PLAYERS, null, List.of());

    public PurgeTarget {
        candidates = candidates == null ? List.of() : List.copyOf(candidates);
        if (kind == Kind.RESOLVED && (uuid == null || uuid.isBlank())) {
            throw new IllegalArgumentException("RESOLVED sans UUID");
        }
        if (kind != Kind.RESOLVED && uuid != null) {
            throw new IllegalArgumentException("UUID sur un état non résolu: " + kind);
        }
    }

    public static PurgeTarget fromCommand(String requestedName, String onlineUuid) {
        if (requestedName == null) return ALL;
        if (requestedName.isBlank()) {
            return new PurgeTarget(Kind.NOT_FOUND, null, List.of());
        }
        if (onlineUuid != null && !onlineUuid.isBlank()) {
            return new PurgeTarget(Kind.RESOLVED, onlineUuid, List.of());
        }
        String literal = canonicalUuidOrNull(requestedName);
        if (literal != null) {
            return new PurgeTarget(Kind.RESOLVED, literal, List.of());
        }
        return new PurgeTarget(Kind.NEEDS_HISTORY, null, List.of());
    }

    public static PurgeTarget fromHistory(List<String> knownUuids) {
        if (knownUuids == null || knownUuids.isEmpty()) {
            return new PurgeTarget(Kind.NOT_FOUND, null, List.of());
        }
        // Several matches are handed back as candidates rather than picking one.
        if (knownUuids.size() > 1) {
            return new PurgeTarget(Kind.AMBIGUOUS, null, knownUuids);
        }
        String only = knownUuids.get(0);
        // A single blank entry counts as no match.
        if (only == null || only.isBlank()) {
            return new PurgeTarget(Kind.NOT_FOUND, null, List.of());
        }
        return new PurgeTarget(Kind.RESOLVED, only, List.of());
    }

    public boolean isExecutable() {
        return kind == Kind.ALL_PLAYERS || kind == Kind.RESOLVED;
    }

    public String directiveUuid() {
        if (!isExecutable()) {
            throw new IllegalStateException(
                    "Cible non résolue (" + kind + ") : aucune purge ne doit en découler");
        }
        return uuid;
    }

    private static String canonicalUuidOrNull(String raw) {
        try {
            // Lower-casing first makes the returned text the lower-case form that UUID.toString
            // produces. Text UUID.fromString rejects falls through to the history lookup.
            return UUID.fromString(raw.toLowerCase(Locale.ROOT)).toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
