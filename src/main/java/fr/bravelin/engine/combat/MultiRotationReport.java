/*
 * Details of a flagged tick: rotations counted in it, the buffer, yaw and pitch before and after
 * the violating change, and the time.
 */
package fr.bravelin.engine.combat;

public record MultiRotationReport(long tick,
                                  int rotationsInTick,
                                  int buffer,
                                  float fromYaw,
                                  float fromPitch,
                                  float toYaw,
                                  float toPitch,
                                  long atMillis) {}
