// Stand-in de l'API Paper/Bukkit (org.bukkit.GameMode), pas la vraie.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
