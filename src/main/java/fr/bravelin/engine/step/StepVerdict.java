/*
 * Outcome of one tick: flag, current count, observed rise and applied ceiling.
 */
package fr.bravelin.engine.step;

public record StepVerdict(boolean flagged, int incidents, double deltaY, double ceiling) {}
