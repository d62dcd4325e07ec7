package fr.bravelin.engine.corpus;

/**
 * Les frontières pures du segment en cours d'écriture : le juge de découpage —
 * durée ou taille atteinte — est une fonction pure sur des nombres nus ;
 * l'écrivain porte les compteurs et l'horloge et lui délègue la décision.
 */
public final class DecoupageSegment {

    /** Le plafond dur de gzip par segment. */
    public static final long PLAFOND_GZIP_OCTETS = 1_000_000;

    /** Le seuil de coupure par taille, sous le plafond. */
    public static final long SEUIL_COUPE_OCTETS = 850_000;

    /** La taille d'une rafale brute : 64 KiB. */
    public static final int RAFALE_BRUTE_OCTETS = 65_536;

    /**
     * Pourquoi le segment se ferme : la {@link #DUREE} maximale atteinte ou la
     * {@link #TAILLE} de coupure atteinte. {@link #AUCUN} : le segment continue.
     */
    public enum Motif { AUCUN, DUREE, TAILLE }

    private DecoupageSegment() {
    }

    /**
     * Le motif de fermeture : la taille prime sur la durée.
     */
    public static Motif juge(long debutMs, long maintenantMs, long dureeMaxMs, long octetsEmis) {
        // Size is checked first, so a segment that is both too long and too large reports TAILLE.
        if (tailleAtteinte(octetsEmis)) {
            return Motif.TAILLE;
        }
        // Inclusive: a segment that has lasted exactly dureeMaxMs closes.
        if (maintenantMs - debutMs >= dureeMaxMs) {
            return Motif.DUREE;
        }
        return Motif.AUCUN;
    }

    /** Faut-il fermer pour taille ? Vrai dès que les octets émis atteignent le seuil de coupure. */
    public static boolean tailleAtteinte(long octetsEmis) {
        return octetsEmis >= SEUIL_COUPE_OCTETS;
    }
}
