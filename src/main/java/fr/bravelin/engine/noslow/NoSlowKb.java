/*
 * Knockback magnitude and timestamp. NONE has zero magnitude, so kbAbstains ignores it.
 */
package fr.bravelin.engine.noslow;

public record NoSlowKb(double mag, long ts) {

    public static final NoSlowKb NONE = new NoSlowKb(0.0, Long.MIN_VALUE / 2);
}
