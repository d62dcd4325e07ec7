package fr.bravelin.engine.combat;

/**
 * Verdict de {@link ReachDetector#onHit} — sans action de réponse.
 *
 * @param flagged  le buffer a franchi le seuil de flag (front montant)
 * @param buffer   compteur bufferisé courant
 * @param distance distance œil↔hitbox de ce coup (0 si abstenu)
 */
public record ReachVerdict(boolean flagged, int buffer, double distance) {}
