/*
 * Seven reach abstention values; AUCUNE comes first, at ordinal zero.
 */
package fr.bravelin.engine.combat;

public enum ReachAbstention {
    AUCUNE,
    GRACE,
    OEIL_INUTILISABLE,
    POSITION_PERIMEE,
    VICTIME_NON_SUIVIE,
    HORS_FENETRE_LATENCE,
    PLAFOND_SANITE
}
