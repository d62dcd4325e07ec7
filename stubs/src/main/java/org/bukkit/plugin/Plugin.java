// Stand-in de l'API Paper/Bukkit (org.bukkit.plugin.Plugin), pas la vraie : un plug-in chargé par le serveur stand-in.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    PluginMeta getPluginMeta();

    Logger getLogger();

    String getName();

    boolean isEnabled();
}
