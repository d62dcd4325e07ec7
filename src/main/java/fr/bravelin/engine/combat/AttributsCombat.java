package fr.bravelin.engine.combat;

/**
 * Les deux attributs de combat lus pour le contrôle de portée : l'échelle de taille
 * et la portée d'interaction entité, plus la présence d'un objet modifiant la portée.
 * {@link #INCONNU} représente une lecture impossible : ni l'échelle ni la portée n'y
 * sont vanille.
 */
public record AttributsCombat(double echelle, double porteeInteraction,
                               boolean objetAPortee) {

    public static final double ECHELLE_VANILLA = 1.0;
    /** Portée d'interaction entité vanille. */
    public static final double PORTEE_VANILLA = 3.0;

    /**
     * NaN fails both 1e-9 comparisons, and objetAPortee is true, so INCONNU is never vanilla.
     */
    public static final AttributsCombat INCONNU = new AttributsCombat(Double.NaN, Double.NaN, true);
    public static final AttributsCombat VANILLA = new AttributsCombat(ECHELLE_VANILLA, PORTEE_VANILLA, false);

    public boolean echelleVanilla() {
        // The 1e-9 tolerance absorbs floating-point rounding around 1.0.
        return Math.abs(echelle - ECHELLE_VANILLA) <= 1e-9;
    }

    public boolean porteeVanilla() {
        // An item that changes reach makes the reach non-vanilla, whatever the attribute value is.
        return !objetAPortee && Math.abs(porteeInteraction - PORTEE_VANILLA) <= 1e-9;
    }
}
