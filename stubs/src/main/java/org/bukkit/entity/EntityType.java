// Stand-in de l'API Paper/Bukkit (org.bukkit.entity.EntityType), pas la vraie : chaque type avec la
// largeur et la hauteur de sa boîte.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(0.6, 1.8),
    ZOMBIE(0.6, 1.95),
    HAPPY_GHAST(4.0, 4.0),
    SHULKER(1.0, 1.0),
    OAK_BOAT(1.375, 0.5625),
    MINECART(0.98, 0.7),
    END_CRYSTAL(2.0, 2.0),
    FIREWORK_ROCKET(0.25, 0.25);

    private final double largeur;
    private final double hauteur;

    EntityType(double largeur, double hauteur) {
        this.largeur = largeur;
        this.hauteur = hauteur;
    }

    /** Largeur de la boîte (stand-in). */
    public double largeur() {
        return largeur;
    }

    /** Hauteur de la boîte debout (stand-in). */
    public double hauteur() {
        return hauteur;
    }
}
