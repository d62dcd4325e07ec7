package fr.bravelin.engine.jesus;

/** Verdict d'un tick Jesus : drapeau courant + tampon. */
public record JesusVerdict(boolean flagged, int buffer) {}
