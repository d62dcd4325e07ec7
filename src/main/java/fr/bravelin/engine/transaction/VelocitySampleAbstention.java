/*
 * Set of velocity sample abstention kinds, with AUCUNE as the first constant.
 */
package fr.bravelin.engine.transaction;

public enum VelocitySampleAbstention {

    AUCUNE,

    OBSTACLE,

    BAIE_OU_PISTON,

    ACCROUPI,

    ENVIRONNEMENT
}
