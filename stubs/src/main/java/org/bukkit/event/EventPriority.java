// Stand-in de l'API Paper/Bukkit (org.bukkit.event.EventPriority), pas la vraie : ordre d'appel des handlers.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
