/*
 * Holds the constants and pure rules shared by the sprint detector: which inputs are consistent
 * with sprinting, when a tick is skipped, and how the grace periods are measured.
 */
package fr.bravelin.engine.sprint;

import fr.bravelin.engine.nofall.PlayerEnvState;

public final class OmniSprintInvariants {

    public static final int PLATFORM_UNKNOWN = 0;
    public static final int PLATFORM_MODERN_JAVA = 1;
    public static final int PLATFORM_LEGACY_JAVA = 2;
    public static final int PLATFORM_BEDROCK = 3;

    public static final int CONTRADICTION_TICKS = 3;

    public static final long JOIN_GRACE_MILLIS = 3_000L;

    public static final long RESET_GRACE_MILLIS = 3_000L;

    public static final long VEHICLE_GRACE_MILLIS = 1_000L;

    private OmniSprintInvariants() {
    }

    /**
     * Forward and backward pressed together count as a contradiction, as does neither key.
     */
    public static boolean sprintConsistent(boolean forward, boolean backward) {
        return forward && !backward;
    }

    public static String describeInputs(boolean forward, boolean backward) {
        if (forward && backward) {
            return "forward+backward";
        }
        if (forward) {
            return "forward";
        }
        if (backward) {
            return "backward";
        }
        return "aucun";
    }

    public enum Gate { PROCESS, ABSTAIN }

    /**
     * Each check in turn can force ABSTAIN. A tick is processed only when the check is enabled,
     * the platform is modern Java, env is non-null and not exempt, and no grace is active.
     */
    public static Gate gate(int platform, PlayerEnvState env, boolean graceActive,
                            boolean checkEnabled) {
        if (!checkEnabled) {
            return Gate.ABSTAIN;
        }
        if (platform != PLATFORM_MODERN_JAVA) {
            return Gate.ABSTAIN;
        }
        if (env == null || env.exemptForMotion()) {
            return Gate.ABSTAIN;
        }
        if (graceActive) {
            return Gate.ABSTAIN;
        }
        return Gate.PROCESS;
    }

    /**
     * Join grace is always tested. Reset and vehicle timestamps of zero or less count as absent.
     * Example: now 10,000 and join 8,000 give 2,000, which is within 3,000, so grace is active.
     */
    public static boolean graceActive(long nowMillis, long joinMillis,
                                      long movementResetMillis, long lastInVehicleMillis) {
        return nowMillis - joinMillis <= JOIN_GRACE_MILLIS
                || (movementResetMillis > 0L
                    && nowMillis - movementResetMillis <= RESET_GRACE_MILLIS)
                || (lastInVehicleMillis > 0L
                    && nowMillis - lastInVehicleMillis <= VEHICLE_GRACE_MILLIS);
    }
}
