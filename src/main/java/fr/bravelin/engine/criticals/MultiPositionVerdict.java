/*
 * Result of MultiPositionDetector.onPosition for each position, with the tick's distinct count and
 * buffer.
 */
package fr.bravelin.engine.criticals;

public record MultiPositionVerdict(boolean flagged, long tick, int positionsInTick, int buffer) {
}
