/*
 * Sneak snapshot sharing the seq, exemption, crowding and timestamp fields of NoSlowUseSample.
 * INACTIVE uses seq -1 and not sneaking.
 */
package fr.bravelin.engine.noslow;

public record SneakSample(long seq,
                          boolean sneaking,
                          int sneakTicks,
                          double sneakScale,
                          double speedScale,
                          int ticksSinceExempt,
                          boolean crowded,
                          long ts) {

    public static final SneakSample INACTIVE =
            new SneakSample(-1L, false, 0, 1.0, 1.0, 0, false, 0L);
}
