// Stand-in de l'API Paper/Bukkit (org.bukkit.configuration.Configuration), pas la vraie :
// la section racine, qui peut porter des valeurs par défaut.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void addDefault(String path, Object value);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
