package fr.bravelin.engine.badpackets;

/**
 * Verdict du détecteur de bascule de sprint.
 */
public record SprintToggleVerdict(boolean flagged, String reason) {

    /**
     * The shared verdict with no flag and an empty reason.
     */
    public static final SprintToggleVerdict OK = new SprintToggleVerdict(false, "");
}
