/*
 * Computes one tick of elytra gliding with no input vector: from a base velocity and the packet's
 * yaw and pitch it applies gravity shaped by pitch, a dive-to-horizontal transfer when falling,
 * lift at negative pitch, a 10% pull toward the look direction and drag.
 */
package fr.bravelin.engine.elytra;

/**
 * Physique de vol elytra : un tick de vol plané sans vecteur d'entrée.
 * Ce qui sort de {@link #step} est la vélocité prédite après gravité,
 * portance et traînée.
 */
public final class ElytraPhysics {

    public static final double GRAVITY = 0.08;
    public static final double MICRO_ZERO = 0.003;
    private static final double DRAG_XZ = 0.99F;
    private static final double DRAG_Y = 0.98F;
    private static final float DEG_TO_RAD = 0.017453292F;

    private ElytraPhysics() {
    }

    public record Motion(double x, double y, double z) {
    }

    /** Un tick de vol plané (vélocité de base → suivante), yaw/pitch en degrés. */
    public static Motion step(double vx, double vy, double vz, float yawDeg, float pitchDeg) {
        // Components under MICRO_ZERO are snapped to zero first, so vx = 0.002 adds nothing to
        // horizSpeed.
        if (Math.abs(vx) < MICRO_ZERO) vx = 0.0;
        if (Math.abs(vy) < MICRO_ZERO) vy = 0.0;
        if (Math.abs(vz) < MICRO_ZERO) vz = 0.0;
        float pitchRad = pitchDeg * DEG_TO_RAD;
        // Yaw is negated: at yaw 0 and pitch 0 the look vector is (0, 1) along z.
        float yawRad = -yawDeg * DEG_TO_RAD;
        float cosYaw = McTrig.cos(yawRad);
        float sinYaw = McTrig.sin(yawRad);
        float cosPitch = McTrig.cos(pitchRad);
        float sinPitch = McTrig.sin(pitchRad);
        double lookX = sinYaw * cosPitch;
        double lookZ = cosYaw * cosPitch;
        double lookLen = Math.sqrt(lookX * lookX + lookZ * lookZ);
        double horizSpeed = Math.sqrt(vx * vx + vz * vz);
        double cosSq = Math.cos(pitchRad);
        // At pitch 0, cosSq = 1 and gravity adds 0.08 × (-0.25) = -0.02 to vy.
        cosSq *= cosSq;
        vy += GRAVITY * (-1.0 + cosSq * 0.75);
        // The lookLen guard avoids dividing by zero at pitch ±90, where the look vector has no
        // horizontal part.
        if (vy < 0.0 && lookLen > 0.0) {
            double slow = vy * -0.1 * cosSq;
            vx += lookX * slow / lookLen;
            vy += slow;
            vz += lookZ * slow / lookLen;
        }
        if (pitchRad < 0.0F && lookLen > 0.0) {
            double lift = horizSpeed * -sinPitch * 0.04;
            vx += -lookX * lift / lookLen;
            vy += lift * 3.2;
            vz += -lookZ * lift / lookLen;
        }
        if (lookLen > 0.0) {
            vx += (lookX / lookLen * horizSpeed - vx) * 0.1;
            vz += (lookZ / lookLen * horizSpeed - vz) * 0.1;
        }
        // The drag constants are float literals widened to double, so they are not exactly 0.99
        // and 0.98.
        return new Motion(vx * DRAG_XZ, vy * DRAG_Y, vz * DRAG_XZ);
    }
}
