/*
 * Loads messages.yml from the plugin data folder and flattens its string values into an in-memory
 * map of MiniMessage templates; the bundled copy is saved to disk first if the file is missing,
 * and is also layered underneath as defaults. get, getNoPrefix and getComponent look a key up in
 * that map, fall back to a red "missing message" template, and hand the result to parse. parse
 * fills in positional arguments before MiniMessage turns the text into a Component. loadMessages
 * runs from the constructor and again on reload, and it clears the map first, so each load starts
 * from an empty map.
 */
package fr.bravelin.config;

import fr.bravelin.Observer;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Service de messages basé sur messages.yml avec support MiniMessage.
 */
public class Messages {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final Observer plugin;
    /**
     * Flat map from dotted paths such as "section.key" to raw MiniMessage templates; only
     * loadMessages writes to it, and the prefix entry is never stored here.
     */
    private final Map<String, String> messages;
    private FileConfiguration messagesConfig;
    private File messagesFile;
    private String prefix;

    public Messages(Observer plugin) {
        this.plugin = plugin;
        this.messages = new HashMap<>();
        loadMessages();
    }

    /**
     * Charge ou recharge les messages depuis le fichier de configuration.
     */
    public void loadMessages() {
        messages.clear();

        messagesFile = new File(plugin.getDataFolder(), "messages.yml");

        if (!messagesFile.exists()) {
            // With replace set to false, the bundled file is copied only when no file exists, so a
            // server owner's edits are never overwritten.
            plugin.saveResource("messages.yml", false);
        }

        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        InputStream defStream = plugin.getResource("messages.yml");
        if (defStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defStream, StandardCharsets.UTF_8)
            );
            // With the bundled file set as defaults and copyDefaults enabled, keys absent from the
            // disk file still resolve through getString and are listed by getKeys, so new bundled
            // messages work without editing the file.
            messagesConfig.setDefaults(defaultConfig);
            messagesConfig.options().copyDefaults(true);
        }

        // This hard-coded prefix applies only when neither the disk file nor the bundled defaults
        // define "prefix".
        prefix = messagesConfig.getString("prefix", "<gray>[<gradient:#ff6b35:#f7931e>Observer</gradient>]</gray> ");

        // getKeys(true) walks every nested path; the isString filter skips sections and non-text
        // values, and prefix is left out because get() prepends it separately.
        for (String key : messagesConfig.getKeys(true)) {
            if (!key.equals("prefix") && messagesConfig.isString(key)) {
                messages.put(key, messagesConfig.getString(key));
            }
        }
    }

    /**
     * Récupère un message par sa clé.
     */
    public Component get(String key, Object... args) {
        // A missing key never yields null or an exception; it renders visible red text that names
        // the key, and the configured prefix is still prepended.
        String template = messages.getOrDefault(key, "<red>Message manquant: " + key);
        template = prefix + template;
        return parse(template, args);
    }

    /**
     * Récupère un message par sa clé sans le préfixe par défaut.
     */
    public Component getNoPrefix(String key, Object... args) {
        // Same lookup and fallback as get(), without prepending the prefix.
        String template = messages.getOrDefault(key, "<red>Message manquant: " + key);
        return parse(template, args);
    }

    /**
     * Récupère un message sans préfixe, sous forme de Component.
     */
    public Component getComponent(String key, Object... args) {
        // Same result as getNoPrefix for the same arguments.
        String template = messages.getOrDefault(key, "<red>Message manquant: " + key);
        return parse(template, args);
    }

    /**
     * Récupère la valeur brute d'un message.
     */
    public String getRaw(String key) {
        // Unlike the other getters, a missing key returns the key itself, with no red marker and
        // no MiniMessage parsing.
        return messages.getOrDefault(key, key);
    }

    /**
     * Parse un message MiniMessage avec des arguments positionnels.
     *
     * Supporté :
     * - %s séquentiels
     * - {0}, {1}, {2}...
     * - <0>, <1>, <arg0>, <arg1>
     * - premier argument aussi exposé :
     *   <player>, <name>, <value>
     */
    private Component parse(String template, Object... args) {
        // With no arguments there is no substitution pass, so literal %s or {0} in the template
        // stay in the output as plain text.
        if (args.length == 0) {
            return MINI_MESSAGE.deserialize(template);
        }

        var resolverBuilder = TagResolver.builder();

        // Each argument is registered as unparsed placeholders so its value is inserted as plain
        // text, never read as tags. For example, the arguments ("Steve", 3) give <0> and <arg0> =
        // Steve and <1> and <arg1> = 3, and the first argument also fills <player>, <name> and
        // <value>.
        for (int i = 0; i < args.length; i++) {
            String value = String.valueOf(args[i]);

            resolverBuilder.resolver(Placeholder.unparsed(String.valueOf(i), value));
            resolverBuilder.resolver(Placeholder.unparsed("arg" + i, value));

            if (i == 0) {
                resolverBuilder.resolver(Placeholder.unparsed("player", value));
                resolverBuilder.resolver(Placeholder.unparsed("name", value));
                resolverBuilder.resolver(Placeholder.unparsed("value", value));
            }
        }

        String translated = template;
        // The textual pass runs before deserialization. escapeTags keeps an argument from opening
        // MiniMessage tags, and quoteReplacement is needed because replaceFirst treats '$' and '\'
        // in the replacement specially. replaceFirst consumes one %s per argument in order, so "%s
        // hits %s" with ("A", "B") becomes "A hits B", whereas replace rewrites every {i}
        // occurrence.
        for (int i = 0; i < args.length; i++) {
            String escaped = MINI_MESSAGE.escapeTags(String.valueOf(args[i]));
            translated = translated.replaceFirst("%s", Matcher.quoteReplacement(escaped));
            translated = translated.replace("{" + i + "}", escaped);
        }

        return MINI_MESSAGE.deserialize(translated, resolverBuilder.build());
    }

    /**
     * Recharge les messages manuellement.
     */
    public void reload() {
        loadMessages();
    }

    /**
     * Récupère le préfixe configuré.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Récupère le préfixe sous forme de Component.
     */
    public Component getPrefixComponent() {
        // The prefix is parsed again on every call; nothing caches the resulting Component.
        return MINI_MESSAGE.deserialize(prefix);
    }
}
