/*
 * Turns purge command arguments into a plan. Permission is checked first. Then comes either a
 * single keyword (confirm, cancel, all) or pairs of player/check flags, with the check name
 * resolved against the known check categories and ids.
 */
package fr.bravelin.engine.sync;

import fr.bravelin.checks.CheckType;

import java.util.Locale;

public record PurgePlan(Kind kind, String playerName, String checkScope, String rejectedRaw) {

    public enum Kind { DENIED, USAGE, UNKNOWN_CHECK, SCOPE, CONFIRM, CANCEL }

    private static final PurgePlan DENIED = new PurgePlan(Kind.DENIED, null, null, null);
    private static final PurgePlan USAGE = new PurgePlan(Kind.USAGE, null, null, null);

    public static PurgePlan parse(String[] args, boolean hasPurgePermission) {
        if (!hasPurgePermission) return DENIED;
        if (args.length == 0) return USAGE;

        if (args.length == 1) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "confirm" -> new PurgePlan(Kind.CONFIRM, null, null, null);
                case "cancel" -> new PurgePlan(Kind.CANCEL, null, null, null);
                case "all" -> new PurgePlan(Kind.SCOPE, null, null, null);
                default -> USAGE;
            };
        }

        // Flags come in pairs, so an odd count such as "player Steve check" is malformed.
        if (args.length % 2 != 0) return USAGE;

        String player = null;
        String checkRaw = null;

        for (int i = 0; i < args.length; i += 2) {
            // Flag names ignore case; values are kept as typed.
            String flag = args[i].toLowerCase(Locale.ROOT);
            String value = args[i + 1];
            switch (flag) {
                case "player" -> {
                    // A repeated flag or a blank value makes the command malformed.
                    if (player != null || value.isBlank()) return USAGE;
                    player = value;
                }
                case "check" -> {
                    if (checkRaw != null || value.isBlank()) return USAGE;
                    checkRaw = value;
                }
                default -> {
                    return USAGE;
                }
            }
        }

        String scope = null;
        if (checkRaw != null) {
            scope = resolveCheckScope(checkRaw);
            // The unresolved text is kept so it can be shown back to the user.
            if (scope == null) return new PurgePlan(Kind.UNKNOWN_CHECK, null, null, checkRaw);
        }

        return new PurgePlan(Kind.SCOPE, player, scope, null);
    }

    /**
     * Categories are tried before ids, so a name that is both resolves to the category. The
     * CheckType spelling is returned, not the user's.
     */
    public static String resolveCheckScope(String raw) {
        if (raw == null || raw.isBlank()) return null;
        for (CheckType t : CheckType.values()) {
            if (t.getCategory().equalsIgnoreCase(raw)) return t.getCategory();
        }
        for (CheckType t : CheckType.values()) {
            if (t.getId().equalsIgnoreCase(raw)) return t.getId();
        }
        return null;
    }

    /**
     * Among plans built by parse, only the single word "all" gives this, because every flag pair
     * sets a player or a check.
     */
    public boolean isGlobal() {
        return kind == Kind.SCOPE && playerName == null && checkScope == null;
    }
}
