// Stand-in de l'API Paper/Bukkit (org.bukkit.configuration.ConfigurationSection), pas la vraie :
// une section de configuration à chemins pointés ("a.b.c").
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Far fewer methods than Bukkit's interface, which also offers getList, getDouble and
 * getConfigurationSection.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path, boolean ignoreDefault);

    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    List<Map<?, ?>> getMapList(String path);

    List<String> getComments(String path);

    List<String> getInlineComments(String path);

    void setComments(String path, List<String> comments);

    void setInlineComments(String path, List<String> comments);
}
