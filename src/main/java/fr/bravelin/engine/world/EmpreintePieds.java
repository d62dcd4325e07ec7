package fr.bravelin.engine.world;

/**
 * Empreinte des pieds du joueur sur un axe horizontal, sous forme de colonnes de blocs entières.
 */
public final class EmpreintePieds {

    /** Demi-largeur vanilla du joueur, axes X et Z. */
    public static final double DEMI_LARGEUR_VANILLA = 0.3;

    private EmpreintePieds() {}

    /**
     * Colonnes de blocs entières couvertes sur un axe, de {@code floor(centre - demiLargeur)} à
     * {@code floor(centre + demiLargeur)} INCLUS : avec centre=13.0 et demi-largeur 0.3, les
     * colonnes 12 et 13. Renvoie un tableau vide si une entrée n'est pas finie ou si la
     * demi-largeur est négative.
     */
    public static int[] colonnes(double centre, double demiLargeur) {
        if (!Double.isFinite(centre) || !Double.isFinite(demiLargeur) || demiLargeur < 0) {
            return new int[0];
        }
        // Math.floor rounds negatives down where an int cast would not. Centre -0.1 covers -0.4 to
        // 0.2, which gives columns -1 and 0.
        int min = (int) Math.floor(centre - demiLargeur);
        int max = (int) Math.floor(centre + demiLargeur);
        // A half-width of zero or more ensures max >= min, so there is at least one column. Centre
        // 13.5 gives only column 13.
        int[] out = new int[max - min + 1];
        for (int i = 0; i < out.length; i++) {
            out[i] = min + i;
        }
        return out;
    }
}
