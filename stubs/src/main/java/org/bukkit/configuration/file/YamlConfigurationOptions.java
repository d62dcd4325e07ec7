// Stand-in de l'API Paper/Bukkit (org.bukkit.configuration.file.YamlConfigurationOptions), pas la vraie.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** Avec true, les valeurs par défaut sont listées par getKeys et écrites par save. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public String header() {
        return header;
    }

    /** Texte écrit en commentaire en tête du fichier. */
    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
