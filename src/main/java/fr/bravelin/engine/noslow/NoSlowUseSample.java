/*
 * One item-use snapshot read by abstentionMotive. INACTIVE has seq -1, so onMove abstains with
 * SAMPLE_ABSENT.
 */
package fr.bravelin.engine.noslow;

public record NoSlowUseSample(long seq,
                              boolean active,
                              String item,
                              int activeTicks,
                              double speedScale,
                              int ticksSinceExempt,
                              boolean crowded,
                              long ts) {

    public static final NoSlowUseSample INACTIVE =
            new NoSlowUseSample(-1L, false, null, 0, 1.0, 0, false, 0L);
}
