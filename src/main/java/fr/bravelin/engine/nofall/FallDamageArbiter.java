/*
 * Decides whether a landing took less fall damage than the fall distance requires. It returns
 * NEANT when the landing is exempt, when either input is not finite, or when the fall is under
 * CHUTE_MIN_EVALUEE. Otherwise it computes the expected damage and marks the landing impossible
 * when the observed damage falls short.
 */
package fr.bravelin.engine.nofall;

public final class FallDamageArbiter {
    public static final double CHUTE_GRATUITE = 3.0;

    public static final double MARGE_BLOCS = 3.0;

    /**
     * This is 6.0 blocks. Below it, floor(chute - 6 - tolerance) could never be positive, so such
     * falls are skipped.
     */
    public static final double CHUTE_MIN_EVALUEE = CHUTE_GRATUITE + MARGE_BLOCS;

    private FallDamageArbiter() {}

    public record Verdict(boolean evalue,
                          boolean impossible,
                          double degatsAttendus,
                          double degatsObserves) {

        public static final Verdict NEANT = new Verdict(false, false, 0.0, 0.0);
    }

    public static Verdict evaluer(final double chuteObservee,
                                  final double degatsObserves,
                                  final double chuteToleree,
                                  final boolean exempt) {
        if (exempt
                || !Double.isFinite(chuteObservee)
                || !Double.isFinite(degatsObserves)
                || chuteObservee < CHUTE_MIN_EVALUEE) {
            return Verdict.NEANT;
        }
        // A negative tolerance is clamped to 0, so it can never raise the expected damage.
        final double tolerance = Math.max(0.0, chuteToleree);
        // Example: a fall of 10.5 with tolerance 1 gives floor(10.5 - 3 - 3 - 1) = floor(3.5) = 3,
        // so an observed 2.0 is impossible.
        final double attendus = Math.max(0.0,
                Math.floor(chuteObservee - CHUTE_GRATUITE - MARGE_BLOCS - tolerance));
        // Zero expected damage is never impossible, so falls just past the minimum are evaluated
        // but cannot flag.
        final boolean impossible = attendus > 0.0 && degatsObserves < attendus;
        return new Verdict(true, impossible, attendus, degatsObserves);
    }
}
