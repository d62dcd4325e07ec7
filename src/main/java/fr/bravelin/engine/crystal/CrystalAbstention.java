package fr.bravelin.engine.crystal;

/**
 * Motifs pour lesquels CRYSTALAURA s'abstient de juger une interaction.
 *
 * L'abstention est le défaut ; seul {@link #AUCUNE} autorise le verdict.
 */
public enum CrystalAbstention {
    /**
     * The only value that allows a verdict; every other value means the arbiter abstains.
     */
    AUCUNE,
    /** plateforme non surveillée. */
    PLATEFORME,
    /** grâce encore active. */
    GRACE,
    /** aucune transaction disponible pour juger. */
    SANS_TRANSACTION,
    /** la cible n'est pas suivie. */
    CIBLE_NON_SUIVIE
}
