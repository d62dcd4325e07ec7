/*
 * Flag, updated buffer, and excess over the limit (0.0 when not over).
 */
package fr.bravelin.engine.noslow;

public record NoSlowVerdict(boolean flagged, int buffer, double excess) {
}
