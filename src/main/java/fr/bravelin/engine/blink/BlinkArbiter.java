package fr.bravelin.engine.blink;

/**
 * Verdict pur de la détection blink. Le streak est tenu par le détecteur et porté en entrée.
 */
public final class BlinkArbiter {

    /**
     * The arbiter itself only produces LAG_PLAUSIBLE and DEPLACEMENT_EXPLICABLE. The other
     * abstentions arrive through the motif parameter.
     */
    public enum Abstention {
        AUCUNE,
        PLATEFORME,
        GRACE,
        LAG_PLAUSIBLE,     // aucun pong pendant le silence : un lag réseau reste plausible
        SANS_TRANSACTION,
        IMMOBILE,
        DEPLACEMENT_EXPLICABLE // déplacement compatible avec la durée du silence
    }

    /** Silence minimal avant qu'une fenêtre puisse compter dans le streak. */
    public static final int SILENCE_MIN_TICKS = 10;

    /** Déplacement admis par tick de silence. */
    public static final double DEPLACEMENT_MAX_PAR_TICK = 1.5D;

    /** Streak avant flag. */
    public static final int FLAG_STREAK = 2;

    private BlinkArbiter() {}

    public static BlinkVerdict juge(Abstention motif, int silenceTicks, int pongsPendantSilence,
                                    double deplacement, int streakCourant) {
        // Tout motif d'abstention en entrée est rendu tel quel, sans streak.
        if (motif != Abstention.AUCUNE) return new BlinkVerdict(false, motif, 0);
        // A zero or negative pong count abstains before distance or silence length are looked at.
        if (pongsPendantSilence <= 0) return new BlinkVerdict(false, Abstention.LAG_PLAUSIBLE, 0);

        // Tested before silence length, so a short silence with a small distance reports
        // DEPLACEMENT_EXPLICABLE. At 10 ticks up to 15.0 is admitted, 15.0 included.
        if (deplacement <= silenceTicks * DEPLACEMENT_MAX_PAR_TICK) {
            return new BlinkVerdict(false, Abstention.DEPLACEMENT_EXPLICABLE, 0);
        }
        // Reports AUCUNE with streak 0, so the window counts as evaluated but breaks any run.
        if (silenceTicks < SILENCE_MIN_TICKS) {
            // Silence trop court pour accuser : ni flag ni streak.
            return new BlinkVerdict(false, Abstention.AUCUNE, 0);
        }

        // With FLAG_STREAK 2, the second qualifying window in a row flags.
        int streak = streakCourant + 1;
        return new BlinkVerdict(streak >= FLAG_STREAK, Abstention.AUCUNE, streak);
    }
}
