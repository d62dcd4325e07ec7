package fr.bravelin.managers;

import fr.bravelin.Observer;
import fr.bravelin.engine.remote.ApiKeyProvision;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

/**
 * La clé d'API du serveur auprès du panel, selon {@link ApiKeyProvision} : celle de
 * {@code remote.api-key} d'abord, sinon celle gardée dans le fichier d'identifiants du dossier du
 * plugin, sinon une clé générée et écrite dans ce fichier.
 */
public class RemoteCredentials {

    /** Fichier d'identifiants, dans le dossier du plugin. */
    private static final String FICHIER = "credentials.json";

    private final Observer plugin;
    private String apiKey;
    private boolean autoProvisioned;
    private String previousKeyHash;

    public RemoteCredentials(Observer plugin) {
        this.plugin = plugin;
    }

    /** Résout la clé ; appelé au démarrage, avant la base de données. */
    public void init() {
        Path fichier = plugin.getDataFolder().toPath().resolve(FICHIER);
        String cleConfig = plugin.getConfig().getString("remote.api-key", "");
        String cleFichier = null;
        try {
            if (Files.isRegularFile(fichier)) {
                cleFichier = ApiKeyProvision.parseCredentialsFile(Files.readString(fichier, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Identifiants " + fichier + " illisibles : " + e.getMessage());
        }
        ApiKeyProvision.Resolution resolution = ApiKeyProvision.resolve(cleConfig, cleFichier);
        apiKey = resolution.key();
        if (resolution.source() == ApiKeyProvision.Source.GENERATED) {
            apiKey = ApiKeyProvision.generateKey(new SecureRandom());
            try {
                Files.writeString(fichier, ApiKeyProvision.serializeCredentialsFile(apiKey), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // La clé sert pour cette session ; une autre sera générée au prochain démarrage.
                plugin.getLogger().warning("Identifiants " + fichier + " impossibles à écrire : " + e.getMessage());
            }
        }
        autoProvisioned = resolution.source() != ApiKeyProvision.Source.CONFIG;
        previousKeyHash = ApiKeyProvision.previousKeyHash(cleConfig, cleFichier);
    }

    public String getApiKey() {
        return apiKey;
    }

    /** Vrai si la clé ne vient pas de la configuration (fichier ou génération). */
    public boolean isAutoProvisioned() {
        return autoProvisioned;
    }

    /** Empreinte de la clé gardée qu'une clé de configuration remplace, sinon {@code null}. */
    public String getPreviousKeyHash() {
        return previousKeyHash;
    }
}
