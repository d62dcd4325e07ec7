// Stand-in de l'API Paper/Bukkit (org.bukkit.event.Cancellable), pas la vraie.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
