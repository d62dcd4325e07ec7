package fr.bravelin.managers;

import fr.bravelin.Observer;
import fr.bravelin.engine.sync.PurgeBatchProcessor;
import fr.bravelin.engine.sync.PurgeSyncResponse;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;

/**
 * Synchronisation des ordres de purge émis par le panel.
 *
 * <p>Le panel sert les ordres par pages, à partir d'un curseur. Chaque ordre
 * est appliqué à la base puis à la mémoire ; le curseur n'avance, dans la
 * table sync_state, qu'une fois la page entière passée : une page illisible
 * ou interrompue sera redemandée telle quelle.</p>
 */
public class RemoteSyncManager {

    /** Clé du curseur dans la table sync_state. */
    private static final String CLE_CURSEUR = "purge-cursor";
    /** Clé de l'AdminNotifier : « la synchronisation des purges échoue ». */
    private static final String ISSUE_PURGE = "purge-remote";

    private final Observer plugin;
    private final HttpClient httpClient;
    private int taskId = -1;

    public RemoteSyncManager(Observer plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    public void start() {
        // Première page après 200 ticks (10 s), puis toutes les 30 s.
        taskId = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin, this::synchroniser, 200L, 600L).getTaskId();
    }

    public void shutdown() {
        if (taskId != -1) plugin.getServer().getScheduler().cancelTask(taskId);
    }

    /** Thread asynchrone : récupère et applique une page d'ordres de purge. */
    private void synchroniser() {
        String apiKey = plugin.getRemoteCredentials().getApiKey();
        DatabaseManager db = plugin.getDatabaseManager();
        // Sans clé ou sans base, rien n'est demandé : le curseur ne pourrait pas être gardé.
        if (apiKey == null || apiKey.isEmpty() || db == null || !db.isConnected()) return;

        try {
            String curseur = db.getSyncState(CLE_CURSEUR);
            HttpRequest requete = HttpRequest.newBuilder()
                    .uri(URI.create(plugin.getConfig().getString("remote.panel-url", "https://panel.example")
                            + "/api/purges"
                            + (curseur == null ? "" : "?cursor=" + URLEncoder.encode(curseur, StandardCharsets.UTF_8))))
                    .header("Authorization", "Bearer " + apiKey)
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();

            HttpResponse<String> reponse = httpClient.send(requete, HttpResponse.BodyHandlers.ofString());
            if (reponse.statusCode() != 200) {
                reportIssue("Synchronisation des purges en échec (HTTP " + reponse.statusCode()
                        + ") — les purges du panel attendront.");
                return;
            }

            // Une page mal formée lève ici, avant le moindre ordre appliqué.
            PurgeSyncResponse page = PurgeSyncResponse.parse(reponse.body());
            Optional<String> suivant = PurgeBatchProcessor.apply(page, db::applyPurgeDirective,
                    (directive, supprimees) -> {
                        plugin.getLogger().info("[Observer Sync] Purge du panel (" + directive.describeScope()
                                + ") : " + supprimees + " violation(s) supprimée(s)");
                        // L'état mémoire ne se modifie que sur le thread principal.
                        plugin.getServer().getScheduler().runTask(plugin,
                                () -> plugin.getAlertManager().applyPurgeToMemory(directive));
                    });
            if (suivant.isPresent()) db.setSyncState(CLE_CURSEUR, suivant.get());
            resolveIssue();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            reportIssue("Synchronisation des purges en échec (" + PacketEventsInstaller.cause(e)
                    + ") — curseur conservé, la page sera redemandée.");
        }
    }

    private void reportIssue(String message) {
        AdminNotifier notifier = plugin.getAdminNotifier();
        if (notifier != null) notifier.report(ISSUE_PURGE, message);
    }

    private void resolveIssue() {
        AdminNotifier notifier = plugin.getAdminNotifier();
        if (notifier != null) notifier.resolve(ISSUE_PURGE);
    }
}
