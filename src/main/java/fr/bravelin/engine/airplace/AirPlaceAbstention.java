package fr.bravelin.engine.airplace;

/**
 * Motif d'abstention du verdict air-place. {@code AUCUNE} signifie que la pose est évaluée.
 */
public enum AirPlaceAbstention {
    /**
     * Only under this value does the arbiter look at the support and move the streak.
     */
    AUCUNE,
    PLATEFORME,
    GRACE,
    MUTATION_RECENTE,
    ZONE_INSTABLE,
    HISTORIQUE_ABSENT
}
