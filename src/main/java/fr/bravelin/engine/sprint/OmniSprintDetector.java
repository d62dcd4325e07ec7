/*
 * Flags a player who keeps sprinting while the movement inputs are not forward-only.
 * onSprintAction and onInput record client state between ticks, and onClientTick evaluates that
 * state once per tick. A tick first checks for a new movement-reset timestamp, then the
 * OmniSprintInvariants gate, then the sprint state. Contradictions are counted only after at least
 * one consistent tick has armed the detector. The ThresholdLatch decides when the threshold
 * produces a flagged verdict.
 */
package fr.bravelin.engine.sprint;

import fr.bravelin.engine.ThresholdLatch;
import fr.bravelin.engine.nofall.PlayerEnvState;

public final class OmniSprintDetector {

    private final ThresholdLatch latch = new ThresholdLatch();

    private boolean sprinting;
    private boolean forward;
    private boolean backward;

    private boolean armed;
    private int contradictionTicks;
    private int ticksDepuisArmement;

    private long resetSignalMillis;

    public void onSprintAction(boolean start) {
        // A repeated start or stop is ignored so that arming survives duplicate actions. A real
        // change disarms the detector.
        if (this.sprinting == start) {
            return;
        }
        this.sprinting = start;
        disarm();
    }

    public void onInput(boolean forward, boolean backward) {
        this.forward = forward;
        this.backward = backward;
    }

    public OmniSprintVerdict onClientTick(
            int platform, PlayerEnvState env, boolean graceActive, boolean checkEnabled,
            long movementResetMillis) {

        // Any change in the reset timestamp clears sprint as if it had stopped, and that tick
        // always returns OK.
        if (movementResetMillis != resetSignalMillis) {
            resetSignalMillis = movementResetMillis;
            forgetSprintState();
            return OmniSprintVerdict.OK;
        }

        if (OmniSprintInvariants.gate(platform, env, graceActive, checkEnabled)
                != OmniSprintInvariants.Gate.PROCESS) {
            disarm();
            return OmniSprintVerdict.OK;
        }

        if (!sprinting) {
            disarm();
            return OmniSprintVerdict.OK;
        }

        if (OmniSprintInvariants.sprintConsistent(forward, backward)) {
            // The session counter starts at 0 on the arming tick and grows by one on each later
            // tick.
            ticksDepuisArmement = armed ? ticksDepuisArmement + 1 : 0;
            armed = true;
            contradictionTicks = 0;
            latch.reset();
            return OmniSprintVerdict.OK;
        }

        // If sprint starts with backward already held, nothing is counted until a forward-only
        // tick arms the detector.
        if (!armed) {
            contradictionTicks = 0;
            latch.reset();
            return OmniSprintVerdict.OK;
        }
        ticksDepuisArmement++;

        contradictionTicks++;
        boolean atThreshold =
                contradictionTicks >= OmniSprintInvariants.CONTRADICTION_TICKS;
        // Example: three consecutive contradiction ticks bring contradictionTicks to 3, which
        // equals CONTRADICTION_TICKS. Whether that tick flags is then up to the latch. The latch
        // is cleared on every consistent tick and on disarm.
        if (!latch.rising(atThreshold)) {
            return OmniSprintVerdict.OK;
        }
        return new OmniSprintVerdict(true, contradictionTicks,
                "sprint=on inputs=" + OmniSprintInvariants.describeInputs(forward, backward)
                        + " ticks=" + contradictionTicks
                        + " session=" + ticksDepuisArmement);
    }

    private void disarm() {
        this.armed = false;
        this.contradictionTicks = 0;
        this.ticksDepuisArmement = 0;
        this.latch.reset();
    }

    private void forgetSprintState() {
        this.sprinting = false;
        disarm();
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isArmed() {
        return armed;
    }

    public int contradictionTicks() {
        return contradictionTicks;
    }

    public boolean isLatched() {
        return latch.isLatched();
    }
}
