// Stand-in de l'API Paper/Bukkit (org.bukkit.event.Listener), pas la vraie.
package org.bukkit.event;

public interface Listener {
}
