/*
 * Kinds of tick-loop abstention; TickLoopShadowStats counts AUCUNE as a submitted packet and each
 * other kind separately.
 */
package fr.bravelin.engine.tickloop;

public enum TickLoopAbstention {

    AUCUNE,

    PLATEFORME_INCONNUE,

    PLATEFORME,

    JOIN,

    RESET_MOUVEMENT,

    CORRECTION_SERVEUR,

    CORRECTION_ENTITE
}
