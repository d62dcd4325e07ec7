// Stand-in de l'API Paper/Bukkit (org.bukkit.attribute.Attribute), pas la vraie : chaque attribut
// avec sa valeur par défaut pour un joueur.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20.0),
    MOVEMENT_SPEED(0.1),
    SNEAKING_SPEED(0.3),
    GRAVITY(0.08),
    STEP_HEIGHT(0.6),
    JUMP_STRENGTH(0.42);

    private final double defaut;

    Attribute(double defaut) {
        this.defaut = defaut;
    }

    /** Valeur par défaut d'un joueur (stand-in). */
    public double defaut() {
        return defaut;
    }
}
