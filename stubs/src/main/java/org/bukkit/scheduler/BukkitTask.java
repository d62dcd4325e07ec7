// Stand-in de l'API Paper/Bukkit (org.bukkit.scheduler.BukkitTask), pas la vraie.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
