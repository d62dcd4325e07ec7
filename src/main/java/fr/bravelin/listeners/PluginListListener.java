/*
 * Intercepts the plugin list commands at HIGHEST priority, cancels them and sends the player a
 * list built here instead, leaving out the plugin named "Observer" and colouring enabled plugins
 * green and disabled ones red.
 */
package fr.bravelin.listeners;

import fr.bravelin.Observer;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;

public class PluginListListener implements Listener {

    private final Observer plugin;

    public PluginListListener(Observer plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // Lowercased and trimmed, so "/PL " matches, but the whole message is compared, so a
        // command with arguments such as "/pl x" does not.
        String command = event.getMessage().toLowerCase().trim();
        if (command.equals("/pl") || command.equals("/plugins") || command.equals("/bukkit:pl") || command.equals("/bukkit:plugins")) {
            event.setCancelled(true);
            
            Plugin[] allPlugins = plugin.getServer().getPluginManager().getPlugins();
            String pluginList = Arrays.stream(allPlugins)
                .filter(p -> !p.getName().equals("Observer"))
                .map(p -> (p.isEnabled() ? ChatColor.GREEN : ChatColor.RED) + p.getName())
                .collect(Collectors.joining(ChatColor.WHITE + ", "));
            
            // Uses the same filter as the list, so the count matches the names shown.
            long pluginCount = Arrays.stream(allPlugins).filter(p -> !p.getName().equals("Observer")).count();
            
            event.getPlayer().sendMessage(
                ChatColor.WHITE + "Plugins (" + pluginCount + "): " + pluginList
            );
        }
    }
}
