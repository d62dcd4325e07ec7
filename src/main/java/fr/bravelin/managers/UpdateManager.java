package fr.bravelin.managers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.bravelin.Observer;
import fr.bravelin.engine.update.RestartWindow;
import fr.bravelin.engine.update.UpdateSequencer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Auto-update des .jar depuis le panel Observer.
 *
 * <p>Le panel annonce la dernière version d'Observer et l'empreinte SHA-512 de
 * son jar. Une version plus récente passe par {@link UpdateSequencer} :
 * PacketEvents d'abord, puis le jar d'Observer, téléchargé vers un fichier
 * temporaire, vérifié, puis déplacé atomiquement dans le dossier de mise à
 * jour du serveur, qui l'installe au démarrage suivant. Tout échec laisse
 * l'existant en place. Le redémarrage suit {@link RestartWindow}.</p>
 */
public class UpdateManager {

    /** Clé de l'AdminNotifier : « la mise à jour automatique échoue ». */
    private static final String ISSUE_UPDATE = "update-remote";

    private final Observer plugin;
    private final HttpClient httpClient;
    private int taskId = -1;
    /** Tâche qui attend un serveur vide pour redémarrer ; -1 si aucune. */
    private int attenteTaskId = -1;
    /** Version déposée qui attend le redémarrage ; null tant qu'aucune ne l'est. */
    private volatile String versionDeposee;

    public UpdateManager(Observer plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    public void start() {
        if (!plugin.getConfig().getBoolean("update.enabled", true)) return;
        // Première vérification après 1200 ticks (60 s), puis toutes les heures.
        taskId = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin, this::verifier, 1200L, 72000L).getTaskId();
    }

    public void shutdown() {
        if (taskId != -1) plugin.getServer().getScheduler().cancelTask(taskId);
        if (attenteTaskId != -1) plugin.getServer().getScheduler().cancelTask(attenteTaskId);
    }

    /** Thread asynchrone : demande au panel la dernière version d'Observer. */
    private void verifier() {
        // Une version déjà déposée attend le redémarrage : rien à retélécharger.
        if (versionDeposee != null) return;
        String apiKey = plugin.getRemoteCredentials().getApiKey();
        if (apiKey == null || apiKey.isEmpty()) return;

        try {
            HttpResponse<String> reponse = httpClient.send(requete(apiKey, "/api/update", 10),
                    HttpResponse.BodyHandlers.ofString());
            // 204 : le panel ne publie aucune version.
            if (reponse.statusCode() == 204) return;
            if (reponse.statusCode() != 200) {
                throw new IOException("le panel a répondu " + reponse.statusCode());
            }
            JsonObject annonce = JsonParser.parseString(reponse.body()).getAsJsonObject();
            String version = annonce.get("version").getAsString();
            String attenduSha512 = annonce.get("sha512").getAsString();
            if (PacketEventsInstaller.comparerVersions(version, plugin.getDescription().getVersion()) <= 0) {
                resolveIssue();
                return;
            }

            if (!UpdateSequencer.appliquerMiseAJour(
                    () -> new PacketEventsInstaller(plugin).ensurePresent(),
                    () -> deposerJar(apiKey, version, attenduSha512))) {
                reportIssue("Mise à jour d'Observer vers v" + version
                        + " impossible — rien n'a été remplacé (cause dans la console).");
                return;
            }
            versionDeposee = version;
            resolveIssue();
            plugin.getLogger().info("[Observer Update] [OK] Observer v" + version
                    + " déposé (empreinte SHA-512 vérifiée) — actif au prochain démarrage du serveur.");
            plugin.getServer().getScheduler().runTask(plugin, this::redemarrer);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            reportIssue("Vérification de mise à jour impossible (" + PacketEventsInstaller.cause(e)
                    + ") — rien n'a été remplacé.");
        }
    }

    /**
     * Télécharge le jar vers un fichier temporaire, vérifie son SHA-512, puis le
     * déplace atomiquement dans le dossier de mise à jour, sous le nom du jar en
     * service : c'est ce nom que le serveur remplace au démarrage.
     */
    private boolean deposerJar(String apiKey, String version, String attenduSha512) {
        try {
            Path dossier = plugin.getServer().getUpdateFolderFile().toPath();
            Files.createDirectories(dossier);
            Path cible = dossier.resolve(Path.of(Observer.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).getFileName());
            Path tmp = dossier.resolve(cible.getFileName() + ".download");
            Files.deleteIfExists(tmp);
            try {
                HttpResponse<Path> reponse = httpClient.send(requete(apiKey, "/api/update/jar", 120),
                        HttpResponse.BodyHandlers.ofFile(tmp));
                if (reponse.statusCode() != 200) {
                    throw new IOException("le panel a répondu " + reponse.statusCode() + " au téléchargement");
                }
                String obtenuSha512 = PacketEventsInstaller.sha512Hex(tmp);
                if (!obtenuSha512.equalsIgnoreCase(attenduSha512)) {
                    throw new IOException("SHA-512 invalide (attendu " + attenduSha512 + ", obtenu " + obtenuSha512 + ")");
                }
                Files.move(tmp, cible, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(tmp);
            }
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("[Observer Update] [ECHEC] Jar d'Observer v" + version + " refusé ("
                    + PacketEventsInstaller.cause(e) + ") — rien n'a été remplacé.");
            return false;
        }
    }

    /** Thread principal : redémarre si la fenêtre le permet, sinon attend un serveur vide. */
    private void redemarrer() {
        boolean autoRestart = plugin.getConfig().getBoolean("update.auto-restart", true);
        boolean seulementVide = plugin.getConfig().getBoolean("update.restart-only-when-empty", true);
        int enLigne = plugin.getServer().getOnlinePlayers().size();
        if (RestartWindow.mayRestartNow(autoRestart, seulementVide, enLigne)) {
            plugin.getLogger().info("[Observer Update] Arrêt du serveur pour installer Observer v" + versionDeposee + ".");
            plugin.getServer().shutdown();
        } else if (!RestartWindow.shouldWaitForEmpty(autoRestart, seulementVide, enLigne)) {
            plugin.getLogger().info("[Observer Update] Redémarrage automatique désactivé : Observer v"
                    + versionDeposee + " s'installera au prochain redémarrage du serveur.");
        } else if (attenteTaskId == -1) {
            plugin.getLogger().info("[Observer Update] " + enLigne + " joueur(s) en ligne : le redémarrage attend un serveur vide.");
            // Nouvel essai toutes les 200 ticks (10 s).
            attenteTaskId = plugin.getServer().getScheduler().runTaskTimer(
                    plugin, this::redemarrer, 200L, 200L).getTaskId();
        }
    }

    private HttpRequest requete(String apiKey, String chemin, int delaiSecondes) {
        return HttpRequest.newBuilder()
                .uri(URI.create(plugin.getConfig().getString("remote.panel-url", "https://panel.example") + chemin))
                .header("Authorization", "Bearer " + apiKey)
                .timeout(Duration.ofSeconds(delaiSecondes))
                .GET()
                .build();
    }

    private void reportIssue(String message) {
        AdminNotifier notifier = plugin.getAdminNotifier();
        if (notifier != null) notifier.report(ISSUE_UPDATE, message);
    }

    private void resolveIssue() {
        AdminNotifier notifier = plugin.getAdminNotifier();
        if (notifier != null) notifier.resolve(ISSUE_UPDATE);
    }
}
