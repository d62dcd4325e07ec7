package fr.bravelin.managers;

import fr.bravelin.Observer;
import fr.bravelin.usage.PostHog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;

/**
 * Événements d'usage anonymes (usage.*) : un au démarrage, un à l'arrêt, envoyés par
 * {@link PostHog} sous un identifiant d'installation tiré au hasard et gardé dans le dossier du
 * plugin. Le constructeur ne lit ni config ni fichier.
 */
public final class UsageManager {

    private static final String FICHIER_ID = "install-id";

    private final Observer plugin;
    /** Null tant que {@link #demarrer()} n'a rien lancé (usage coupé, ou démarrage interrompu avant). */
    private PostHog posthog;

    public UsageManager(Observer plugin) {
        this.plugin = plugin;
    }

    /** Envoie l'événement de démarrage, si {@code usage.enabled} et une clé d'ingestion sont là. */
    public void demarrer() {
        String cle = plugin.getConfig().getString("usage.key", "");
        if (!plugin.getConfig().getBoolean("usage.enabled", true) || cle == null || cle.isBlank()) {
            plugin.debug("Événements d'usage désactivés (usage.enabled ou usage.key vide).");
            return;
        }
        posthog = new PostHog(true, plugin.getConfig().getString("usage.host", "https://eu.i.posthog.com"),
                cle, identifiantInstallation());
        posthog.capturer("plugin_demarre", proprietes());
    }

    /** Envoie l'événement d'arrêt puis ferme l'émetteur ; sans effet si rien n'a démarré. */
    public void arreter() {
        if (posthog == null) return;
        posthog.capturer("plugin_arrete", proprietes());
        posthog.fermer();
        posthog = null;
    }

    private Map<String, Object> proprietes() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("version_plugin", plugin.getDescription().getVersion());
        props.put("version_serveur", Bukkit.getBukkitVersion());
        props.put("checks_actifs", plugin.getCheckManager().nombreDeChecksActifs());
        props.put("licence", plugin.getLicenseManager().getState().name().toLowerCase());
        return props;
    }

    /** L'identifiant anonyme de cette installation, créé au premier besoin. */
    private String identifiantInstallation() {
        Path fichier = plugin.getDataFolder().toPath().resolve(FICHIER_ID);
        try {
            String id = Files.exists(fichier) ? Files.readString(fichier, StandardCharsets.UTF_8).trim() : "";
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
                Files.writeString(fichier, id, StandardCharsets.UTF_8);
            }
            return id;
        } catch (IOException e) {
            // Sans fichier, l'identifiant ne vaut que pour cette session.
            plugin.getLogger().warning("[Observer Usage] Identifiant d'installation illisible ou impossible à écrire : " + e.getMessage());
            return UUID.randomUUID().toString();
        }
    }
}
