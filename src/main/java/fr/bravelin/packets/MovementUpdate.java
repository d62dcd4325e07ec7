/*
 * Immutable snapshot of one client movement packet: position, rotation, ground and collision
 * flags, and its receive time. The two factories differ in whether the snapshot carries a ground
 * flag, and the two usable checks screen out absent or non-finite values.
 */
package fr.bravelin.packets;

public record MovementUpdate(
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        boolean onGround,
        boolean horizontalCollision,
        boolean hasPosition,
        boolean hasRotation,
        boolean carriesGroundFlag,
        long receivedAtMillis
) {

    /**
     * Always sets carriesGroundFlag to true, while position and rotation presence are passed
     * through, so a rotation-only packet still carries a ground flag.
     */
    public static MovementUpdate flying(double x, double y, double z, float yaw, float pitch,
                                        boolean onGround, boolean horizontalCollision,
                                        boolean hasPosition, boolean hasRotation, long receivedAtMillis) {
        return new MovementUpdate(x, y, z, yaw, pitch, onGround, horizontalCollision, hasPosition, hasRotation, true, receivedAtMillis);
    }

    /**
     * Snapshot de fin de tick : reprend les dernières coordonnées et rotation connues, sans
     * position, rotation ni drapeau de sol portés ({@link #carriesGroundFlag()} à false).
     */
    public static MovementUpdate clientTickEnd(double lastX, double lastY, double lastZ,
                                               float lastYaw, float lastPitch, long receivedAtMillis) {
        return new MovementUpdate(lastX, lastY, lastZ, lastYaw, lastPitch,
                false, false, false, false, false, receivedAtMillis);
    }

    /**
     * True only if the packet carried a position and all three coordinates are finite, so a NaN or
     * infinite coordinate makes it false.
     */
    public boolean hasUsablePosition() {
        return hasPosition && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    public boolean hasUsableRotation() {
        return hasRotation && Float.isFinite(yaw) && Float.isFinite(pitch);
    }
}
