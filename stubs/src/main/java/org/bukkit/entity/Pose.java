// Stand-in de l'API Paper/Bukkit (org.bukkit.entity.Pose), pas la vraie.
package org.bukkit.entity;

public enum Pose {
    STANDING, FALL_FLYING, SNEAKING
}
