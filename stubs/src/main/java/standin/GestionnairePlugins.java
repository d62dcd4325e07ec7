// Partie du serveur stand-in (pas Paper) : le gestionnaire de plug-ins. Il garde les plug-ins chargés,
// les active et les désactive, inscrit les @EventHandler et appelle chaque événement dans l'ordre des
// priorités (LOWEST à MONITOR), en sautant les handlers ignoreCancelled d'un événement annulé.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class GestionnairePlugins implements PluginManager {
    private record Ecouteur(Plugin plugin, Listener listener, Method methode, Class<?> type,
                            EventPriority priorite, boolean ignoreCancelled) {
    }

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    /** Triés par priorité, puis par ordre d'inscription. */
    private final List<Ecouteur> ecouteurs = new CopyOnWriteArrayList<>();
    private final Ordonnanceur ordonnanceur;
    private final Logger journal;

    GestionnairePlugins(Ordonnanceur ordonnanceur, Logger journal) {
        this.ordonnanceur = ordonnanceur;
        this.journal = journal;
    }

    void ajouter(Plugin plugin) {
        plugins.add(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) {
            if (p.getName().equals(name)) return p;
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methodes = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methodes.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methodes) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            m.setAccessible(true);
            Ecouteur nouveau = new Ecouteur(plugin, listener, m, m.getParameterTypes()[0],
                    eh.priority(), eh.ignoreCancelled());
            synchronized (ecouteurs) {
                int i = 0;
                while (i < ecouteurs.size() && ecouteurs.get(i).priorite.compareTo(eh.priority()) <= 0) i++;
                ecouteurs.add(i, nouveau);
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Events are delivered from any thread, without Bukkit's check that synchronous events are
        // called on the main thread and asynchronous ones off it.
        for (Ecouteur e : ecouteurs) {
            if (!e.type.isInstance(event) || !e.plugin.isEnabled()) continue;
            if (e.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                e.methode.invoke(e.listener, event);
            } catch (InvocationTargetException ex) {
                journal.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + e.plugin.getName() + " v" + e.plugin.getDescription().getVersion(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Active le plug-in (onEnable) ; une exception le laisse désactivé, comme sur un serveur. */
    void activer(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin jp) || jp.isEnabled()) return;
        journal.info("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v"
                + plugin.getDescription().getVersion());
        try {
            jp.setEnabled(true);
        } catch (Throwable t) {
            journal.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName()
                    + " v" + plugin.getDescription().getVersion() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin jp)) return;
        if (jp.isEnabled()) {
            journal.info("[" + plugin.getName() + "] Disabling " + plugin.getName() + " v"
                    + plugin.getDescription().getVersion());
            try {
                jp.setEnabled(false);
            } catch (Throwable t) {
                journal.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName()
                        + " v" + plugin.getDescription().getVersion(), t);
            }
        }
        // Tasks and listeners are dropped even for a plug-in that was not enabled, and nothing
        // else is unregistered; Bukkit cleans up only an enabled plug-in and also unregisters its
        // services and plugin channels.
        ordonnanceur.annulerTaches(plugin);
        ecouteurs.removeIf(e -> e.plugin == plugin);
    }

    /** Désactive tous les plug-ins, le dernier chargé d'abord. */
    void toutDesactiver() {
        List<Plugin> ordre = new ArrayList<>(plugins);
        for (int i = ordre.size() - 1; i >= 0; i--) disablePlugin(ordre.get(i));
    }
}
