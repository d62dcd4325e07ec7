package fr.bravelin.engine.combat;

import fr.bravelin.engine.ThresholdLatch;

/**
 * Machine à états angulaire : une porte d'abstention suivie du test de l'angle contre le seuil, avec un
 * tampon de coups consécutifs au-dessus du seuil.
 */
public final class AimAngleDetector {
    private int buffer;
    private final ThresholdLatch latch = new ThresholdLatch();

    /**
     * Évalue un coup d'épée. {@link AimAngleArbiter} calcule {@code angleGapDeg} (ou {@code abstain}) ; la
     * porte d'abstention et le tampon sont gérés ici.
     *
     * @param angleGapDeg angle minimal œil → hitbox sur la fenêtre (valeur brute, non bornée).
     * @param abstain     vrai si {@link AimAngleAbstention} est autre que {@link AimAngleAbstention#AUCUNE}.
     */
    public AimAngleVerdict onHit(double angleGapDeg, double thresholdDeg, boolean abstain, int flagStreak) {
        // A flagStreak of 0 or less acts as 1, so a single over-threshold hit can then flag.
        int effectiveStreak = Math.max(1, flagStreak);
        if (abstain) {
            buffer = 0;
            // On abstention the latch is fed false, the same as for a hit under the threshold.
            return new AimAngleVerdict(latch.rising(false), buffer, 0.0D, thresholdDeg);
        }
        if (angleGapDeg > thresholdDeg) {
            // The cap keeps a long run of over-threshold hits from overflowing the int.
            buffer = Math.min(ThresholdLatch.MESURE_MAX, buffer + 1);
            boolean rising = latch.rising(buffer >= effectiveStreak);
            return new AimAngleVerdict(rising, buffer, angleGapDeg, thresholdDeg);
        }
        buffer = 0;
        return new AimAngleVerdict(latch.rising(false), buffer, angleGapDeg, thresholdDeg);
    }
}
