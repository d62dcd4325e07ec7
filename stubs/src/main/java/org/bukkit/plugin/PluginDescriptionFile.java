// Stand-in de l'API Paper/Bukkit (org.bukkit.plugin.PluginDescriptionFile), pas la vraie :
// le contenu de plugin.yml (nom, classe principale, version, commandes, permissions).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Lit un plugin.yml. */
    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // A missing name, main or version becomes the string "null" here, where Bukkit throws
        // InvalidDescriptionException.
        name = String.valueOf(yml.get("name"));
        main = String.valueOf(yml.get("main"));
        version = String.valueOf(yml.get("version"));
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((nom, def) -> {
                Object alias = def instanceof Map<?, ?> m ? m.get("aliases") : null;
                List<String> aliases = alias instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                        : alias == null ? List.of() : List.of(String.valueOf(alias));
                commands.put(String.valueOf(nom), aliases);
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((nom, def) -> {
                Object defaut = def instanceof Map<?, ?> m ? m.get("default") : null;
                permissionDefaults.put(String.valueOf(nom), defaut == null ? "op" : String.valueOf(defaut));
            });
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    @Override
    public String getVersion() {
        return version;
    }

    /** Commandes déclarées, chacune avec ses alias. */
    public Map<String, List<String>> getCommands() {
        // Maps each command to its aliases only; Bukkit maps each command to all of its YAML
        // properties.
        return commands;
    }

    /** Valeur {@code default} de chaque permission déclarée (op, true, false, not op). */
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }
}
