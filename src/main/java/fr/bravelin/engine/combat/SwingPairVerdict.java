package fr.bravelin.engine.combat;

/**
 * Résultat d'une attaque ou d'un swing dans l'appariement attaque/swing.
 *
 * @param flagged      vrai si l'appariement est fautif
 * @param attackTick   tick de l'attaque servant de preuve (ou le tick observé s'il n'y en a pas)
 * @param observedTick tick où le verdict a été rendu
 */
public record SwingPairVerdict(boolean flagged, long attackTick, long observedTick) {}
