/*
 * Flag snapshot returned once by pollTickEnd; positionsInTick stays live while the flagged tick
 * continues.
 */
package fr.bravelin.engine.criticals;

public record MultiPositionReport(long tick, int positionsInTick, int buffer, double deltaY, double deltaHorizontal,
                                  double x, double y, double z, long atMillis) {
}
