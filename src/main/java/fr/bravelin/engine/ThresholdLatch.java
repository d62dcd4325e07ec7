package fr.bravelin.engine;

/**
 * Latch edge-triggered d'un verdict à seuil.
 *
 * <p>Un détecteur conserve son état « déjà au-dessus du seuil » puis signale un verdict uniquement
 * à la première mesure au-dessus après un retour sous le seuil.
 */
public final class ThresholdLatch {

    public static final int MESURE_MAX = 10_000;

    private boolean atThreshold;

    /**
     * Décide le verdict pour une mesure et mémorise son état. Rend {@code true} uniquement sur la
     * mesure montante (au-dessus après un retour sous le seuil) — le verdict n'est jamais répété sur
     * une rafale au-dessus du seuil.
     */
    public boolean rising(boolean atThreshold) {
        // True only on a false-to-true edge: inputs true, true, false, true return true, false,
        // false, true. A false input is what rearms the latch.
        boolean rising = atThreshold && !this.atThreshold;
        this.atThreshold = atThreshold;
        return rising;
    }

    /** Oublie l'état au-dessus : le prochain {@code true} sera une nouvelle mesure montante. */
    public void reset() {
        // The next true input will rise even if no false input came between.
        this.atThreshold = false;
    }

    /** {@code true} si la dernière mesure était au-dessus du seuil. */
    public boolean isLatched() {
        return atThreshold;
    }
}
