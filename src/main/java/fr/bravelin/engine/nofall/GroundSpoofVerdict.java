/*
 * Output of one onPacket call: flag, streak count, streak length in milliseconds, and packet gap
 * (-1 when none).
 */
package fr.bravelin.engine.nofall;

public record GroundSpoofVerdict(boolean flagged,
                                 int buffer,
                                 long streakSpanMillis,
                                 long packetGapMillis) {
}
