/*
 * Per-attack result: flag, the tick's first target and this one.
 */
package fr.bravelin.engine.combat;

public record MultiTargetVerdict(boolean flagged,
                                 int firstEntityId,
                                 int secondEntityId) {}
