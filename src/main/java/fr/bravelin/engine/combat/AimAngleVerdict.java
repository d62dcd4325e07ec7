package fr.bravelin.engine.combat;

/**
 * Verdict d'un coup d'épée émis par {@link AimAngleDetector} à chaque coup.
 */
public record AimAngleVerdict(boolean flagged, int buffer, double angleDeg, double thresholdDeg) {
}
