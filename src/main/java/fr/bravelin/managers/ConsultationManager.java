package fr.bravelin.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.bravelin.Observer;
import fr.bravelin.engine.consultation.JournalRecherche;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Consultations du serveur confiées par un opérateur depuis le panneau.
 *
 * <ul>
 *     <li><b>Demandé, jamais imposé.</b> Le plugin interroge le panneau
 *         pour savoir s'il a une question en attente, puis y répond ou
 *         pas. Le panneau ne reçoit jamais qu'une <em>réponse</em>.</li>
 *     <li><b>Une table blanche.</b> Ce qui est consultable est fixé ici,
 *         dans ce fichier. Le panneau ne peut pas ajouter d'entrée : il
 *         ne peut que déclencher une consultation que ce plugin sait
 *         rendre.</li>
 * </ul>
 *
 * <p>Le canal est uniquement <em>sortant</em> : le panneau ne joint jamais
 * ce serveur. Chaque requête porte la clé du serveur.</p>
 */
public class ConsultationManager {

    /** Adresse du panel ({@code remote.panel-url}), relue à chaque requête. */
    private String panelUrl() {
        return plugin.getConfig().getString("remote.panel-url", "https://panel.example");
    }

    /**
     * Un sondage toutes les 100 ticks (5 s) : assez tôt pour qu'une
     * consultation ne paraisse pas morte, assez tard pour ne pas user le
     * serveur.
     */
    private static final long PERIODE_TICKS = 100L;

    private final Observer plugin;
    private final HttpClient httpClient;
    /**
     * -1 means no task was scheduled, either because start was not called or consultations are
     * disabled.
     */
    private int taskId = -1;

    public ConsultationManager(Observer plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    public void start() {
        if (!plugin.getConfig().getBoolean("remote.consultations", true)) return;
        // Premier sondage une quarantaine de secondes après le démarrage,
        // le temps que le serveur finisse de se poser.
        this.taskId = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin, this::sonder, 800L, PERIODE_TICKS).getTaskId();
    }

    public void shutdown() {
        if (taskId != -1) plugin.getServer().getScheduler().cancelTask(taskId);
    }

    // -------------------------------------------------------------------------
    //  Sondage
    // -------------------------------------------------------------------------

