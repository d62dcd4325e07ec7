/*
 * Passes each joining player to the mod gate's evaluer and each leaving player's UUID to its
 * oublier.
 */
package fr.bravelin.listeners;

import fr.bravelin.Observer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Évalue la gate de mods à chaque arrivée d'un joueur et l'oublie à son départ.
 */
public class ModGateListener implements Listener {

    private final Observer plugin;

    public ModGateListener(Observer plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST runs this before other join handlers, while the quit side at MONITOR runs after all
     * other quit handlers.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        plugin.getModGate().evaluer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        plugin.getModGate().oublier(event.getPlayer().getUniqueId());
    }
}
