/*
 * Reasons a sneak-speed check may abstain, laid out like NoSlowAbstention. AUCUNE means no
 * abstention.
 */
package fr.bravelin.engine.noslow;

public enum SneakAbstention {

    AUCUNE,

    PLATEFORME_INCONNUE,

    PLATEFORME,

    SANS_BASE,

    SAMPLE_ABSENT,
    SAMPLE_PERIME,
    SAMPLE_INACTIF,

    FENETRE_CLIENT_FERMEE,

    BURN_IN,

    DELTA_TICK_HORS_BORNES,

    BURN_IN_PLAT,

    GRACE_SAUT,

    TRAINE_EXEMPTION,

    FOULE,

    GRACE,

    KNOCKBACK
}
