package fr.bravelin.engine.noslow;

/**
 * evaluated is true only when speed was compared to the bound; excess is then negative or zero
 * when within it.
 */
public record StuckSpeedVerdict(boolean evaluated, boolean flagged, int streak, double excess, double bound) {
    /** Pas d'évaluation : streak nul, aucun flag. */
    static StuckSpeedVerdict skipped(double bound) {
        return new StuckSpeedVerdict(false, false, 0, 0.0, bound);
    }
}
