package fr.bravelin.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Complète un fichier de configuration chargé depuis le disque avec les clefs présentes
 * seulement dans les défauts packagés, commentaires compris.
 */
public final class ConfigMerger {
    private ConfigMerger() {
    }

    /**
     * @param addedKeys clefs absentes de l'ancienne configuration, dans leur ordre
     *                  d'injection.
     */
    public record Result(List<String> addedKeys) {
        public Result {
            // The copy makes the record immutable. It also means a null list or a null key fails
            // here rather than later.
            addedKeys = List.copyOf(addedKeys);
        }

        public boolean changed() {
            return !addedKeys.isEmpty();
        }

        /**
         * Racines distinctes des clefs ajoutées, dans l'ordre de leur première apparition.
         */
        public List<String> topLevelSections() {
            var roots = new java.util.ArrayList<String>();

            for (String key : addedKeys) {
                int firstDot = key.indexOf('.');
                // A key with no dot is its own root, so "combat.reach.max" and "combat" both give
                // the root "combat".
                String root = firstDot < 0 ? key : key.substring(0, firstDot);
                if (!roots.contains(root)) {
                    roots.add(root);
                }
            }

            return Collections.unmodifiableList(roots);
        }
    }

    /**
     * Writes only the keys missing from current and never overwrites an existing value. Keys are
     * added in the order defaults.getKeys(true) returns them.
     */
    public static Result merge(ConfigurationSection current, Configuration defaults) {
        var added = new ArrayList<String>();

        for (String key : defaults.getKeys(true)) {
            // Passing true ignores any defaults attached to current. A key that only those
            // defaults supply still counts as missing and gets written into the section.
            if (current.contains(key, true)) {
                continue;
            }

            // Une section est recréée vide : ses clefs filles suivent dans l'itération.
            Object value = defaults.get(key);
            if (value instanceof ConfigurationSection) {
                current.createSection(key);
            } else {
                current.set(key, value);
            }

            // Comments are copied only for keys added here. An existing key keeps its own
            // comments.
            copyComments(current, defaults, key);
            added.add(key);
        }

        return new Result(added);
    }

    private static void copyComments(ConfigurationSection current, Configuration defaults, String key) {
        List<String> comments = defaults.getComments(key);
        if (!comments.isEmpty()) {
            current.setComments(key, comments);
        }

        List<String> inline = defaults.getInlineComments(key);
        if (!inline.isEmpty()) {
            current.setInlineComments(key, inline);
        }
    }
}
