package fr.bravelin.engine.badpackets;

import fr.bravelin.engine.ThresholdLatch;

/**
 * Détecteur de slot de main hors hotbar, signalé une seule fois par passage hors portée.
 */
public final class HeldSlotDetector {

	/**
	 * One latch per detector instance, so each instance keeps its own out-of-range state.
	 */
	private final ThresholdLatch latch = new ThresholdLatch();

	/** Juge un changement de slot de main. */
	public BadPacketsVerdict onHeldItemChange(int platformFamily, int slot) {
		// Non-Java or in-range calls give a non-violated verdict, and that false input is what
		// rearms the latch.
		BadPacketsVerdict verdict = BadPacketsInvariants.checkHeldItemSlot(platformFamily, slot);
		// rising() porte la mémoire : un client resté hors portée n'émet qu'un signal.
		return latch.rising(verdict.violated()) ? verdict : BadPacketsVerdict.OK;
	}

	public boolean isLatched() { return latch.isLatched(); }
}
