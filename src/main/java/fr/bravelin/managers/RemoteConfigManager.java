package fr.bravelin.managers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import fr.bravelin.Observer;
import fr.bravelin.engine.config.DeriveConfigDetector;
import fr.bravelin.engine.mods.ModRules;
import fr.bravelin.sanctions.SanctionLadder;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

public class RemoteConfigManager {

    /** Adresse du panel ({@code remote.panel-url}), relue à chaque requête. */
    private String panelUrl() {
        return plugin.getConfig().getString("remote.panel-url", "https://panel.example");
    }

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
        NO_API_KEY
    }

    // Clés de l'AdminNotifier — respectivement « le poll de config distante échoue »,
    // « le heartbeat de synchronisation échoue » et « l'enrôlement automatique échoue ».
    private static final String ISSUE_CONFIG    = "config-remote";
    private static final String ISSUE_HEARTBEAT = "heartbeat-remote";
    private static final String ISSUE_ENROLL    = "enroll-remote";

    private final Observer plugin;
    private final HttpClient httpClient;
    private final Gson gson = new Gson();

    private int currentVersion = -1;
    /** Détecteur d'une même configuration réappliquée en boucle. */
    private final DeriveConfigDetector deriveDetector = new DeriveConfigDetector();
    private int taskId = -1;
    private int heartbeatTaskId = -1;
    /**
     * Heartbeats consécutifs en échec. On ne prévient l'administrateur qu'à
     * {@link #HEARTBEAT_ECHECS_AVANT_ALERTE} échecs d'affilée, et non au premier.
     * Remis à zéro dès qu'un heartbeat passe.
     */
    private int heartbeatEchecsConsecutifs;
    private static final int HEARTBEAT_ECHECS_AVANT_ALERTE = 2;
    /**
     * volatile because the async tasks write this field while other threads read it through
     * getConnectionState().
     */
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /** Vrai si la clé n'est pas auto-provisionnée, ou dès que l'enrôlement a réussi. */
    private volatile boolean enrolled;
    /** Version Minecraft capturée au démarrage. */
    private volatile String bootMcVersion = "";

    public ConnectionState getConnectionState() { return connectionState; }

    public RemoteConfigManager(Observer plugin) {
        this.plugin = plugin;
        // This covers only connection setup. Each request sets its own overall timeout: 10 s, or
        // 15 s for the heartbeat.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    }

    public void start() {
        // A key that is not auto-provisioned is treated as already enrolled, and enrollment is
        // skipped.
        this.enrolled = !plugin.getRemoteCredentials().isAutoProvisioned();
        // Captured here so that the background enrollment reuses this value instead of asking
        // Bukkit again.
        this.bootMcVersion = Bukkit.getBukkitVersion();
        plugin.debug("[Observer Remote] Connexion au panel en cours...");

        if (enrolled) {
            register();
        } else {
            // Auto-provisionné : l'enrôlement part depuis un thread de fond.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::tryEnroll);
        }

        // The first poll runs after 600 ticks (about 30 s), then every 30 s. When the server is
        // not yet enrolled, this timer also drives the enrollment retries.
        taskId = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
            plugin, this::pollConfig, 600L, 600L
        ).getTaskId();

        long heartbeatTicks = 6000L; // 5 min
        // The first heartbeat runs after 200 ticks (about 10 s), then every 6000 ticks.
        heartbeatTaskId = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
            plugin, this::sendHeartbeat, 200L, heartbeatTicks
        ).getTaskId();
    }

    public void shutdown() {
        // -1 means the timer was never scheduled, so calling this before start() does nothing.
        // Requests already in flight are not interrupted.
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
        }
        if (heartbeatTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(heartbeatTaskId);
        }
    }

    public void register() {
        String apiKey = plugin.getRemoteCredentials().getApiKey();
        String serverName = plugin.getConfig().getString("remote.server-name", "Serveur MC");

        JsonObject body = new JsonObject();
        body.addProperty("name", serverName);
        body.addProperty("version", plugin.getDescription().getVersion());
        String previousKeyHash = plugin.getRemoteCredentials().getPreviousKeyHash();
        if (previousKeyHash != null) {
            body.addProperty("previousKeyHash", previousKeyHash);
        }

        // The body, key and name are read on the calling thread, and only the HTTP send happens
        // asynchronously.
        String json = body.toString();

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(panelUrl() + "/api/servers/register"))
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .timeout(Duration.ofSeconds(10))
                    .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // Registration reports under the heartbeat key, so a successful heartbeat clears a
                // registration failure, and a successful registration clears a heartbeat failure.
                if (response.statusCode() == 200 || response.statusCode() == 201) {
                    connectionState = ConnectionState.CONNECTED;
                    // Connexion rétablie → on clôt l'éventuel signalement.
                    resolveIssue(ISSUE_HEARTBEAT);
                    plugin.getLogger().info("  Panel : connecté (" + serverName + ")");
                } else if (response.statusCode() == 401) {
                    connectionState = ConnectionState.DISCONNECTED;
                    reportIssue(ISSUE_HEARTBEAT, "Clé API invalide (HTTP 401) — vérifiez 'remote.api-key'.");
                } else if (response.statusCode() == 404) {
                    // Serveur inconnu du service de synchronisation : on l'explique clairement.
                    connectionState = ConnectionState.DISCONNECTED;
                    reportIssue(ISSUE_HEARTBEAT,
                        "Serveur inconnu du service de synchronisation (HTTP 404) — "
                        + "enregistrez d'abord ce serveur dans votre espace Observer.");
                } else {
                    connectionState = ConnectionState.DISCONNECTED;
                    reportIssue(ISSUE_HEARTBEAT,
                        "Enregistrement auprès du service de synchronisation échoué (HTTP "
                        + response.statusCode() + ").");
                }
            } catch (ConnectException e) {
                connectionState = ConnectionState.DISCONNECTED;
                reportIssue(ISSUE_HEARTBEAT, "Service de synchronisation injoignable (connexion refusée).");
            } catch (HttpTimeoutException e) {
                connectionState = ConnectionState.DISCONNECTED;
                reportIssue(ISSUE_HEARTBEAT, "Timeout — le service de synchronisation ne répond pas.");
            } catch (Exception e) {
                connectionState = ConnectionState.DISCONNECTED;
                reportIssue(ISSUE_HEARTBEAT,
                    "Erreur inattendue lors de l'enregistrement auprès du service de synchronisation : " + e.getMessage());
            }
        });
    }

    // ── Enrôlement automatique (serveurs auto-provisionnés) ────────────────────
    //
    // POST /api/servers/enroll, la clé brute dans le corps. 201 au premier passage,
    // 200 sinon — les deux sont des succès. Pas de Bearer : la clé du corps EST
    // l'identifiant.
    //
    // Appelé depuis un thread de fond (démarrage) et depuis le timer de poll (pour
    // retenter). `synchronized` évite deux enrôlements concurrents.

    private synchronized void tryEnroll() {
        // The check sits inside the synchronized method, so a second caller that was waiting for
        // the lock returns without sending anything.
        if (enrolled) return; // un poll concurrent a déjà enrôlé

        JsonObject body = new JsonObject();
        body.addProperty("key", plugin.getRemoteCredentials().getApiKey());
        body.addProperty("name", plugin.getConfig().getString("remote.server-name", "Serveur MC"));
        body.addProperty("version", plugin.getDescription().getVersion());
        body.addProperty("mcVersion", bootMcVersion);

        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(panelUrl() + "/api/servers/enroll"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .timeout(Duration.ofSeconds(10))
                .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200 || response.statusCode() == 201) {
                enrolled = true;
                // Enrôlé → on clôt l'éventuel problème d'enrôlement.
                resolveIssue(ISSUE_ENROLL);
                plugin.getLogger().info("[Observer Remote] [OK] Serveur enrôlé auprès du panel"
                    + (response.statusCode() == 201 ? " (première connexion)" : ""));
                // On enchaîne tout de suite l'enregistrement auprès du panel.
                register();
            } else if (response.statusCode() == 429) {
                // Le prochain tick du timer de poll retentera.
                reportIssue(ISSUE_ENROLL,
                    "Enrôlement au panel temporisé (HTTP 429) — nouvel essai automatique dans 30 s.");
            } else {
                reportIssue(ISSUE_ENROLL,
                    "Enrôlement au panel refusé (HTTP " + response.statusCode()
                    + ") — nouvel essai automatique dans 30 s.");
            }
        } catch (InterruptedException e) {
            // An interrupt is neither reported nor counted, and the server stays unenrolled.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Only transport failures mark the connection as down. HTTP refusals above leave
            // connectionState as it was.
            connectionState = ConnectionState.DISCONNECTED;
            // On reste « non enrôlé » : le timer de poll dans 30 s retentera seul.
            reportIssue(ISSUE_ENROLL,
                "Panel injoignable pour l'enrôlement (" + e.getClass().getSimpleName()
                + ") — nouvel essai automatique dans 30 s.");
        }
    }

    // ── Heartbeat 5 min ────────────────────────────────────────────────────────
    //
    // Le corps reprend le format de l'enregistrement (snapshot du serveur Minecraft).
    // Le snapshot est construit sur le thread principal, l'envoi HTTP part de
    // l'asynchrone.

    private String buildHeartbeatBody() {
        JsonObject json = new JsonObject();
        json.addProperty("name", plugin.getConfig().getString("remote.server-name", "Serveur MC"));
        json.addProperty("version", plugin.getDescription().getVersion());
        json.addProperty("motd", Bukkit.getMotd());
        json.addProperty("mcVersion", Bukkit.getBukkitVersion());
        json.addProperty("onlinePlayers", Bukkit.getOnlinePlayers().size());
        json.addProperty("maxPlayers", Bukkit.getMaxPlayers());
        json.addProperty("port", Bukkit.getPort());
        // If there is no license manager, 0 is sent.
        json.addProperty("activePlayers30d",
            plugin.getLicenseManager() == null ? 0 : plugin.getLicenseManager().activePlayerCount());
        return json.toString();
    }

    private void sendHeartbeat() {
        // No authenticated request is sent until enrollment succeeds.
        if (!enrolled) return;
        final String apiKey = plugin.getRemoteCredentials().getApiKey();

        String body;
        try {
            // Capture du snapshot sur le thread principal, bornée à 5 s : si celui-ci
            // est indisponible, on saute ce battement.
            body = plugin.getServer().getScheduler()
                .callSyncMethod(plugin, this::buildHeartbeatBody)
                .get(5, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            plugin.debug("[Observer Remote] Heartbeat abandonné: thread principal indisponible (timeout)");
            // A skipped beat counts neither as a failure nor as a success, so
            // heartbeatEchecsConsecutifs is unchanged.
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (ExecutionException e) {
            plugin.debug("[Observer Remote] Heartbeat abandonné: {}",
                e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            return;
        }
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(panelUrl() + "/api/servers/register"))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(15))
                .build();
            // Only the status code matters here, so the response body is discarded.
            HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            // 200 = mis à jour, 201 = créé. Les deux sont des succès.
            if (response.statusCode() == 200 || response.statusCode() == 201) {
                heartbeatEchecsConsecutifs = 0;
                // Le service de synchronisation répond à nouveau → on clôt l'éventuel signalement.
                resolveIssue(ISSUE_HEARTBEAT);
            } else {
                signalerEchecHeartbeat("HTTP " + response.statusCode());
            }
        } catch (InterruptedException e) {
            // An interrupt does not count as a failed heartbeat.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            signalerEchecHeartbeat(e.getClass().getSimpleName());
            plugin.debug("[Observer Remote] Heartbeat échoué: {}", e.getMessage());
        }
    }

    // ── Poll distant ───────────────────────────────────────────────────────────

    private void pollConfig() {
        if (!enrolled) {
            // Pas encore enrôlé : on retente l'enrôlement ; tant qu'il échoue,
            // aucune requête authentifiée.
            tryEnroll();
            // If enrollment has just succeeded, the poll continues in the same run instead of
            // waiting 30 s.
            if (!enrolled) return;
        }
        String apiKey = plugin.getRemoteCredentials().getApiKey();

        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(panelUrl() + "/api/config?version=" + currentVersion))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .GET()
                .timeout(Duration.ofSeconds(10))
                .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                connectionState = ConnectionState.CONNECTED;
                resolveIssue(ISSUE_CONFIG);
                // The issue is cleared as soon as the HTTP call succeeds, even if parsing or
                // applying the config fails afterwards.
                applyRemoteConfig(response.body());
            } else if (response.statusCode() == 304) {
                connectionState = ConnectionState.CONNECTED;
                resolveIssue(ISSUE_CONFIG);
            } else if (response.statusCode() == 401) {
                connectionState = ConnectionState.DISCONNECTED;
                reportIssue(ISSUE_CONFIG,
                    "Clé API refusée lors du poll config (HTTP 401) — vérifiez 'remote.api-key' ; l'anticheat continue avec la config locale.");
            } else {
                connectionState = ConnectionState.DISCONNECTED;
                reportIssue(ISSUE_CONFIG,
                    "Échec de récupération de la config distante (HTTP " + response.statusCode()
                    + ") — l'anticheat continue avec la config locale.");
            }
        } catch (Exception e) {
            connectionState = ConnectionState.DISCONNECTED;
            reportIssue(ISSUE_CONFIG,
                "Échec de récupération de la config distante (" + e.getClass().getSimpleName()
                + ") — l'anticheat continue avec la config locale.");
            plugin.debug("[Observer Remote] Erreur poll config: {}", e.getMessage());
        }
    }

    /* ── AdminNotifier ───────────────────────────────────────────────────── */

    /**
     * Signale un heartbeat raté. On n'appelle {@code reportIssue} qu'à partir du
     * {@link #HEARTBEAT_ECHECS_AVANT_ALERTE}ᵉ échec d'affilée ; les ratés isolés
     * restent en {@code debug}.
     */
    private void signalerEchecHeartbeat(String raison) {
        heartbeatEchecsConsecutifs++;
        // With a threshold of 2, the first failure only produces a debug line. Every failure from
        // the second onward reports again with the current count.
        if (heartbeatEchecsConsecutifs < HEARTBEAT_ECHECS_AVANT_ALERTE) {
            plugin.debug("[Observer Remote] Heartbeat en échec ({}) — {}/{} avant alerte (redéploiement du panel probable)",
                raison, heartbeatEchecsConsecutifs, HEARTBEAT_ECHECS_AVANT_ALERTE);
            return;
        }
        reportIssue(ISSUE_HEARTBEAT,
            "Heartbeat de synchronisation en échec (" + raison + ", "
            + heartbeatEchecsConsecutifs
            + " fois de suite) — l'inventaire du serveur n'est plus rafraîchi.");
    }

    private void reportIssue(String key, String message) {
        AdminNotifier notifier = plugin.getAdminNotifier();
        // Without a notifier, both reports and resolutions are dropped silently.
        if (notifier != null) notifier.report(key, message);
    }

    private void resolveIssue(String key) {
        AdminNotifier notifier = plugin.getAdminNotifier();
        if (notifier != null) notifier.resolve(key);
    }

    /**
     * Parse la config distante et l'applique (thread principal). Garde-fous :
     *  - même version qu'en mémoire → on ne fait rien ;
     *  - seules les clés du périmètre autorisé, avec une valeur valide, sont
     *    appliquées ; les autres sont signalées et ignorées.
     */
    private void applyRemoteConfig(String jsonResponse) {
        try {
            JsonObject root = gson.fromJson(jsonResponse, JsonObject.class);
            // A missing or null "version" means nothing is applied and currentVersion is left
            // unchanged. A non-numeric version throws in getAsInt and ends in the catch below.
            if (root == null || !root.has("version") || root.get("version").isJsonNull()) return;

            int newVersion = root.get("version").getAsInt();
            // currentVersion starts at -1, so the first payload that carries a version is always
            // taken as new.
            if (newVersion == currentVersion) return; // identique → ne pas écraser la config locale

            Map<String, Object> flat = flattenPayload(root);
            if (flat == null) return; // aucune config exploitable → rien à appliquer
            // The version advances here, before the main-thread task runs, so a payload whose keys
            // are all rejected still counts as applied and is not re-examined on the next 200. A
            // payload without a usable "config" field returns just above and leaves the version
            // unchanged.
            currentVersion = newVersion;

            // Bukkit config writes and the check reload run on the main thread. The flattened map
            // is captured as it stood at poll time.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Filtrage des clés : périmètre puis validité de la valeur.
                List<String> rejets = new ArrayList<>();
                Map<String, Object> applicables = retainApplicable(flat, rejets::add);

                // Le fichier ne bouge pas : la config est modifiée en mémoire puis rechargée.
                for (String rejet : rejets) {
                    plugin.getLogger().warning("[Observer Remote] " + rejet);
                }
                for (Map.Entry<String, Object> e : applicables.entrySet()) {
                    plugin.getConfig().set(e.getKey(), e.getValue());
                }
                plugin.getCheckManager().reload();
                plugin.getMasqueVieManager().relire();

                // Rejected entries are every flattened key minus the applied ones. For example, 10
                // flattened keys with 7 retained gives 3 ignored.
                int ignorees = flat.size() - applicables.size();
                plugin.getLogger().info("[Observer Remote] Config mise à jour depuis le panel (v" + newVersion + ") — "
                    + applicables.size() + " clé(s) appliquée(s)"
                    + (ignorees > 0 ? ", " + ignorees + " ignorée(s) (hors périmètre ou invalide)" : ""));

                // Détecteur de boucle : alerte si une configuration identique est réappliquée à répétition.
                DeriveConfigDetector.DeriveVerdict derive = deriveDetector.noter(
                    DeriveConfigDetector.empreinteDe(applicables), System.currentTimeMillis());
                if (derive.alerte()) {
                    plugin.getLogger().warning("[Observer Remote] ⚠ Configuration IDENTIQUE réappliquée "
                        + derive.repetitions() + " fois en " + (derive.dureeMillis() / 60_000L) + " min — "
                        + "le panel la réécrit probablement en boucle. Le serveur fonctionne, mais signalez-le : "
                        + "ce n'est jamais normal.");
                }
            });
        } catch (Exception e) {
            plugin.getLogger().warning("[Observer Remote] Erreur parsing config distante: " + e.getMessage());
        }
    }

    /** Les quatre réglages de sanctions que le panel sait atteindre, et rien d'autre. */
    private static final Set<String> FEUILLES_PUNITIONS = Set.of(
        "punishments.enabled",
        "punishments.kick-message",
        "punishments.ban-message",
        "punishments.policies");

    /** Les réglages du portail et du masque-vie que le panel sait atteindre, et rien d'autre. */
    private static final Set<String> FEUILLES_PORTAIL_MODS = Set.of(
        "mods.portail.enabled",
        "mods.portail.message-refus",
        "mods.portail.regles",
        "mods.masque-vie.enabled");

    /**
     * Vrai si une clé distante fait partie du périmètre modifiable par le panel :
     * tout le sous-arbre {@code checks}, plus les feuilles listées ci-dessus.
     */
    static boolean isRemoteKeyAllowed(String key) {
        if (key == null) return false;
        // The match needs the exact dot, so "checksum" is outside the allowed scope while
        // "checks.fly" is inside it.
        if (key.equals("checks") || key.startsWith("checks.")) return true;
        return FEUILLES_PUNITIONS.contains(key) || FEUILLES_PORTAIL_MODS.contains(key);
    }

    /**
     * Rend les clés applicables avec leur valeur normalisée. Les clés hors périmètre
     * ou dont la valeur est invalide sont signalées via {@code onReject} et ignorées.
     */
    static Map<String, Object> retainApplicable(Map<String, Object> flat, Consumer<String> onReject) {
        Map<String, Object> applicables = new LinkedHashMap<>();
        if (flat == null) return applicables;
        for (Map.Entry<String, Object> entry : flat.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!isRemoteKeyAllowed(key)) {
                onReject.accept("Clé hors périmètre ignorée : " + key);
                continue;
            }
            // Les clés de modules sont appliquées telles quelles.
            if (key.equals("checks") || key.startsWith("checks.")) {
                applicables.put(key, value);
                continue;
            }
            switch (key) {
                case "mods.masque-vie.enabled", "mods.portail.enabled" -> {
                    // Only a JSON boolean is accepted. The string "true" is rejected.
                    if (value instanceof Boolean b) applicables.put(key, b);
                    else onReject.accept(key + " ignorée : booléen attendu.");
                }
                case "punishments.enabled" -> {
                    if (value instanceof Boolean b) applicables.put(key, b);
                    else onReject.accept("punishments.enabled ignorée : booléen attendu.");
                }
                case "punishments.kick-message", "punishments.ban-message" -> {
                    // Length is measured after trimming. A message of exactly 512 characters is
                    // still accepted.
                    String s = value instanceof String str ? str.trim() : null;
                    if (s == null || s.isEmpty()) {
                        onReject.accept(key + " ignorée : texte non vide attendu — le serveur conserve son message local.");
                    } else if (s.length() > SanctionLadder.MAX_MESSAGE_LENGTH) {
                        onReject.accept(key + " ignorée : au-delà de 512 caractères — le serveur conserve son message local.");
                    } else {
                        applicables.put(key, s);
                    }
                }
                case "punishments.policies" -> {
                    if (!(value instanceof List)) {
                        onReject.accept("punishments.policies ignorée : liste attendue — l'échelle locale reste en vigueur.");
                    } else {
                        // What is stored is the re-serialized form of the parsed policies, not the
                        // raw list. Invalid entries are reported through onReject during parsing.
                        applicables.put(key, SanctionLadder.toConfigList(
                            SanctionLadder.parsePolicies(value, onReject)));
                    }
                }
                case "mods.portail.message-refus" -> {
                    // Texte non vide d'au plus 400 caractères ; au-delà on ne tronque pas,
                    // on signale et on garde le message local.
                    String s = value instanceof String str ? str.trim() : null;
                    // The limit of 400 characters is inclusive and is checked after trimming.
                    if (s == null || s.isEmpty() || s.length() > 400) {
                        onReject.accept("mods.portail.message-refus ignorée : texte non vide d'au plus 400 caractères attendu — le message local reste en vigueur.");
                    } else {
                        applicables.put(key, s);
                    }
                }
                case "mods.portail.regles" -> {
                    if (!(value instanceof List)) {
                        onReject.accept("mods.portail.regles ignorée : liste attendue — les règles locales restent en vigueur.");
                    } else {
                        applicables.put(key, ModRules.toConfigList(
                            ModRules.parseRegles(value, onReject)));
                    }
                }
                // Every non-checks key that passes isRemoteKeyAllowed has a case above. A leaf
                // added to one of the sets without a matching case ends up here and is rejected.
                default -> onReject.accept("Clé hors périmètre ignorée : " + key);
            }
        }
        return applicables;
    }

    /**
     * Aplatit le champ "config" (JSON sérialisé en chaîne) en clés à points.
     * Les tableaux restent des valeurs atomiques.
     * @return null si le champ "config" est absent ou vide.
     */
    static Map<String, Object> flattenPayload(JsonObject root) {
        JsonElement configEl = root.get("config");
        if (configEl == null || configEl.isJsonNull()) {
            return null;
        }
        // "config" must be a JSON string that contains JSON. Any other element type throws here,
        // and the caller logs it as a parsing error.
        String configString = configEl.getAsString();
        // An empty string and an absent field are treated the same: there is nothing to apply and
        // the version does not advance.
        if (configString.isEmpty()) return null;
        JsonObject configObj = new Gson().fromJson(configString, JsonObject.class);
        if (configObj == null) return null;
        Map<String, Object> flat = new LinkedHashMap<>();
        flatten("", configObj, flat);
        return flat;
    }

    /** Aplatit un objet JSON en clés à points (feuilles = valeurs atomiques). */
    static void flatten(String prefix, JsonObject obj, Map<String, Object> out) {
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            // Nested objects become dotted paths. For example, {"checks":{"fly":{"enabled":true}}}
            // gives "checks.fly.enabled" = true. An empty object adds no key at all.
            String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                flatten(key, value.getAsJsonObject(), out);
            } else {
                // Arrays are not walked here. They become a single list value under their path.
                out.put(key, toJavaValue(value));
            }
        }
    }

    private static Object toJavaValue(JsonElement el) {
        if (el.isJsonNull()) return null;
        if (el.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            // Objects inside an array become maps rather than dotted keys.
            el.getAsJsonArray().forEach(item -> list.add(toJavaValue(item)));
            return list;
        }
        if (el.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            el.getAsJsonObject().entrySet().forEach(en -> map.put(en.getKey(), toJavaValue(en.getValue())));
            return map;
        }
        JsonPrimitive p = el.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            double d = p.getAsDouble();
            // Whole numbers are narrowed: 3.0 gives the int 3, 5000000000 gives a long, and 2.5
            // stays a double. An overflowing literal parses as infinite and is returned as a
            // double.
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                long l = p.getAsLong();
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return (int) l;
                return l;
            }
            return d;
        }
        return p.getAsString();
    }
}
