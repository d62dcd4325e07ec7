package fr.bravelin.engine.badpackets;

/**
 * Invariants protocole « BadPackets » — les paquets <em>mal formés</em>. Fonctions <b>pures</b>,
 * sans état ni horloge.
 */
public final class BadPacketsInvariants {

	/** Tolérance sur le pitch : on ne flague qu'au-delà de ±(90 + epsilon). */
	private static final float PITCH_EPSILON = 0.0001f;
	/**
	 * Pitch of exactly ±90 and float noise just past it pass; 90.001 flags.
	 */
	private static final float PITCH_LIMIT = 90.0f + PITCH_EPSILON;

	// Familles de plate-forme ; 0 = inconnue ⇒ abstention.
	public static final int PLATFORM_UNKNOWN = 0;
	public static final int PLATFORM_MODERN_JAVA = 1;
	public static final int PLATFORM_LEGACY_JAVA = 2;
	public static final int PLATFORM_BEDROCK = 3;

	/** Portée de la hotbar : slots 0-8. */
	public static final int HOTBAR_FIRST_SLOT = 0, HOTBAR_LAST_SLOT = 8;

	private BadPacketsInvariants() {}

	/**
	 * Vérifie que la position et la rotation reçues sont finies et que le pitch reste dans sa borne.
	 */
	public static BadPacketsVerdict check(boolean hasPosition, boolean hasRotation,
	                                      double x, double y, double z, float yaw, float pitch) {
		// Coordinates are ignored unless hasPosition is set, whatever their values.
		if (hasPosition) {
			// Checked in the order x, y, z; only the first non-finite axis is reported.
			if (!Double.isFinite(x)) return new BadPacketsVerdict(true, "position x=" + x);
			if (!Double.isFinite(y)) return new BadPacketsVerdict(true, "position y=" + y);
			if (!Double.isFinite(z)) return new BadPacketsVerdict(true, "position z=" + z);
		}
		if (hasRotation) {
			// Une comparaison avec NaN étant toujours fausse, ce test doit précéder la borne.
			if (!Float.isFinite(yaw)) return new BadPacketsVerdict(true, "yaw=" + yaw);
			if (!Float.isFinite(pitch)) return new BadPacketsVerdict(true, "pitch=" + pitch);
			// Limit is symmetric: -90.001 flags like 90.001.
			if (pitch > PITCH_LIMIT || pitch < -PITCH_LIMIT) return new BadPacketsVerdict(true, "pitch=" + pitch);
		}
		return BadPacketsVerdict.OK;
	}

	/**
	 * Slot de main hors de la hotbar. Ne juge que les familles Java connues
	 * ({@link #PLATFORM_MODERN_JAVA}/{@link #PLATFORM_LEGACY_JAVA}) ; toute autre famille s'abstient.
	 */
	public static BadPacketsVerdict checkHeldItemSlot(int platformFamily, int slot) {
		// PLATFORM_UNKNOWN and PLATFORM_BEDROCK, like any other value, always pass.
		if (platformFamily != PLATFORM_MODERN_JAVA && platformFamily != PLATFORM_LEGACY_JAVA) {
			return BadPacketsVerdict.OK;
		}
		// Bounds are inclusive: 0 and 8 pass, -1 and 9 flag.
		if (slot >= HOTBAR_FIRST_SLOT && slot <= HOTBAR_LAST_SLOT) return BadPacketsVerdict.OK;
		return new BadPacketsVerdict(true, "held-slot=" + slot);
	}

}
