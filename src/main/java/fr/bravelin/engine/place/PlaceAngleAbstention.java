package fr.bravelin.engine.place;

/**
 * AUCUNE means the angle was judged, even when within threshold and not flagged.
 */
public enum PlaceAngleAbstention {
    AUCUNE,
    /** Plateforme non valide pour le jugement. */
    PLATEFORME,
    /** Période de grâce en cours. */
    GRACE,
    /** Angle non calculable (non fini ou négatif). */
    ANGLE_INCALCULABLE,
    /** Rotation non stable. */
    ROTATION_INSTABLE,
    /** Hauteur d'yeux non établie. */
    OEIL_INCERTAIN
}
