// Stand-in de l'API Paper/Bukkit (org.bukkit.Statistic), pas la vraie.
package org.bukkit;

public enum Statistic {
    /** Temps de jeu, en ticks. */
    PLAY_ONE_MINUTE
}
