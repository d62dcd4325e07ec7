/*
 * Reasons abstentionMotive can give for skipping a move. AUCUNE means evaluate, and the ordinals
 * index NoSlowShadowStats counters.
 */
package fr.bravelin.engine.noslow;

public enum NoSlowAbstention {

    AUCUNE,

    SANS_BASE,

    SAMPLE_ABSENT,

    SAMPLE_INACTIF,

    SAMPLE_PERIME,

    FENETRE_CLIENT_FERMEE,

    DELTA_TICK_HORS_BORNES,

    FENETRE_EXPIREE,

    BURN_IN,

    TRAINE_EXEMPTION,

    FOULE,

    GRACE,

    KNOCKBACK
}
