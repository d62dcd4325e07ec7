/*
 * Vertical check result: latch output, violation buffer and distance outside bounds.
 */
package fr.bravelin.engine.motion;

public record MotionVerdict(boolean flagged, double buffer, double excess) {
}
