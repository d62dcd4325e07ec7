// Stand-in de l'API Paper/Bukkit (org.bukkit.configuration.file.FileConfiguration), pas la vraie :
// une configuration racine lue depuis et écrite dans un fichier.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection implements Configuration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private Configuration defaults;

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(Configuration defaults) {
        // Accepts null and so clears the defaults; Bukkit rejects null defaults.
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    public abstract String saveToString();

    /**
     * Declares only IOException; Bukkit's load also throws InvalidConfigurationException.
     */
    public abstract void load(Reader reader) throws IOException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }
}
