// Stand-in de l'API Paper/Bukkit (org.bukkit.plugin.IllegalPluginAccessException), pas la vraie :
// levée quand un plug-in désactivé demande une tâche au scheduler.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
