package fr.bravelin.engine.inventory;

import fr.bravelin.engine.ThresholdLatch;
import fr.bravelin.engine.nofall.PlayerEnvState;

/**
 * Le prédicteur INVENTORYMOVE : ancré par un clic dans une fenêtre, il
 * flag lorsque des inputs de mouvement restent tenus pendant
 * {@link InventoryMoveInvariants#CONTRADICTION_TICKS} ticks client
 * consécutifs, jusqu'à la fermeture de l'écran.
 */
public final class InventoryMoveDetector {

    private final ThresholdLatch latch = new ThresholdLatch();
    /** Bits de mouvement {@code InventoryMoveInvariants#BIT_*} observés au dernier input. */
    private int latchedBits;
    /** Vrai entre l'ancrage au clic et la fermeture d'écran. */
    private boolean anchored;
    /** Signal d'écran à l'ancrage : un changement désarme l'épisode. */
    private long anchorScreenSignalMillis;
    private int contradictionTicks;
    private int ticksDepuisAncrage;

    /** Inputs reçus. */
    public void onInput(boolean forward, boolean backward, boolean left, boolean right, boolean jump,
                        boolean shift, boolean sprint) {
        // Only the latest input counts; its bits stay in place across ticks until the next input.
        latchedBits = InventoryMoveInvariants.movementBits(forward, backward, left, right, jump, shift, sprint);
    }

    /**
     * Clic dans une fenêtre. Idempotent tant que l'ancre tient ; un clic
     * dans les {@link InventoryMoveInvariants#ANCHOR_QUARANTINE_MILLIS}
     * suivant une fermeture d'écran désarme au lieu d'ancrer.
     */
    public void onClickWindow(long nowMillis, long lastScreenSignalMillis, long lastScreenCloseMillis) {
        // Quarantine is tested before the anchored check, so a click too soon after a close also
        // ends a running episode.
        if (InventoryMoveInvariants.anchorQuarantined(nowMillis, lastScreenCloseMillis)) {
            disarm();
            return;
        }
        // A repeated click leaves the streak, the latch and the anchor signal unchanged.
        if (anchored) {
            return;
        }
        anchored = true;
        anchorScreenSignalMillis = lastScreenSignalMillis;
        contradictionTicks = 0;
        latch.reset();
    }

    /** Fermeture d'écran : fin de l'épisode. */
    public void onScreenClosed() {
        disarm();
    }

    /**
     * Un tick client. Hors porte ({@link InventoryMoveInvariants#gate}) le
     * streak repart à zéro ; un changement de {@code lastScreenSignalMillis}
     * désarme l'épisode.
     */
    public InventoryMoveVerdict onClientTick(int platform, PlayerEnvState env, boolean graceActive,
                                             boolean checkEnabled, long lastScreenSignalMillis) {
        if (!anchored) {
            return InventoryMoveVerdict.OK;
        }
        // Any screen signal other than the one seen at anchoring ends the episode, and only a new
        // click can re-anchor.
        if (lastScreenSignalMillis != anchorScreenSignalMillis) {
            disarm();
            return InventoryMoveVerdict.OK;
        }
        if (InventoryMoveInvariants.gate(platform, env, graceActive, checkEnabled)
                != InventoryMoveInvariants.Gate.PROCESS) {
            // Gate abstention resets the streak but keeps the anchor, and it does not advance
            // ticksDepuisAncrage.
            contradictionTicks = 0;
            latch.reset();
            return InventoryMoveVerdict.OK;
        }
        // A tick with no movement bit breaks the streak while still counting as a tick since
        // anchoring.
        if (latchedBits == 0) {
            // Les contradictions sont consécutives ou ne sont rien.
            contradictionTicks = 0;
            ticksDepuisAncrage++;
            latch.reset();
            return InventoryMoveVerdict.OK;
        }
        contradictionTicks++;
        ticksDepuisAncrage++;
        // With CONTRADICTION_TICKS 3, the third consecutive tick with movement held is the first
        // that can flag.
        boolean rising = latch.rising(contradictionTicks >= InventoryMoveInvariants.CONTRADICTION_TICKS);
        if (!rising) {
            return InventoryMoveVerdict.OK;
        }
        return new InventoryMoveVerdict(true, contradictionTicks, "inputs="
                + InventoryMoveInvariants.describeBits(latchedBits)
                + " ticks=" + contradictionTicks
                + " ecran=" + ticksDepuisAncrage
                + " ancre=click-window");
    }

    private void disarm() {
        anchored = false;
        contradictionTicks = 0;
        ticksDepuisAncrage = 0;
        latch.reset();
    }

    public boolean isAnchored() {
        return anchored;
    }

    public int contradictionTicks() {
        return contradictionTicks;
    }

    public int latchedBits() {
        return latchedBits;
    }

    public boolean isLatched() {
        return latch.isLatched();
    }
}