    /** Thread asynchrone : récupère les consultations en attente. */
    private void sonder() {
        String apiKey = plugin.getRemoteCredentials().getApiKey();
        // With no key, every poll ends here silently.
        if (apiKey == null || apiKey.isEmpty()) return;

        try {
            HttpRequest requete = HttpRequest.newBuilder()
                    .uri(URI.create(panelUrl() + "/api/consultations"))
                    .header("Authorization", "Bearer " + apiKey)
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();

            HttpResponse<String> reponse = httpClient.send(requete, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 is dropped without retry until the next poll.
            if (reponse.statusCode() != 200) return;

            JsonArray liste = JsonParser.parseString(reponse.body())
                    .getAsJsonObject().getAsJsonArray("consultations");
            // An entry missing id or kind throws, which ends this poll's loop. The remaining
            // entries wait for the next poll.
            for (JsonElement element : liste) {
                JsonObject c = element.getAsJsonObject();
                // When params is absent or not an object, an empty object is passed, so handlers
                // never see null.
                traiter(apiKey, c.get("id").getAsString(),
                        c.get("kind").getAsString(),
                        c.has("params") && c.get("params").isJsonObject()
                                ? c.getAsJsonObject("params") : new JsonObject());
            }
        } catch (Exception e) {
            // Un panneau momentanément injoignable n'est pas une erreur du
            // serveur : on se tait et on réessaiera au prochain passage.
            plugin.debug("[consultation] sondage impossible : " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    //  Exécution
    // -------------------------------------------------------------------------

    private void traiter(String apiKey, String id, String kind, JsonObject params) {
        // La recherche dans les journaux ne touche pas à l'état du jeu : elle
        // se fait ici, hors du thread principal.
        if ("recherche_logs".equals(kind)) {
            // Both the search and the reply run on the polling thread, which blocks it until they
            // finish.
            String texte;
            try {
                texte = chercherDansJournaux(params);
            } catch (RuntimeException e) {
                repondre(apiKey, id, null, "paramètres de recherche invalides : " + e.getMessage());
                return;
            }
            repondre(apiKey, id, texte, null);
            return;
        }

        // Tout le reste lit l'état du jeu : il DOIT se faire sur le thread
        // principal. La réponse HTTP part ensuite hors du thread principal.
        CompletableFuture<String> resultat = new CompletableFuture<>();
        // This runs on a later server tick on the main thread, where reading game state is
        // allowed.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                resultat.complete(surThreadPrincipal(kind, params));
            } catch (Exception e) {
                resultat.completeExceptionally(e);
            }
        });

        // The default async pool sends the reply, so the blocking HTTP call never runs on the main
        // thread.
        resultat.whenCompleteAsync((texte, erreur) -> {
            if (erreur != null) {
                // Une erreur du serveur reste informative : l'opérateur sait
                // que ça ne tournera pas, au lieu d'attendre pour rien.
                repondre(apiKey, id, null, "le serveur n'a pas pu répondre : " + erreur.getMessage());
            } else if (texte == null) {
                // Une consultation inconnue ICI : on le dit plutôt que de se
                // taire.
                repondre(apiKey, id, null, "consultation inconnue de cette version du plugin");
            } else {
                repondre(apiKey, id, texte, null);
            }
        });
    }

    /**
     * La table blanche. Tout ce qui n'est pas ci-dessous est refusé.
     * null ≙ consultation inconnue de cette version du plugin.
     */
    private String surThreadPrincipal(String kind, JsonObject p) {
        return switch (kind) {
            case "version_serveur" -> plugin.getServer().getName() + " "
                    + plugin.getServer().getVersion()
                    + " — API " + plugin.getServer().getBukkitVersion();

            case "joueurs_connectes" -> {
                Collection<? extends Player> joueurs = plugin.getServer().getOnlinePlayers();
                if (joueurs.isEmpty()) yield "Aucun joueur connecté.";
                StringBuilder sb = new StringBuilder(joueurs.size() + " joueur(s) connecté(s) : ");
                joueurs.forEach(j -> sb.append(j.getName()).append(", "));
                // This cuts the trailing ", " left by the last name.
                yield sb.substring(0, sb.length() - 2);
            }

            case "joueur_en_ligne" -> {
                Player j = joueur(p);
                yield j == null
                        ? "Ce joueur n'est pas connecté."
                        : j.getName() + " est connecté depuis "
                          + j.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20 / 60
                          + " min de jeu total.";
            }

            case "position_joueur" -> {
                Player j = joueur(p);
                if (j == null) yield "Ce joueur n'est pas connecté : "
                        + "sa position n'est pas connue.";
                Location l = j.getLocation();
                // %.0f rounds coordinates to whole blocks. A location with no world prints "?".
                yield String.format("%s est dans « %s » en x=%.0f y=%.0f z=%.0f.",
                        j.getName(), l.getWorld() == null ? "?" : l.getWorld().getName(),
                        l.getX(), l.getY(), l.getZ());
            }

            case "charge_serveur" -> {
                // The three values are the 1, 5 and 15 minute averages, in that order.
                double[] tps = plugin.getServer().getTPS();
                yield String.format("TPS : %.2f (1 min), %.2f (5 min), %.2f (15 min). "
                        + "20 est le maximum ; en dessous de 19, le serveur prend du retard.",
                        tps[0], tps[1], tps[2]);
            }

            case "liste_plugins" -> {
                Plugin[] plugins = plugin.getServer().getPluginManager().getPlugins();
                StringBuilder sb = new StringBuilder(plugins.length + " plugin(s) :\n");
                for (Plugin pl : plugins) {
                    sb.append("- ").append(pl.getName())
                            .append(' ').append(pl.getPluginMeta().getVersion())
                            .append(pl.isEnabled() ? "" : " (désactivé)")
                            .append('\n');
                }
                // trim removes the final newline.
                yield sb.toString().trim();
            }

            // null (et non une phrase d'excuse) : l'appelant sait ainsi
            // distinguer « consultation inconnue » de « le serveur a échoué ».
            default -> null;
        };
    }

    private Player joueur(JsonObject params) {
        // A missing or malformed UUID yields null, which callers report as "not connected".
        if (!params.has("joueur")) return null;
        try {
            return plugin.getServer().getPlayer(
                    UUID.fromString(params.get("joueur").getAsString()));
        } catch (IllegalArgumentException ignoree) {
            return null;
        }
    }

    // -------------------------------------------------------------------------
    //  Recherche dans les journaux
    // -------------------------------------------------------------------------

    private static final int LOGS_MAX_LIGNES = 50;
    private static final int LOGS_MAX_CARACTERES = 8000;

    /**
     * Cherche un terme dans le journal courant du serveur et rend les
     * lignes où il apparaît, via {@link JournalRecherche}.
     */
    private String chercherDansJournaux(JsonObject p) {
        // A missing term becomes an empty string passed as is to JournalRecherche.
        String terme = p.has("terme") ? p.get("terme").getAsString() : "";
        // When absent, this defaults to 20. Otherwise it is clamped to 1..50, so 0 gives 1 and 500
        // gives 50. A non-numeric value throws and a failure reply is sent.
        int maxLignes = p.has("lignes") ? Math.min(LOGS_MAX_LIGNES, Math.max(1, p.get("lignes").getAsInt())) : 20;

        // Le journal COURANT seulement : latest.log.
        Path journal = plugin.getServer().getWorldContainer().toPath()
                .resolve("logs").resolve("latest.log");

        List<String> lignes;
        try {
            if (!Files.isReadable(journal)) {
                return "Le journal du serveur n'est pas lisible depuis le plugin.";
            }
            // The whole file is read into memory on every search.
            lignes = Files.readAllLines(journal, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "Le journal n'a pas pu être lu : " + e.getMessage();
        }

        // Le tri, la coupe et la purge vivent dans JournalRecherche.
        JournalRecherche.Resultat r = JournalRecherche.chercher(lignes, terme, maxLignes, LOGS_MAX_CARACTERES);

        // An empty result with tronque set means matches existed but were discarded for length.
        if (r.lignes().isEmpty()) {
            return "Aucune ligne contenant « " + terme + " » dans le journal courant"
                    + (r.tronque() ? " (résultat écarté : lignes trop longues)." : ".");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(r.lignes().size()).append(" ligne(s) trouvée(s)");
        if (r.tronque()) sb.append(" — il y en a d'autres, seules les plus récentes sont rendues");
        sb.append(" (journal courant uniquement, adresses IP retirées) :\n");
        for (String ligne : r.lignes()) sb.append(ligne).append('\n');
        return sb.toString().trim();
    }

    /** Renvoie au panneau le résultat ou l'échec d'une consultation. */
    private void repondre(String apiKey, String id, String result, String failure) {
        JsonObject corps = new JsonObject();
        corps.addProperty("id", id);
        // Callers set exactly one of result and failure.
        if (result != null) corps.addProperty("result", result);
        if (failure != null) corps.addProperty("failure", failure);

        try {
            HttpRequest requete = HttpRequest.newBuilder()
                    .uri(URI.create(panelUrl() + "/api/consultations"))
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString(corps.toString(), StandardCharsets.UTF_8))
                    .build();

            // The panel's status code is not checked. A reply is sent once and never retried.
            httpClient.send(requete, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            // La réponse est perdue : inutile d'insister ici.
            plugin.debug("[consultation] réponse non transmise : " + e.getMessage());
        }
    }

    /** La table blanche, pour les surfaces qui doivent l'afficher. */
    public static List<String> connues() {
        // This list must match the switch cases plus recherche_logs. It returns a fresh mutable
        // copy on each call.
        return new ArrayList<>(List.of(
                "joueur_en_ligne", "position_joueur", "joueurs_connectes",
                "charge_serveur", "version_serveur", "liste_plugins", "recherche_logs"));
    }
}
