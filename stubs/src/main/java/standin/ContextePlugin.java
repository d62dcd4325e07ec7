// Partie du serveur stand-in (pas Paper) : ce que le serveur donne à un JavaPlugin pendant sa construction.
package standin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** {@code ressources} : où getResource cherche (le jar ou le dossier du plugin.yml, sans rien d'autre). */
public record ContextePlugin(Server serveur, PluginDescriptionFile description, File dossier,
                             ClassLoader ressources, Logger logger) {
    private static final ThreadLocal<ContextePlugin> EN_COURS = new ThreadLocal<>();

    /** Contexte du plug-in que ce thread est en train de construire. */
    public static ContextePlugin courant() {
        ContextePlugin c = EN_COURS.get();
        if (c == null) throw new IllegalStateException("un JavaPlugin se construit seulement par le serveur stand-in");
        return c;
    }

    /** Construit le plug-in avec ce contexte posé. */
    <T> T construire(java.util.concurrent.Callable<T> constructeur) throws Exception {
        EN_COURS.set(this);
        try {
            return constructeur.call();
        } finally {
            EN_COURS.remove();
        }
    }
}
