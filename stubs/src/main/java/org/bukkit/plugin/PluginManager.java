// Stand-in de l'API Paper/Bukkit (org.bukkit.plugin.PluginManager), pas la vraie ; l'implémentation est
// standin.GestionnairePlugins.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    void disablePlugin(Plugin plugin);
}
