package fr.bravelin.engine.criticals;

/**
 * État de la dernière frappe joueur->joueur et de la série de flush captée au coup (CritGround). Le latch est apparié
 * au crit qui suit, tant que celui-ci arrive dans la fenêtre d'appariement.
 */
public record CritGroundAttackLatch(int streak, long attackAtMillis) {

    /** Sentinelle « jamais frappé ». */
    public static final long NEVER_ATTACKED = Long.MIN_VALUE;

    public static final CritGroundAttackLatch EMPTY = new CritGroundAttackLatch(0, NEVER_ATTACKED);

    /** Délai maximal (ms) entre la frappe du latch et le crit qui lui est apparié. */
    public static final long PAIRING_WINDOW_MS = 500;

    /** Vrai si aucune frappe n'a été vue ou si la dernière est plus ancienne que la fenêtre d'appariement. */
    public boolean isStale(long nowMillis) {
        // The sentinel is tested first because nowMillis - Long.MIN_VALUE overflows to a negative
        // number and would look fresh. The window is inclusive: a crit exactly 500 ms after the
        // hit is still paired.
        return attackAtMillis == NEVER_ATTACKED || nowMillis - attackAtMillis > PAIRING_WINDOW_MS;
    }

    /**
     * Intègre une nouvelle frappe au latch : si le latch précédent est périmé, la série live le remplace ; sinon, pour
     * une rafale de coups rapprochés, on garde le MIN des séries live.
     */
    public static CritGroundAttackLatch onAttack(CritGroundAttackLatch previous, int liveStreak, long nowMillis) {
        if (previous.isStale(nowMillis)) {
            return new CritGroundAttackLatch(liveStreak, nowMillis);
        }
        // Within a burst the lowest live streak wins. Hits at streak 12 then 4 leave 4, and the
        // timestamp moves to the latest hit.
        return new CritGroundAttackLatch(Math.min(previous.streak, liveStreak), nowMillis);
    }

    /**
     * Série de flush attribuée au crit : celle du latch s'il est encore apparié, 0 sinon.
     */
    public static int streakForCrit(CritGroundAttackLatch latch, long nowMillis) {
        return latch.isStale(nowMillis) ? 0 : latch.streak;
    }
}
