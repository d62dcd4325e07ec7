// Stand-in de l'API Paper/Bukkit (org.bukkit.plugin.java.JavaPlugin), pas la vraie : la base d'un
// plug-in, avec son dossier, son logger, sa config.yml et ses commandes ; le serveur stand-in la construit.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.ContextePlugin;

public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File configFile;
    private final ClassLoader loader;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private volatile boolean enabled;
    private FileConfiguration config;

    protected JavaPlugin() {
        // Reads server, description, folder, loader and logger from the ContextePlugin of this
        // thread; Bukkit's JavaPlugin instead requires its PluginClassLoader.
        ContextePlugin c = ContextePlugin.courant();
        server = c.serveur();
        description = c.description();
        dataFolder = c.dossier();
        configFile = new File(dataFolder, "config.yml");
        loader = c.ressources();
        logger = c.logger();
        description.getCommands().forEach((nom, aliases) -> commands.put(nom, new PluginCommand(aliases, this)));
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** Change l'état ; onEnable ou onDisable suit, comme sur un serveur. */
    public final void setEnabled(boolean value) {
        // Public here, while Bukkit's setEnabled is protected.
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable();
        else onDisable();
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Commande déclarée dans plugin.yml sous ce nom ou cet alias, sinon null. */
    public PluginCommand getCommand(String name) {
        // Only this plug-in's plugin.yml commands are searched, and a "plugin:name" form is not
        // understood; Bukkit looks the name up on the server, with the plug-in prefix as a
        // fallback.
        PluginCommand command = commands.get(name.toLowerCase());
        if (command != null) return command;
        for (PluginCommand c : commands.values()) {
            if (c.getAliases().contains(name.toLowerCase())) return c;
        }
        return null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Relit config.yml du dossier, avec celui du jar comme valeurs par défaut. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults == null) return;
        try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
            config.setDefaults(YamlConfiguration.loadConfiguration(reader));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not read the default config.yml", e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /** Copie une ressource du jar dans le dossier du plug-in (sans écraser, sauf {@code replace}). */
    public void saveResource(String resourcePath, boolean replace) {
        String chemin = resourcePath.replace('\\', '/');
        InputStream in = getResource(chemin);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + chemin + "' cannot be found");
        }
        File cible = new File(dataFolder, chemin);
        try (in) {
            if (cible.exists() && !replace) {
                logger.warning("Could not save " + cible.getName() + " to " + cible + " because "
                        + cible.getName() + " already exists.");
                return;
            }
            Files.createDirectories(cible.getParentFile().toPath());
            Files.copy(in, cible.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + cible.getName() + " to " + cible, e);
        }
    }

    /** Ressource du jar du plug-in, ou null. */
    public InputStream getResource(String filename) {
        return loader.getResourceAsStream(filename);
    }
}
