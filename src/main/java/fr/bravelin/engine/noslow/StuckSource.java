/*
 * Gives each block type a horizontal speed bound: sprint acceleration times the Speed-effect
 * multiplier and slack, plus a jump allowance, times the block's factor, plus a margin.
 */
package fr.bravelin.engine.noslow;

public enum StuckSource {

    WEB(0.25, 0.0),

    BERRY_BUSH(0.8, 0.0),

    POWDER_SNOW(0.9, 0.3);

    public static final double WEAVING_WEB_FACTOR = 0.5;

    private static final double SPRINT_ACCEL = 0.13;

    private static final double SPEED_EFFECT_PER_LEVEL = 0.2;

    private static final double ACCEL_SLACK = 2.0;

    private static final double UNCERTAINTY = 0.06;

    private final double hFactor;
    private final double jumpAllowance;

    StuckSource(double hFactor, double jumpAllowance) {
        this.hFactor = hFactor;
        this.jumpAllowance = jumpAllowance;
    }

    public double hFactor(boolean weaving) {
        return this == WEB && weaving ? WEAVING_WEB_FACTOR : hFactor;
    }

    /**
     * A negative amplifier uses multiplier 1. WEB without weaving gives 0.26 × 0.25 + 0.06 =
     * 0.125, and POWDER_SNOW gives 0.56 × 0.9 + 0.06 = 0.564.
     */
    public double bound(int speedAmplifier, boolean weaving) {
        double speedMultiplier = speedAmplifier >= 0
                ? 1.0 + SPEED_EFFECT_PER_LEVEL * (speedAmplifier + 1)
                : 1.0;
        return (SPRINT_ACCEL * speedMultiplier * ACCEL_SLACK + jumpAllowance)
                * hFactor(weaving) + UNCERTAINTY;
    }
}
