package fr.bravelin.engine.elytra;

/**
 * Verdict d'un tick. {@code evaluated} dit si la physique a tourné,
 * {@code deviation} est l'écart mesuré lorsqu'il dépasse l'incertitude.
 */
public record ElytraVerdict(boolean flagged, double buffer, double deviation, boolean evaluated) {
}
