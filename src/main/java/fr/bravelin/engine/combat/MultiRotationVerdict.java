/*
 * Per-rotation result: flag, tick, distinct rotations so far and buffer.
 */
package fr.bravelin.engine.combat;

public record MultiRotationVerdict(boolean flagged,
                                   long tick,
                                   int rotationsInTick,
                                   int buffer) {}
