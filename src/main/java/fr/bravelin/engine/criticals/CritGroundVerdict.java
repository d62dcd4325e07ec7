package fr.bravelin.engine.criticals;

/** Verdict CritGround : signal levé, série de flush du crit et buffer courant. */
public record CritGroundVerdict(boolean flagged, int flushStreak, int buffer) {
}
