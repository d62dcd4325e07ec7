/*
 * Holds a player's surroundings and movement modifiers so that checks can decide whether to skip
 * the player. exempt() covers the conditions that skip any check. exemptForMotion() adds effects,
 * nearby bouncy blocks, unreadable attributes and altered gravity. The two shorter constructors
 * fill the missing gravity flag and speed attribute with standard values. UNKNOWN makes both
 * exempt methods return true, while CLEAR makes both return false.
 */
package fr.bravelin.engine.nofall;

public record PlayerEnvState(boolean inLiquid,
                             boolean onClimbable,
                             boolean inCobweb,
                             boolean inPowderSnow,
                             boolean inVehicle,
                             boolean nearStandableEntity,
                             boolean allowFlightOrCreativeOrSpectator,
                             boolean glidingOrRiptiding,
                             boolean hasLevitation,
                             boolean hasSlowFalling,
                             boolean nearBouncyBlock,
                             int jumpBoostAmplifier,
                             int speedAmplifier,
                             double stepHeight,
                             double jumpStrength,
                             boolean nonStandardGravity,
                             double movementSpeedAttr) {

    public static final double VANILLA_MOVEMENT_SPEED = 0.1;

    /**
     * Negative, so "no effect" cannot be confused with amplifier 0.
     */
    public static final int NO_JUMP_BOOST = -1;

    public static final int NO_SPEED_EFFECT = -1;

    /**
     * NaN marks an attribute that could not be read. movementAttributesUnknown and speedAttrRatio
     * test for it with isNaN, since NaN never equals itself.
     */
    public static final double UNKNOWN_ATTRIBUTE = Double.NaN;

    public static final double VANILLA_STEP_HEIGHT = 0.6;

    public static final double VANILLA_JUMP_STRENGTH = 0.42;

    /**
     * Assumes standard gravity and VANILLA_MOVEMENT_SPEED, so speedAttrRatio returns 1.0 for
     * states built this way.
     */
    public PlayerEnvState(final boolean inLiquid,
                          final boolean onClimbable,
                          final boolean inCobweb,
                          final boolean inPowderSnow,
                          final boolean inVehicle,
                          final boolean nearStandableEntity,
                          final boolean allowFlightOrCreativeOrSpectator,
                          final boolean glidingOrRiptiding,
                          final boolean hasLevitation,
                          final boolean hasSlowFalling,
                          final boolean nearBouncyBlock,
                          final int jumpBoostAmplifier,
                          final int speedAmplifier,
                          final double stepHeight,
                          final double jumpStrength) {
        this(inLiquid, onClimbable, inCobweb, inPowderSnow, inVehicle, nearStandableEntity,
                allowFlightOrCreativeOrSpectator, glidingOrRiptiding, hasLevitation, hasSlowFalling,
                nearBouncyBlock, jumpBoostAmplifier, speedAmplifier, stepHeight, jumpStrength, false,
                VANILLA_MOVEMENT_SPEED);
    }

    /**
     * Keeps the caller's gravity flag but still fills in VANILLA_MOVEMENT_SPEED for the speed
     * attribute.
     */
    public PlayerEnvState(final boolean inLiquid,
                          final boolean onClimbable,
                          final boolean inCobweb,
                          final boolean inPowderSnow,
                          final boolean inVehicle,
                          final boolean nearStandableEntity,
                          final boolean allowFlightOrCreativeOrSpectator,
                          final boolean glidingOrRiptiding,
                          final boolean hasLevitation,
                          final boolean hasSlowFalling,
                          final boolean nearBouncyBlock,
                          final int jumpBoostAmplifier,
                          final int speedAmplifier,
                          final double stepHeight,
                          final double jumpStrength,
                          final boolean nonStandardGravity) {
        this(inLiquid, onClimbable, inCobweb, inPowderSnow, inVehicle, nearStandableEntity,
                allowFlightOrCreativeOrSpectator, glidingOrRiptiding, hasLevitation, hasSlowFalling,
                nearBouncyBlock, jumpBoostAmplifier, speedAmplifier, stepHeight, jumpStrength, nonStandardGravity,
                VANILLA_MOVEMENT_SPEED);
    }

    /**
     * Ratio of the speed attribute to vanilla, floored at 1.0 so a slowed player never gets a
     * ratio below normal. For example, 0.13 gives 1.3 and 0.05 gives 1.0. NaN is passed through so
     * callers can tell an unread attribute apart.
     */
    public double speedAttrRatio() {
        if (Double.isNaN(movementSpeedAttr)) {
            return Double.NaN;
        }
        return Math.max(1.0, movementSpeedAttr / VANILLA_MOVEMENT_SPEED);
    }

    /**
     * Every boolean is true and step height and jump strength are NaN, so exempt() and
     * exemptForMotion() both hold whenever the environment is unknown.
     */
    public static final PlayerEnvState UNKNOWN = new PlayerEnvState(
            true, true, true, true, true, true, true, true, true, true, true,
            NO_JUMP_BOOST, NO_SPEED_EFFECT, UNKNOWN_ATTRIBUTE, UNKNOWN_ATTRIBUTE);

    /**
     * No flags, no effects and vanilla attributes, so neither exempt method fires.
     */
    public static final PlayerEnvState CLEAR = new PlayerEnvState(
            false, false, false, false, false, false, false, false, false, false, false,
            NO_JUMP_BOOST, NO_SPEED_EFFECT, VANILLA_STEP_HEIGHT, VANILLA_JUMP_STRENGTH);

    public boolean exempt() {
        return inLiquid
                || onClimbable
                || inCobweb
                || inPowderSnow
                || inVehicle
                || nearStandableEntity
                || allowFlightOrCreativeOrSpectator
                || glidingOrRiptiding;
    }

    /**
     * Turns a missing reading (null) into NaN so it is caught by the unknown-attribute checks.
     */
    public static double attributeOrUnknown(final Double read) {
        return read == null ? Double.NaN : read;
    }

    /**
     * Only step height and jump strength count here. An unread speed attribute does not exempt the
     * player.
     */
    public boolean movementAttributesUnknown() {
        return Double.isNaN(stepHeight) || Double.isNaN(jumpStrength);
    }

    /**
     * Levitation, slow falling, bouncy blocks, unread attributes and altered gravity skip motion
     * checks only. exempt() alone ignores them.
     */
    public boolean exemptForMotion() {
        return exempt()
                || hasLevitation
                || hasSlowFalling
                || nearBouncyBlock
                || movementAttributesUnknown()
                || nonStandardGravity;
    }
}
