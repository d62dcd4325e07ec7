/*
 * Report for a flagged tick: distinct targets counted, plus the first and second target ids.
 */
package fr.bravelin.engine.combat;

public record MultiTargetReport(long tick,
                                int ciblesDistinctes,
                                int premiereCible,
                                int secondeCible) {}
