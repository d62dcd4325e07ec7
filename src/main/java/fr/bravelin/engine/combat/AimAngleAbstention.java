package fr.bravelin.engine.combat;

/**
 * Motifs d'abstention du détecteur d'angle de visée. Un seul motif par coup, choisi par
 * {@link AimAngleArbiter}.
 *
 * <p>{@link #FOULE} est un motif d'abstention, jamais un {@code flag} direct.</p>
 */
public enum AimAngleAbstention {
    /** Le coup a été réellement jugé — aucun motif d'abstention. */
    AUCUNE,
    /** Attaquant à moins de 500 ms d'une réinitialisation de mouvement ou d'une impulsion, ou à moins de 3 s
     * de son arrivée. */
    GRACE,
    /** Œil de l'attaquant inutilisable. */
    OEIL_INUTILISABLE,
    /** Position attaquant du fil de combat de plus de 300 ms au moment du coup. */
    POSITION_PERIMEE,
    /** Aucune rotation connue ({@link RotationHistory} vide). */
    ROTATION_INCONNUE,
    /** Victime absente de {@link EntityHistorySnapshot}. */
    VICTIME_NON_SUIVIE,
    /** Distance œil-à-hitbox élargie de la cible inconnue ou au-dessus de 48 blocs. */
    PLAFOND_SANITE,
    /** Aucun échantillon de la cible dans la fenêtre : angle incalculable. */
    ANGLE_INCALCULABLE,
    /** Foule ambiguë : au moins deux cibles suivies sont visées de façon plausible alors que la cible frappée
     * ne l'est pas. */
    FOULE
}
