package fr.bravelin.engine.combat;

import fr.bravelin.engine.ThresholdLatch;

/**
 * Gabarit de verdict bufferisé de la reach. Le seuil de flag arrive en paramètre.
 *
 * <p>Sur un coup jugé, {@code buffer} monte de 1 si la distance dépasse
 * {@code maxReach + tolerance}, sinon il retombe à zéro ; le flag lève (front montant via
 * {@link ThresholdLatch}) quand {@code buffer >= flagThreshold}. Une abstention remet le
 * buffer à zéro sans lire la distance. Le détecteur n'arbitre pas : {@link ReachArbiter}
 * décide de l'abstention en amont.
 */
public final class ReachDetector {

    private int buffer;
    private final ThresholdLatch latch = new ThresholdLatch();

    /** Coups jugés consécutifs depuis la dernière abstention. */
    private int coupsDepuisAbstention;

    private static final int SEUIL_ILLUSTRATIF = 4;

    public int getCoupsDepuisAbstention() {
        return coupsDepuisAbstention;
    }

    /**
     * Juge un coup. En abstention, le {@code buffer} retombe à zéro et la distance rapportée
     * vaut 0.
     *
     * @param minDistance    distance œil↔hitbox minimale sur la fenêtre de latence
     * @param maxReach       portée maximale ({@link ReachArbiter#MAX_REACH})
     * @param tolerance      tolérance ({@link ReachArbiter#DISTANCE_TOLERANCE})
     * @param abstain        vrai si le coup n'est pas jugé
     * @param flagThreshold  nombre de coups consécutifs trop longs avant le flag (au moins 1)
     * @return verdict ; l'appelant choisit l'action de réponse
     */
    public ReachVerdict onHit(double minDistance, double maxReach, double tolerance,
                              boolean abstain, int flagThreshold) {
        // A threshold of 0 or less is raised to 1; otherwise buffer >= 0 would hold on every call,
        // even with no long hit.
        int seuil = Math.max(1, flagThreshold);
        if (abstain) {
            buffer = 0;
            coupsDepuisAbstention = 0;
        } else {
            // Both counters stop at 10 000 so a long session cannot overflow the int.
            coupsDepuisAbstention = Math.min(10_000, coupsDepuisAbstention + 1);
            double limit = maxReach + tolerance;
            // Strict: with the arbiter's 3.0 + 0.4 the limit is 3.4, and a distance of exactly 3.4
            // resets the buffer.
            if (minDistance > limit) {
                buffer = Math.min(ThresholdLatch.MESURE_MAX, buffer + 1);
            } else {
                buffer = 0;                                // sous la limite : le buffer retombe
            }
        }
        // With threshold 4, four long hits in a row bring buffer to 4; the latch then decides
        // whether this call reports the flag.
        return new ReachVerdict(latch.rising(buffer >= seuil), buffer, abstain ? 0.0 : minDistance);
    }
}
