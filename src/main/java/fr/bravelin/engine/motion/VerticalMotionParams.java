/*
 * Derives jump velocity and step height from a player's environment state.
 */
package fr.bravelin.engine.motion;

import fr.bravelin.engine.nofall.PlayerEnvState;

public final class VerticalMotionParams {

    public static final double JUMP_BOOST_PER_LEVEL = 0.1;

    public static final double MIN_JUMP_VELOCITY = 0.42F;

    private VerticalMotionParams() {
    }

    public static double jumpVelocity(PlayerEnvState env) {
        return jumpVelocity(env.jumpStrength(), env.jumpBoostAmplifier());
    }

    public static double stepHeight(PlayerEnvState env) {
        return Math.max(env.stepHeight(), PlayerEnvState.VANILLA_STEP_HEIGHT);
    }

    public static double jumpVelocity(double jumpStrengthAttribute, int jumpBoostAmplifier) {
        // Casting the attribute to float matches the float constant, so 0.42 stays 0.42. Amplifier
        // 1 adds 0.2, and a negative amplifier adds nothing.
        double base = Math.max((float) jumpStrengthAttribute, MIN_JUMP_VELOCITY);
        return jumpBoostAmplifier >= 0 ? base + JUMP_BOOST_PER_LEVEL * (jumpBoostAmplifier + 1)
                : base;
    }
}
