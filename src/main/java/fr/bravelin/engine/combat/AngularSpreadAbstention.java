package fr.bravelin.engine.combat;

/**
 * Motifs d'abstention du détecteur de cône angulaire. Un seul motif par coup, choisi par
 * {@link AngularSpreadArbiter}.
 */
public enum AngularSpreadAbstention {
    /** Le coup a été réellement jugé — aucun motif d'abstention. */
    AUCUNE,
    /** Plateforme du joueur inconnue. */
    PLATEFORME_INCONNUE,
    /** Plateforme du joueur exclue du jugement. */
    PLATEFORME,
    /** Attaquant à moins de 500 ms d'une réinitialisation de mouvement. */
    GRACE_RESET,
    /** Attaquant à moins de 3 s de son arrivée sur le serveur. */
    GRACE_JOIN,
    /** Grand saut de position au fil de combat à moins de 500 ms. */
    GRACE_BIG_STEP,
    /** Œil de l'attaquant inutilisable. */
    OEIL_INUTILISABLE,
    /** Position attaquant du fil de combat de plus de 300 ms au moment du coup. */
    POSITION_PERIMEE,
    /** Aucune rotation connue ({@link RotationHistory} vide). */
    ROTATION_INCONNUE,
    /** Victime absente de {@code EntityHistorySnapshot}. */
    VICTIME_NON_SUIVIE,
    /** Distance horizontale à la hitbox élargie de la cible inconnue ou au-dessus de 48 blocs. */
    PLAFOND_SANITE,
    /** Cône de yaw de la cible incalculable sur la fenêtre. */
    WEDGE_INCALCULABLE
}
