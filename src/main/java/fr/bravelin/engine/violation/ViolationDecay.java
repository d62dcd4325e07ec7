/*
 * Decays a violation level by whole half-lives: halvings counts the full periods elapsed, and
 * applyHalvings halves the level once per period by shifting right.
 */
package fr.bravelin.engine.violation;

public final class ViolationDecay {

    private ViolationDecay() {}

    public static long halvings(long elapsedMillis, long halfLifeMillis) {
        if (halfLifeMillis <= 0 || elapsedMillis <= 0) {
            return 0;
        }
        return elapsedMillis / halfLifeMillis;
    }

    public static int applyHalvings(int violationLevel, long halvings) {
        if (violationLevel <= 0) {
            return 0;
        }
        if (halvings <= 0) {
            return violationLevel;
        }
        // Java masks int shift counts to five bits, so a count of 32 would shift by 0; clamping at
        // 31 returns zero, which a positive int shifted by 31 gives anyway.
        if (halvings >= 31) {
            return 0;
        }
        return violationLevel >> (int) halvings;
    }
}
