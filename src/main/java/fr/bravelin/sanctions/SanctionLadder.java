/*
 * Reads per-check punishment policies from loosely typed configuration data (lists, maps and boxed
 * numbers). Every step is validated, and each rejected item is reported through a callback instead
 * of throwing. parsePolicies checks each policy and hands its step list to parseSteps, which
 * relies on asInt and describe. toConfigList turns the result back into the same list-of-maps
 * shape. select picks the step reached for a violation count, and applyTokens, sanitizeToken and
 * formatDuration build the sanction text. All members are static, and none keeps mutable state.
 */
package fr.bravelin.sanctions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class SanctionLadder {

    /**
     * Limit on a command's length, measured after trimming.
     */
    public static final int MAX_COMMAND_LENGTH = 256;

    /**
     * Lowest accepted value for a step's "at" violation count (inclusive).
     */
    public static final int MIN_AT = 1;

    public static final int MAX_AT = 1000;

    /**
     * Counts accepted steps only, so invalid entries do not use up a slot.
     */
    public static final int MAX_STEPS_PER_CHECK = 10;

    /**
     * Inclusive upper bound for a BAN step's "duration-minutes".
     */
    public static final int MAX_DURATION_MINUTES = 5256000;

    public static final int MAX_MESSAGE_LENGTH = 512;

    /**
     * Maximum number of characters sanitizeToken keeps.
     */
    public static final int MAX_TOKEN_LENGTH = 32;

    private SanctionLadder() {
    }

    public enum Action {
        WARN, KICK, BAN, COMMAND;

        /**
         * Matching trims the text and ignores case, so " kick " gives KICK. Null or any unknown
         * name gives null, which callers treat as a rejection.
         */
        public static Action parse(String raw) {
            if (raw == null) {
                return null;
            }
            String normalise = raw.trim().toUpperCase(Locale.ROOT);
            for (Action action : values()) {
                if (action.name().equals(normalise)) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * durationMinutes is 0 unless the action is BAN, and command is null unless the action is
     * COMMAND.
     */
    public record Step(int at, Action action, int durationMinutes, String command) {
    }

    /**
     * Returns a map in configuration order. Each value holds the check's valid steps, sorted
     * ascending by "at" and immutable. If raw is not a list, the result is an empty map and one
     * rejection is reported. A policy with no valid step is left out entirely.
     */
    public static Map<String, List<Step>> parsePolicies(Object raw, Consumer<String> onReject) {
        Map<String, List<Step>> out = new LinkedHashMap<>();

        if (!(raw instanceof List<?> policies)) {
            onReject.accept("punishments.policies ignorée : une liste de politiques est attendue, reçu "
                    + describe(raw) + ".");
            return out;
        }

        Set<String> seenChecks = new HashSet<>();
        for (Object item : policies) {
            if (!(item instanceof Map<?, ?> policy)) {
                onReject.accept("Politique de sanction ignorée : objet attendu, reçu " + describe(item) + ".");
                continue;
            }
            Object rawCheck = policy.get("check");
            if (!(rawCheck instanceof String check) || check.trim().isEmpty()) {
                onReject.accept("Politique de sanction ignorée : champ 'check' absent ou vide.");
                continue;
            }
            String checkKey = check.trim();
            // A check name is claimed by its first occurrence even if that policy is later dropped
            // for having no usable steps. Any later duplicate is still rejected, and names are
            // compared after trimming and with case.
            if (!seenChecks.add(checkKey)) {
                onReject.accept("Politique de sanction ignorée : le check « " + checkKey
                        + " » apparaît deux fois (la première est conservée).");
                continue;
            }

            Object rawSteps = policy.get("steps");
            if (!(rawSteps instanceof List<?> steps) || steps.isEmpty()) {
                onReject.accept("Politique « " + checkKey
                        + " » ignorée : 'steps' absent, vide ou non-liste.");
                continue;
            }

            List<Step> parsed = parseSteps(checkKey, steps, onReject);
            if (!parsed.isEmpty()) {
                parsed.sort(Comparator.comparingInt(Step::at));
                out.put(checkKey, List.copyOf(parsed));
            }
        }
        return out;
    }

    /**
     * Each bad step is reported and skipped while the others are still parsed. Once 10 steps are
     * accepted, every remaining entry is rejected with the limit message, whatever its content.
     */
    private static List<Step> parseSteps(String checkKey, List<?> rawSteps, Consumer<String> onReject) {
        List<Step> accepted = new ArrayList<>();
        Set<Integer> seenAt = new HashSet<>();
        for (Object rawStep : rawSteps) {
            if (accepted.size() >= MAX_STEPS_PER_CHECK) {
                onReject.accept("Palier de « " + checkKey + " » rejeté : au-delà de "
                        + MAX_STEPS_PER_CHECK + " paliers pour un même check.");
                continue;
            }
            if (!(rawStep instanceof Map<?, ?> step)) {
                onReject.accept("Palier de « " + checkKey + " » rejeté : objet attendu, reçu "
                        + describe(rawStep) + ".");
                continue;
            }
            // Only boxed integral types are accepted, so a string "3" or a double 3.0 is rejected.
            Integer at = asInt(step.get("at"));
            if (at == null) {
                onReject.accept("Palier de « " + checkKey + " » rejeté : 'at' n'est pas un entier ("
                        + describe(step.get("at")) + ").");
                continue;
            }
            if (at < MIN_AT || at > MAX_AT) {
                onReject.accept("Palier de « " + checkKey + " » rejeté : 'at' = " + at
                        + " hors de [" + MIN_AT + ", " + MAX_AT + "].");
                continue;
            }
            // seenAt is filled only after a step fully validates. An invalid first entry at some
            // threshold therefore does not block a later valid one at the same threshold.
            if (seenAt.contains(at)) {
                onReject.accept("Palier de « " + checkKey + " » rejeté : deux paliers à "
                        + at + " détections, le second ne se déclencherait jamais.");
                continue;
            }

            Object rawAction = step.get("action");
            // A non-string action is passed on as null and reported as unknown.
            Action action = Action.parse(rawAction instanceof String actionText ? actionText : null);
            if (action == null) {
                onReject.accept("Palier " + at + " de « " + checkKey
                        + " » rejeté : action inconnue (" + describe(rawAction) + ").");
                continue;
            }

            int durationMinutes = 0;
            String command = null;
            if (action == Action.BAN) {
                Object rawDuration = step.get("duration-minutes");
                // A missing duration leaves 0, which formatDuration shows as "définitif". A
                // duration on a non-BAN step is ignored.
                if (rawDuration != null) {
                    Integer minutes = asInt(rawDuration);
                    if (minutes == null) {
                        onReject.accept("Palier " + at + " de « " + checkKey
                                + " » rejeté : 'duration-minutes' n'est pas un entier ("
                                + describe(rawDuration) + ").");
                        continue;
                    }
                    if (minutes < 0) {
                        onReject.accept("Palier " + at + " de « " + checkKey
                                + " » rejeté : durée négative (" + minutes + ").");
                        continue;
                    }
                    if (minutes > MAX_DURATION_MINUTES) {
                        onReject.accept("Palier " + at + " de « " + checkKey
                                + " » rejeté : durée " + minutes
                                + " min au-delà du maximum (" + MAX_DURATION_MINUTES + " min).");
                        continue;
                    }
                    durationMinutes = minutes;
                }
            }
            if (action == Action.COMMAND) {
                Object rawCommand = step.get("command");
                String candidate = rawCommand instanceof String commandText ? commandText : null;
                if (!isValidCommand(candidate)) {
                    onReject.accept("Palier " + at + " de « " + checkKey
                            + " » rejeté : commande invalide (vide, multi-lignes, préfixée d'un « / » ou trop longue).");
                    continue;
                }
                command = candidate.trim();
            }

            seenAt.add(at);
            accepted.add(new Step(at, action, durationMinutes, command));
        }
        return accepted;
    }

    /**
     * Writes the lower-case action name, plus "duration-minutes" only for BAN and "command" only
     * for COMMAND. Parsing the output again with parsePolicies gives equal steps.
     */
    public static List<Map<String, Object>> toConfigList(Map<String, List<Step>> policies) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, List<Step>> entry : policies.entrySet()) {
            List<Map<String, Object>> steps = new ArrayList<>();
            for (Step step : entry.getValue()) {
                Map<String, Object> serialized = new LinkedHashMap<>();
                serialized.put("at", step.at());
                serialized.put("action", step.action().name().toLowerCase(Locale.ROOT));
                if (step.action() == Action.BAN) {
                    serialized.put("duration-minutes", step.durationMinutes());
                }
                if (step.action() == Action.COMMAND) {
                    serialized.put("command", step.command());
                }
                steps.add(serialized);
            }
            Map<String, Object> policy = new LinkedHashMap<>();
            policy.put("check", entry.getKey());
            policy.put("steps", steps);
            out.add(policy);
        }
        return out;
    }

    /**
     * Every check applies to the trimmed text. For example, " say hi " is valid, while "/ban x"
     * and a command with an inner line break are not.
     */
    public static boolean isValidCommand(String cmd) {
        if (cmd == null) {
            return false;
        }
        String trimmed = cmd.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_COMMAND_LENGTH) {
            return false;
        }
        // trim has already removed leading and trailing CR and LF, so this catches only line
        // breaks inside the command.
        if (trimmed.indexOf('\r') >= 0 || trimmed.indexOf('\n') >= 0) {
            return false;
        }
        return !trimmed.startsWith("/");
    }

    /**
     * Returns the step with the highest "at" that does not exceed violations, whatever the list
     * order. Example: with steps at 3, 5 and 10, a count of 7 gives the step at 5. A count of 2
     * gives null, and a null list also gives null.
     */
    public static Step select(List<Step> steps, int violations) {
        if (steps == null) {
            return null;
        }
        Step best = null;
        for (Step step : steps) {
            if (step.at() <= violations && (best == null || step.at() > best.at())) {
                best = step;
            }
        }
        return best;
    }

    /**
     * Keeps only ASCII letters, digits, '_', '.' and '-', up to 32 kept characters. For example,
     * "a b!c" gives "abc". Null, or input where nothing is kept, gives "?".
     */
    public static String sanitizeToken(String value) {
        if (value == null) {
            return "?";
        }
        StringBuilder out = new StringBuilder(Math.min(value.length(), MAX_TOKEN_LENGTH));
        // The loop stops once 32 characters are kept, not after 32 are scanned, so skipped
        // characters do not shorten the result.
        for (int i = 0; i < value.length() && out.length() < MAX_TOKEN_LENGTH; i++) {
            char c = value.charAt(i);
            boolean autorise = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-';
            if (autorise) {
                out.append(c);
            }
        }
        return out.isEmpty() ? "?" : out.toString();
    }

    /**
     * Indexes line up with the values array built in applyTokens.
     */
    private static final String[] TOKEN_NAMES = {"%player%", "%check%", "%violations%", "%duration%"};

    /**
     * Substitutes in one left-to-right pass, and inserted values are never rescanned. Only the
     * player is sanitized, while check and duration are inserted as given, with null becoming "".
     * Example: "%player% x%violations%" with player "a b" and 4 violations gives "ab x4".
     */
    public static String applyTokens(String template, String player, String check,
                                     int violations, String duration) {
        if (template == null) {
            return "";
        }
        String[] values = {
                sanitizeToken(player),
                check == null ? "" : check,
                String.valueOf(violations),
                duration == null ? "" : duration
        };
        StringBuilder out = new StringBuilder(template.length() + 32);
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            int matched = -1;
            for (int k = 0; k < TOKEN_NAMES.length; k++) {
                if (template.startsWith(TOKEN_NAMES[k], i)) {
                    matched = k;
                    break;
                }
            }
            // A '%' that starts no known token is copied and the scan moves one character on. So
            // "100%%check%" gives "100%" followed by the check name.
            if (matched < 0) {
                out.append(c);
                i++;
            } else {
                out.append(values[matched]);
                i += TOKEN_NAMES[matched].length();
            }
        }
        return out.toString();
    }

    /**
     * Uses the largest unit that divides exactly: 2880 gives "2 jours", 120 gives "2 heures", and
     * 90 gives "90 minutes". Zero or a negative value gives "définitif".
     */
    public static String formatDuration(int minutes) {
        if (minutes <= 0) {
            return "définitif";
        }
        if (minutes % (60 * 24) == 0) {
            int jours = minutes / (60 * 24);
            return jours + (jours > 1 ? " jours" : " jour");
        }
        if (minutes % 60 == 0) {
            int heures = minutes / 60;
            return heures + (heures > 1 ? " heures" : " heure");
        }
        return minutes + (minutes > 1 ? " minutes" : " minute");
    }

    /**
     * A Long outside the int range, like any other type, gives null, so the caller reports it as
     * "not an integer".
     */
    private static Integer asInt(Object value) {
        if (value instanceof Integer i) {
            return i;
        }
        if (value instanceof Long l) {
            return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (int) (long) l : null;
        }
        if (value instanceof Short s) {
            return (int) s;
        }
        if (value instanceof Byte b) {
            return (int) b;
        }
        return null;
    }

    /**
     * Only the type name goes into rejection messages, never the value itself.
     */
    private static String describe(Object value) {
        return value == null ? "null" : value.getClass().getSimpleName();
    }
}
