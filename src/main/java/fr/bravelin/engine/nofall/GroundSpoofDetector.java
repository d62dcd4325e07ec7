/*
 * Counts consecutive packets in which the client claims ground that the server does not see, and
 * raises the flag through the latch once the count reaches the threshold. The streak clears on
 * exempt, uncovered, stale or agreeing packets. It also restarts when the time since the previous
 * suspect packet is negative or exceeds maxPacketGapMillis. Streak state lives in the instance
 * between onPacket calls, so each tracked player needs their own detector.
 */
package fr.bravelin.engine.nofall;

import fr.bravelin.engine.ThresholdLatch;

public final class GroundSpoofDetector {

    public static final long DEFAULT_MAX_PACKET_GAP_MILLIS = 150L;

    /**
     * Length of the current suspect streak, capped at ThresholdLatch.MESURE_MAX.
     */
    private int buffer;
    private long streakStartMillis;
    private long lastSuspectMillis;
    private final ThresholdLatch latch = new ThresholdLatch();

    public GroundSpoofVerdict onPacket(final boolean covered,
                                       final boolean serverGround,
                                       final boolean clientGround,
                                       final boolean exempt,
                                       final boolean stale,
                                       final long nowMillis,
                                       final long maxPacketGapMillis,
                                       final int flagThreshold) {
        final int threshold = Math.max(1, flagThreshold);

        // Skipped packets still pass false through the latch, so the latch sees every packet.
        if (exempt || !covered || stale) {
            buffer = 0;
            return new GroundSpoofVerdict(latch.rising(false), buffer, 0L, -1L);
        }

        // A packet is suspect only when the client says grounded and the server says not.
        if (!clientGround || serverGround) {
            buffer = 0;
            return new GroundSpoofVerdict(latch.rising(false), buffer, 0L, -1L);
        }

        final long gap = buffer > 0 ? nowMillis - lastSuspectMillis : -1L;
        // With a 150 ms limit, suspect packets at 1000 and 1200 give a gap of 200, so the streak
        // restarts at a count of 1.
        if (buffer > 0 && (gap < 0L || gap > maxPacketGapMillis)) {
            buffer = 0;
        }
        if (buffer == 0) {
            streakStartMillis = nowMillis;
        }
        lastSuspectMillis = nowMillis;
        buffer = Math.min(ThresholdLatch.MESURE_MAX, buffer + 1);
        final long span = nowMillis - streakStartMillis;
        // The first packet of a streak reports a gap of -1, since it has no earlier suspect
        // packet.
        return new GroundSpoofVerdict(latch.rising(buffer >= threshold), buffer, span,
                buffer == 1 ? -1L : gap);
    }
}
