/*
 * Horizontal check result; when evaluee is false, no bound was applied and borne is zero.
 */
package fr.bravelin.engine.motion;

public record SpeedVerdict(boolean flagged, double buffer, double excess,
                           boolean evaluee, double borne) {
}
