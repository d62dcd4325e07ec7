package fr.bravelin.engine.elytra;

import fr.bravelin.engine.ThresholdLatch;

/**
 * Le prédicteur Elytra Lite : état et seuillage par connexion. La vélocité
 * mesurée au tick précédent sert de base à {@link ElytraPhysics#step} ; un
 * écart au-delà de l'incertitude remplit un tampon leaky qui flag à seuil.
 */
public final class ElytraGlidePredictor {

    /** Ticks de grâce après un tick exempté. */
    public static final int EXEMPT_GRACE_TICKS = 3;

    /** Décroissance du tampon leaky par tick conforme. */
    private static final double BUFFER_DECAY = 0.25;

    /** Marge sous le seuil avant de réarmer le latch. */
    private static final double REARM_HYSTERESIS = 1.0;

    private double baseVx;
    private double baseVy;
    private double baseVz;
    private boolean baseValid;
    private double buffer;
    private final ThresholdLatch latch = new ThresholdLatch();
    private int graceTicks;

    /**
     * @param dx              mesure X du tick
     * @param dy              mesure Y du tick
     * @param dz              mesure Z du tick
     * @param yawDeg          yaw du paquet en degrés
     * @param pitchDeg        pitch du paquet en degrés
     * @param exempt          tick exempté : base reseedée, rien n'est jugé
     * @param reset           purge : base reseedée et tampon remis à zéro
     * @param uncertainty     écart toléré sur chaque axe
     * @param flagThreshold   seuil du tampon leaky
     */
    public ElytraVerdict onTick(double dx, double dy, double dz, float yawDeg, float pitchDeg,
                                boolean exempt, boolean reset, double uncertainty, int flagThreshold) {
        // A threshold of 0 or less is raised to 1, so the buffer cap is always positive.
        int threshold = Math.max(1, flagThreshold);
        // Une mesure ou une rotation non finie est traitée comme une purge.
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)
                || !Float.isFinite(yawDeg) || !Float.isFinite(pitchDeg)) {
            reset = true;
        }
        // Exempt is tested before reset, so when both are set the longer EXEMPT_GRACE_TICKS grace
        // applies.
        if (exempt) {
            seed(dx, dy, dz);
            buffer = 0.0;
            graceTicks = EXEMPT_GRACE_TICKS;
            latch.reset();
            return new ElytraVerdict(false, buffer, 0.0, false);
        }
        if (reset) {
            seed(dx, dy, dz);
            buffer = 0.0;
            // The next tick also only reseeds, so the first judged tick is the second one after a
            // purge.
            graceTicks = 1;
            latch.reset();
            return new ElytraVerdict(false, buffer, 0.0, false);
        }
        // After invalidate() the first tick only seeds the base; the buffer is already zero from
        // invalidate.
        if (!baseValid) {
            seed(dx, dy, dz);
            latch.reset();
            return new ElytraVerdict(false, buffer, 0.0, false);
        }
        if (graceTicks > 0) {
            // Grâce : la base est reseedée sans juger.
            graceTicks--;
            seed(dx, dy, dz);
            latch.reset();
            return new ElytraVerdict(false, buffer, 0.0, false);
        }
        ElytraPhysics.Motion pred = ElytraPhysics.step(baseVx, baseVy, baseVz, yawDeg, pitchDeg);
        // The worst axis counts: deviations of 0.01, 0.2 and 0.05 give 0.2.
        double deviation = Math.max(Math.abs(dx - pred.x()), Math.max(Math.abs(dy - pred.y()), Math.abs(dz - pred.z())));
        // The new base is the measured velocity, not the prediction, so a miss does not carry into
        // the next tick.
        seed(dx, dy, dz);
        if (deviation > uncertainty) {
            // Each failing tick adds 1, capped at the threshold, so the buffer never goes past it.
            buffer = Math.min(threshold, buffer + 1.0);
            boolean rising = latch.rising(buffer >= threshold);
            return new ElytraVerdict(rising, buffer, deviation, true);
        }
        buffer = Math.max(0.0, buffer - BUFFER_DECAY);
        // With threshold 3 the latch rearms only below 2, which takes five passing ticks (3 down
        // to 1.75).
        if (buffer < threshold - REARM_HYSTERESIS) {
            latch.reset();
        }
        return new ElytraVerdict(false, buffer, 0.0, true);
    }

    /** Désactivation du prédicteur : la base et le tampon sont oubliés. */
    public void invalidate() {
        baseValid = false;
        buffer = 0.0;
        graceTicks = 0;
        latch.reset();
    }

    private void seed(double dx, double dy, double dz) {
        baseVx = dx;
        baseVy = dy;
        baseVz = dz;
        baseValid = true;
    }
}
