package fr.bravelin.engine.elytra;

/**
 * Motifs d'ABSTENTION du prédicteur Elytra Lite. L'abstention est le défaut :
 * chaque tick non jugé porte un motif nommé ; {@link #AUCUNE} signifie que
 * le tick est jugé.
 */
public enum ElytraAbstention {
    /**
     * The shadow stats skip this value and count every other motif in its own ordinal slot.
     */
    AUCUNE,
    SANS_POSITION,
    HORS_PLANE,
    SANS_BASE,
    PLATEFORME,
    ROTATION_INCONNUE,
    COLLISION_PLAUSIBLE,
    AU_SOL,
    ENVIRONNEMENT,
    ETAT_PLANE,
    /** SLOW_FALLING actif : ce n'est pas le modèle elytra. */
    SLOW_FALLING,
    BASCULE_PLANE,
    USAGE_OBJET,
    GRACE_RESET,
    GRACE_VELOCITE,
    GRACE_JOIN
}
