package fr.bravelin.engine.airplace;

/**
 * Verdict pur de la détection d'air-place. Le streak est tenu par le détecteur et porté en entrée —
 * ce juge ne garde aucun état.
 */
public final class AirPlaceArbiter {

    /** Nombre de poses en air consécutives avant flag. */
    public static final int FLAG_STREAK = 3;

    private AirPlaceArbiter() {}

    /**
     * @param appuiEstAir la pose s'appuie sur de l'air
     * @param streakCourant le streak avant cette pose
     */
    public static AirPlaceVerdict juge(AirPlaceAbstention motif, boolean appuiEstAir, int streakCourant) {
        // Any abstention returns streak 0, so it breaks a run of air poses as well as skipping the
        // verdict.
        if (motif != AirPlaceAbstention.AUCUNE) return new AirPlaceVerdict(false, motif, 0);
        if (!appuiEstAir) return new AirPlaceVerdict(false, AirPlaceAbstention.AUCUNE, 0);
        // With FLAG_STREAK 3, a streak of 2 before this pose gives 3 and flags. Each later air
        // pose flags again until a non-air pose resets it to 0.
        int streak = streakCourant + 1;
        return new AirPlaceVerdict(streak >= FLAG_STREAK, AirPlaceAbstention.AUCUNE, streak);
    }
}
