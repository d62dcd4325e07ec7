package fr.bravelin.engine.combat;

/**
 * Intervalle angulaire de yaw : centre et demi-largeur en degrés.
 * {@link #FULL} couvre le cercle entier.
 */
public record YawWedge(double centerDeg, double halfWidthDeg) {
    /** Intervalle complet (demi-largeur 180°). */
    public static final YawWedge FULL = new YawWedge(0.0, 180.0);

    public boolean isFull() {
        // Any half-width of 180° or more counts as the full circle.
        return halfWidthDeg >= 180.0;
    }

    /** Delta yaw signé, ramené dans {@code (-180, 180]}. */
    public static double signedDelta(double fromDeg, double toDeg) {
        // Java % keeps the sign of the dividend, so d lies in (-360, 360) before folding. Example:
        // from 350 to 10 gives -340, folded to +20.
        double d = (toDeg - fromDeg) % 360.0;
        if (d > 180.0) {
            d -= 360.0;
        }
        if (d <= -180.0) {
            d += 360.0;
        }
        return d;
    }

    /**
     * Écart angulaire entre ce wedge et {@code other}, en degrés : 0 s'ils se chevauchent
     * ou si l'un d'eux est complet, sinon l'espace libre entre leurs bords.
     */
    public double distanceTo(YawWedge other) {
        if (isFull() || other.isFull()) {
            return 0.0;
        }
        // Example: centres 0° and 90°, half-widths 30° each, give 90 - 60 = 30°. Overlapping
        // wedges go negative and are clamped to 0.
        double gap = Math.abs(signedDelta(centerDeg, other.centerDeg))
                - halfWidthDeg - other.halfWidthDeg;
        return Math.max(0.0, gap);
    }
}
