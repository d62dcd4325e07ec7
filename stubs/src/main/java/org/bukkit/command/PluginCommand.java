// Stand-in de l'API Paper/Bukkit (org.bukkit.command.PluginCommand), pas la vraie : une commande
// déclarée dans plugin.yml, exécutée par le serveur stand-in avec l'exécuteur que le plug-in pose.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private final List<String> aliases;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(List<String> aliases, Plugin plugin) {
        this.aliases = List.copyOf(aliases);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }
}
