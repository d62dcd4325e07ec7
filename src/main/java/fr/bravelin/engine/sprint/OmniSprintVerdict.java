/*
 * Per-tick sprint-check result; OK means not flagged.
 */
package fr.bravelin.engine.sprint;

public record OmniSprintVerdict(boolean flagged, int contradictionTicks, String reason) {

    public static final OmniSprintVerdict OK = new OmniSprintVerdict(false, 0, "");
}
