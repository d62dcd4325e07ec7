/*
 * Stateless judge of a placement angle: motifAmont picks the upstream abstention reason, and juge
 * turns that reason, an angle, a rotation delta and the caller-held streak into a verdict whose
 * streakApres the caller feeds back on the next tick. Every abstention and every in-range angle
 * returns streak 0.
 */
package fr.bravelin.engine.place;

/**
 * Arbitre pur de l'angle de pose : un angle au-delà du seuil, à rotation stable, fait avancer le streak ;
 * le flag tombe quand le streak atteint {@link #FLAG_STREAK}.
 */
public final class PlaceAngleArbiter {

    public static final double ANGLE_MAX_DEG = 15.0;
    public static final double ROTATION_STABLE_MAX_DEG = 3.0;
    public static final int FLAG_STREAK = 3;
    public static final double HAUTEUR_OEIL_DEBOUT = 1.62;
    public static final double HAUTEUR_OEIL_POSE_BASSE = 0.4;
    public static final double PORTEE_POSE_MAX = 4.5;

    private PlaceAngleArbiter() {}

    /**
     * Eye height is checked first, so an unestablished eye height hides a platform or grace
     * reason.
     */
    public static PlaceAngleAbstention motifAmont(boolean plateformeOk, boolean grace, boolean hauteurOeilEtablie) {
        if (!hauteurOeilEtablie) {
            return PlaceAngleAbstention.OEIL_INCERTAIN;
        }
        if (!plateformeOk) {
            return PlaceAngleAbstention.PLATEFORME;
        }
        if (grace) {
            return PlaceAngleAbstention.GRACE;
        }
        return PlaceAngleAbstention.AUCUNE;
    }

    public static PlaceAngleVerdict juge(
        PlaceAngleAbstention motif,
        double angleDegres,
        double deltaRotation,
        int streakCourant
    ) {
        if (motif != PlaceAngleAbstention.AUCUNE) {
            return new PlaceAngleVerdict(false, motif, 0);
        }
        if (!Double.isFinite(angleDegres) || angleDegres < 0.0) {
            return new PlaceAngleVerdict(false, PlaceAngleAbstention.ANGLE_INCALCULABLE, 0);
        }
        // An in-range angle still counts as evaluated (reason AUCUNE), with the streak back to 0.
        if (angleDegres <= ANGLE_MAX_DEG) {
            return new PlaceAngleVerdict(false, PlaceAngleAbstention.AUCUNE, 0);
        }
        if (!Double.isFinite(deltaRotation) || deltaRotation > ROTATION_STABLE_MAX_DEG) {
            return new PlaceAngleVerdict(false, PlaceAngleAbstention.ROTATION_INSTABLE, 0);
        }
        // Flags only on equality: streak 2 becomes 3 and flags; a further stable tick gives 4
        // without a new flag.
        int streak = streakCourant + 1;
        return new PlaceAngleVerdict(streak == FLAG_STREAK, PlaceAngleAbstention.AUCUNE, streak);
    }
}
