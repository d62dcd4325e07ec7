/*
 * Result of one angular-spread evaluation: the flag, spread and view arc in degrees, distinct
 * target count and streak.
 */
package fr.bravelin.engine.combat;

public record AngularSpreadVerdict(boolean flagged,
                                   double spreadDeg,
                                   double viewArcDeg,
                                   int distinctTargets,
                                   int streak) {}
