package fr.bravelin.engine.inventory;

import fr.bravelin.engine.nofall.PlayerEnvState;

/**
 * La grammaire de INVENTORYMOVE. Dans un épisode ancré, des inputs de
 * MOUVEMENT (avant, arrière, gauche, droite, saut) maintenus pendant
 * {@link #CONTRADICTION_TICKS} ticks consécutifs sont une contradiction.
 * Le sneak n'est PAS un bit de mouvement ; le sprint non plus.
 */
public final class InventoryMoveInvariants {

    /**
     * Integer platform codes; only PLATFORM_MODERN_JAVA can pass gate().
     */
    public static final int PLATFORM_UNKNOWN = 0;
    public static final int PLATFORM_MODERN_JAVA = 1;
    public static final int PLATFORM_LEGACY_JAVA = 2;
    public static final int PLATFORM_BEDROCK = 3;

    /** Ticks de contradiction consécutifs avant le flag. */
    public static final int CONTRADICTION_TICKS = 3;

    public static final long JOIN_GRACE_MILLIS = 3_000L;
    public static final long RESET_GRACE_MILLIS = 3_000L;
    public static final long VEHICLE_GRACE_MILLIS = 1_000L;

    /** Un clic à moins de cette durée d'une fermeture d'écran ne peut ancrer. */
    public static final long ANCHOR_QUARANTINE_MILLIS = 2_000L;

    /**
     * Distinct powers of two so they combine with OR; sneak and sprint get no bit.
     */
    public static final int BIT_FORWARD = 1;
    public static final int BIT_BACKWARD = 2;
    public static final int BIT_LEFT = 4;
    public static final int BIT_RIGHT = 8;
    public static final int BIT_JUMP = 16;

    private InventoryMoveInvariants() {
    }

    /** Assemble les bits depuis un snapshot d'input. Le sneak et le sprint ne comptent pas. */
    public static int movementBits(boolean forward, boolean backward, boolean left, boolean right,
                                   boolean jump, boolean shift, boolean sprint) {
        int bits = 0;
        if (forward) {
            bits |= BIT_FORWARD;
        }
        if (backward) {
            bits |= BIT_BACKWARD;
        }
        if (left) {
            bits |= BIT_LEFT;
        }
        if (right) {
            bits |= BIT_RIGHT;
        }
        if (jump) {
            bits |= BIT_JUMP;
        }
        return bits;
    }

    /** {@code "left+jump"}, {@code "forward"} — le champ {@code inputs} du verdict. */
    public static String describeBits(int bits) {
        // For example, 17 gives "forward+jump". The order is always forward, backward, left,
        // right, jump.
        if (bits == 0) {
            return "none";
        }
        StringBuilder sb = new StringBuilder();
        if ((bits & BIT_FORWARD) != 0) sb.append("forward");
        if ((bits & BIT_BACKWARD) != 0) sb.append(sb.length() == 0 ? "" : "+").append("backward");
        if ((bits & BIT_LEFT) != 0) sb.append(sb.length() == 0 ? "" : "+").append("left");
        if ((bits & BIT_RIGHT) != 0) sb.append(sb.length() == 0 ? "" : "+").append("right");
        if ((bits & BIT_JUMP) != 0) sb.append(sb.length() == 0 ? "" : "+").append("jump");
        return sb.toString();
    }

    public enum Gate {
        PROCESS,
        ABSTAIN
    }

    /**
     * La porte d'un tick : seul un Java moderne avec le check actif, un
     * environnement connu sans vol/créatif/spectateur ni véhicule, et hors
     * grâce, est jugé.
     */
    public static Gate gate(int platform, PlayerEnvState env, boolean graceActive, boolean checkEnabled) {
        // The check switch and the platform are tested first; grace matters only once the
        // environment qualifies.
        if (!checkEnabled) {
            return Gate.ABSTAIN;
        }
        if (platform != PLATFORM_MODERN_JAVA) {
            return Gate.ABSTAIN;
        }
        // A null env abstains, just like flight, creative, spectator or a vehicle.
        if (env != null && !env.allowFlightOrCreativeOrSpectator() && !env.inVehicle()) {
            return graceActive ? Gate.ABSTAIN : Gate.PROCESS;
        }
        return Gate.ABSTAIN;
    }

    /** Grâce globale : join récent, reset de mouvement récent ou véhicule récent. */
    public static boolean graceActive(long nowMillis, long joinMillis, long movementResetMillis,
                                      long lastInVehicleMillis) {
        // Bounds are inclusive: exactly 3000 ms after a join is still grace. Reset and vehicle
        // stamps of 0 or less mean none; the join stamp has no such guard.
        return nowMillis - joinMillis <= JOIN_GRACE_MILLIS
                || (movementResetMillis > 0L && nowMillis - movementResetMillis <= RESET_GRACE_MILLIS)
                || (lastInVehicleMillis > 0L && nowMillis - lastInVehicleMillis <= VEHICLE_GRACE_MILLIS);
    }

    /**
     * Quarantaine d'ancre : un clic trop près d'une fermeture d'écran ne
     * peut ancrer. Sans fermeture connue ({@code lastScreenCloseMillis} ≤ 0),
     * rien n'est quarantiné.
     */
    public static boolean anchorQuarantined(long nowMillis, long lastScreenCloseMillis) {
        // Inclusive bound: a click 2000 ms after a close is quarantined, and one at 2001 ms may
        // anchor.
        return lastScreenCloseMillis > 0L && nowMillis - lastScreenCloseMillis <= ANCHOR_QUARANTINE_MILLIS;
    }
}
