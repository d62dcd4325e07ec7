/*
 * Display record of a violation for the GUI: player, check type, violation count, info text, and a
 * timestamp that defaults to the current time when not given. getTimeAgo formats the age in
 * French, using only the largest whole unit.
 */
package fr.bravelin.data;

import fr.bravelin.checks.CheckType;

import java.util.UUID;

/**
 * Représente un log de violation (pour GUI)
 */
public class ViolationLog {

    private final UUID playerUuid;
    private final String playerName;
    private final CheckType checkType;
    private final int violations;
    private final String info;
    private final long timestamp;

    public ViolationLog(UUID playerUuid, String playerName, CheckType checkType, int violations, String info) {
        this(playerUuid, playerName, checkType, violations, info, System.currentTimeMillis());
    }

    public ViolationLog(UUID playerUuid, String playerName, CheckType checkType, int violations, String info, long timestamp) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.checkType = checkType;
        this.violations = violations;
        this.info = info;
        this.timestamp = timestamp;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public CheckType getCheckType() {
        return checkType;
    }

    public int getViolations() {
        return violations;
    }

    public String getInfo() {
        return info;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Retourne le temps écoulé depuis cette violation
     */
    public String getTimeAgo() {
        // Integer division truncates, and only the largest non-zero unit is shown. Example:
        // 3,725,000 ms gives 3725 s, then 62 min, then 1 h, so the result is "il y a 1h"; 59,999
        // ms gives "il y a 59s". A timestamp in the future gives a negative count, shown in
        // seconds, for example "il y a -120s".
        long now = System.currentTimeMillis();
        long diff = now - timestamp;

        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        if (hours > 0) {
            return "il y a " + hours + "h";
        } else if (minutes > 0) {
            return "il y a " + minutes + "m";
        } else {
            return "il y a " + seconds + "s";
        }
    }
}
