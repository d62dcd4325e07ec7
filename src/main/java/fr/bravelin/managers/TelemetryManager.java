package fr.bravelin.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.bravelin.Observer;
import fr.bravelin.analysis.ViolationAnalyzer;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.data.ViolationData;
import fr.bravelin.engine.xray.XrayDelta;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;

/**
 * Gestionnaire de télémétrie pour Observer
 * Collecte et analyse les données de violations
 */
public class TelemetryManager {

    /** Adresse du panel ({@code remote.panel-url}), relue à chaque requête. */
    private String panelUrl() {
        return plugin.getConfig().getString("remote.panel-url", "https://panel.example");
    }

    private final Observer plugin;
    private final Gson gson;
    private final Path telemetryFolder;

    // File locale des violations, vidée périodiquement dans le JSONL du jour.
    // nbLocalQueue suit sa taille en O(1) (ConcurrentLinkedQueue.size() parcourt toute la file).
    private final Queue<ViolationData> localQueue;
    /**
     * The counter is incremented after the offer and decremented on each poll, so it can briefly
     * lag the real size. It only drives the early-flush threshold.
     */
    private final AtomicInteger nbLocalQueue = new AtomicInteger();
    // Évite d'empiler des tâches de flush si la file dépasse le seuil
    // plus vite qu'un flush ne se termine.
    private final AtomicBoolean flushPlanifie = new AtomicBoolean();
    // File bornée des violations à pousser au panel. Chaque offre refusée (file pleine)
    // est comptée dans remoteDropped puis signalée par signalerPertesRemote().
    private final BlockingQueue<ViolationData> remoteQueue;
    private static final int REMOTE_QUEUE_MAX = 10_000;
    private final AtomicLong remoteDropped = new AtomicLong();
    private static final String ISSUE_TELEMETRY = "telemetrie-remote";

    // File des stats de détections shadow, flushée dans shadow_YYYY-MM-DD.jsonl.
    private final Queue<Map<String, Object>> shadowQueue;

    // Sérialiseur JSON sans pretty-print (une map par ligne, JSONL).
    private final Gson lineGson = new Gson();

    // Sérialiseur des violations qui conserve les clés à valeur null.
    private final Gson violationGson = violationGson();

    // Historique des statistiques
    private final boolean remoteEnabled;
    private final Map<String, CheckStatistics> checkStats;
    private final Map<UUID, PlayerStatistics> playerStats;
    // Jour et instant de début du lot de stats courant ; remis à zéro une fois par jour
    // par rollOverIfNewDay (appelé depuis saveDailyStats).
    private LocalDate statsDate = LocalDate.now();
    /**
     * This is set at construction, so the first snapshot after a restart reports windowComplete as
     * false.
     */
    private long statsSinceMillis = System.currentTimeMillis();

    // Tâches planifiées
    private int saveTaskId = -1;
    // HttpClient partagé par toutes les requêtes vers le panel.
    private HttpClient httpClient;
    private int remotePushTaskId = -1;
    private int miningPushTaskId = -1;

    // Stats de minage X-ray drainées mais pas encore acceptées par le panel. Le lot est
    // réinjecté (fusionné) après un échec transitoire. Accès sous synchronized(pendingMining).
    private final LinkedHashMap<UUID, PendingMining> pendingMining = new LinkedHashMap<>();

    private record PendingMining(String playerName, XrayDelta delta) {}

    /** Nombre maximal de joueurs en attente d'envoi des stats de minage ;
     *  au-delà, les entrées les plus anciennes sont évincées.
     */
    private static final int PENDING_MINING_CAP = 200;

    // Bornes d'un cycle de push remote : nombre de lots et durée.
    private static final int LOTS_MAX_PAR_CYCLE = 20;
    private static final long BUDGET_CYCLE_MILLIS = 10000L;

    /**
     * Constructeur du gestionnaire de télémétrie
     */
    public TelemetryManager(Observer plugin) {
        this.plugin       = plugin;
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .create();
        this.localQueue     = new ConcurrentLinkedQueue<>();
        // This is bounded, so offers past REMOTE_QUEUE_MAX fail instead of growing memory.
        this.remoteQueue    = new LinkedBlockingQueue<>(REMOTE_QUEUE_MAX);
        this.shadowQueue    = new ConcurrentLinkedQueue<>();
        this.checkStats     = new ConcurrentHashMap<>();
        this.playerStats    = new ConcurrentHashMap<>();
        // Push vers le panel : aucune tâche remote n'est démarrée s'il n'est pas activé.
        this.remoteEnabled  = plugin.getConfig().getBoolean("remote.enabled", false);
        this.telemetryFolder = plugin.getDataFolder().toPath().resolve("telemetry");

        // Crée le dossier de télémétrie
        try {
            Files.createDirectories(telemetryFolder);
        } catch (IOException e) {
            plugin.getLogger().severe("Erreur lors de la création du dossier telemetry: " + e.getMessage());
        }

        // Charge les statistiques existantes
        loadDailyStats();

        // Démarre la tâche de sauvegarde auto
        startAutoSaveTask();

        // Initialise le HttpClient partagé
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();

        // Démarre le push remote (batch toutes les N secondes)
        if (remoteEnabled) {
            startRemotePushTask();
            startMiningPushTask();
        }

        plugin.debug("Télémétrie activée, dossier : " + telemetryFolder.toAbsolutePath());
    }

    /** Sérialiseur qui écrit aussi les champs à valeur null. */
    public static Gson violationGson() {
        // A new instance is built on each call.
        return new GsonBuilder().serializeNulls().create();
    }

    /**
     * Sérialise une ligne JSONL. En cas d'échec (réels non finis par exemple), réessaie sur une
     * copie où les non-finis sont remplacés par null, marquée "serialisationDegradee".
     * Retourne null si la ligne reste non sérialisable.
     */
    static String serialiserLigne(Gson gson, Map<String, Object> ligne) {
        try {
            return gson.toJson(ligne);
        } catch (Exception e) {
            try {
                Map<String, Object> propre = neutraliserNonFinisCopie(ligne);
                // A null result means the map held no non-finite value, so the failure has another
                // cause and a retry on the same data would fail the same way.
                if (propre == null) {
                    return null;
                }
                // The marker is added to the copy, never to the caller's map. String.valueOf turns
                // a null exception message into the text "null".
                propre.put("serialisationDegradee", String.valueOf(e.getMessage()));
                return gson.toJson(propre);
            } catch (Exception secondEchec) {
                return null;
            }
        }
    }

    /**
     * Retourne une copie de la map où chaque réel non fini (NaN, ±Infinity) est remplacé par null,
     * ou null si la map ne contient aucun non-fini (aucune copie n'est alors faite).
     */
    static Map<String, Object> neutraliserNonFinisCopie(Map<String, Object> ligne) {
        Object copie = copierEnNeutralisant(ligne);
        // copierEnNeutralisant returns the very same object when nothing changed, so this identity
        // test tells "no non-finite found" (null) apart from a fresh copy.
        return (copie == ligne) ? null : (Map<String, Object>) copie;
    }

    /** Copie récursive Map/List qui remplace chaque Float/Double non-fini par null ;
     *  ne recopie une branche que si elle contient un non-fini (sinon réutilise le nœud).
     */
    private static Object copierEnNeutralisant(Object noeud) {
        if (estNonFini(noeud)) {
            return null;
        }
        if (noeud instanceof Map<?, ?> map) {
            Map<Object, Object> copie = new LinkedHashMap<>();
            boolean change = false;
            for (Map.Entry<?, ?> entree : map.entrySet()) {
                Object valeur = entree.getValue();
                Object neuve = copierEnNeutralisant(valeur);
                // The reference comparison works because unchanged children come back as the same
                // object. For {"a":1.0,"b":{"c":NaN}}, the outer and inner maps are copied, and
                // the value of "a" is reused.
                change |= (neuve != valeur);
                copie.put(entree.getKey(), neuve);
            }
            // The original node is returned when nothing changed, which is the signal the caller
            // tests by identity.
            return change ? copie : noeud;
        }
        if (noeud instanceof List<?> liste) {
            List<Object> copie = new ArrayList<>(liste.size());
            boolean change = false;
            for (Object valeur : liste) {
                Object neuve = copierEnNeutralisant(valeur);
                change |= (neuve != valeur);
                copie.add(neuve);
            }
            return change ? copie : noeud;
        }
        return noeud;
    }

    /**
     * Remplace en place par null les réels non finis (NaN, +Infinity, -Infinity) d'une
     * arborescence de Map/List mutables.
     *
     * @param noeud racine de la charge utile (Map ou List, ou tout autre nœud)
     * @return true si au moins un non-fini a été neutralisé
     */
    static boolean neutraliserNonFinis(Object noeud) {
        boolean neutralise = false;
        if (noeud instanceof Map<?, ?> map) {
            // This unchecked cast assumes the tree holds mutable maps. setValue on an entry during
            // iteration is not a structural change, so the loop stays valid.
            Map<Object, Object> mutable = (Map<Object, Object>) map;
            for (Map.Entry<Object, Object> entree : mutable.entrySet()) {
                Object valeur = entree.getValue();
                if (estNonFini(valeur)) {
                    entree.setValue(null);
                    neutralise = true;
                } else {
                    neutralise |= neutraliserNonFinis(valeur);
                }
            }
        } else if (noeud instanceof List<?> liste) {
            // Replacing items by index with set() does not change the list size, so the loop
            // bounds stay correct.
            List<Object> mutable = (List<Object>) liste;
            for (int i = 0; i < mutable.size(); i++) {
                Object valeur = mutable.get(i);
                if (estNonFini(valeur)) {
                    mutable.set(i, null);
                    neutralise = true;
                } else {
                    neutralise |= neutraliserNonFinis(valeur);
                }
            }
        }
        return neutralise;
    }

    private static boolean estNonFini(Object valeur) {
        // Only boxed Double and Float are checked. Other Number types pass through unchanged.
        if (valeur instanceof Double d) {
            return !Double.isFinite(d);
        }
        if (valeur instanceof Float f) {
            return !Float.isFinite(f);
        }
        return false;
    }

    /**
     * Retourne la date du jour pour nommer les fichiers du jour
     */
    private static String currentDate() {
        return LocalDate.now().toString();
    }

    /**
     * Retourne le chemin du fichier de violations du jour
     */
    private Path violationsFilePath() {
        // The date is recomputed on each call, so a flush after midnight appends to the new day's
        // file, whatever day the violations were recorded.
        return telemetryFolder.resolve("violations_" + currentDate() + ".jsonl");
    }

    /**
     * Retourne le chemin du fichier de statistiques du jour
     */
    private Path dailyStatsFilePath() {
        return telemetryFolder.resolve("stats_" + currentDate() + ".json");
    }

    /**
     * Retourne le chemin du fichier des statistiques de détections shadow du jour.
     */
    private Path shadowStatsFilePath() {
        return telemetryFolder.resolve("shadow_" + currentDate() + ".jsonl");
    }

    /**
     * Enregistre une stat de détection shadow (check désactivé) pour étalonnage.
     * 'values' est stockée telle quelle ; on y ajoute seulement timestamp/check/player/uuid.
     *
     * @param player   joueur concerné
     * @param checkName nom du check
     * @param values   métriques de la détection
     */
    public void recordShadowStat(Player player, String checkName, Map<String, Object> values) {
        recordShadowStat(player.getName(), player.getUniqueId(), checkName, values);
    }

    /**
     * Même chose que {@link #recordShadowStat(Player, String, Map)}, à partir du nom et de
     * l'UUID du joueur au lieu d'un {@link Player}.
     */
    public void recordShadowStat(String playerName, java.util.UUID uuid, String checkName,
                                 Map<String, Object> values) {
        // La télémétrie globale désactivée coupe aussi les stats shadow.
        if (!plugin.getConfig().getBoolean("telemetry.enabled", true)) {
            return;
        }
        Map<String, Object> entry = new HashMap<>();
        entry.put("timestamp", System.currentTimeMillis());
        entry.put("check", checkName);
        entry.put("player", playerName);
        entry.put("uuid", uuid.toString());
        entry.put("data", values);
        // On n'écrit pas tout de suite : flush périodique (comme les violations)
        shadowQueue.offer(entry);
    }

    /**
     * Flush des stats de détections shadow dans le fichier JSONL du jour ; une entrée
     * non sérialisable est journalisée et ignorée.
     */
    public synchronized void flushShadowStats() {
        // Returning early when there is nothing to write avoids creating an empty file for the
        // day.
        if (shadowQueue.isEmpty()) return;
        try (BufferedWriter writer = Files.newBufferedWriter(
                shadowStatsFilePath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND)) {
            Map<String, Object> entry;
            while ((entry = shadowQueue.poll()) != null) {
                try {
                    // Les réels non finis sont remplacés par null avant l'écriture.
                    Map<String, Object> safe = neutraliserNonFinisCopie(entry);
                    // A null result means no non-finite value was found, so the original entry is
                    // written unchanged.
                    writer.write(lineGson.toJson(safe != null ? safe : entry));
                    writer.newLine();
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("Stat shadow abandonnée (sérialisation) : " + e.getMessage());
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Erreur lors de la sauvegarde des stats shadow: " + e.getMessage());
        }
    }

    /**
     * Enregistre une violation dans la télémétrie (sans PacketContext)
     *
     * @param player joueur concerné
     * @param checkType type de check (Combat, Movement, etc.)
     * @param checkName nom du check (KillAura, Speed, etc.)
     * @param violationLevel niveau de violation
     * @param details détails de la violation
     * @param data données du joueur
     */
    public void recordViolation(Player player, String checkType, String checkName,
                               int violationLevel, String details, PlayerData data) {
        recordViolation(player, checkType, checkName, violationLevel, details, data, null);
    }

    /**
     * Enregistre une violation dans la télémétrie avec PacketContext
     */
    public void recordViolation(Player player, String checkType, String checkName,
                               int violationLevel, String details, PlayerData data,
                               PacketContext packetContext) {
        // Télémétrie globale désactivable (config telemetry.enabled)
        if (!plugin.getConfig().getBoolean("telemetry.enabled", true)) {
            return;
        }
        // Crée l'objet de violation avec contexte étendu
        ViolationData violation = new ViolationData(player, checkType, checkName,
            violationLevel, details, data, packetContext);

        // Analyse de la violation
        ViolationAnalyzer.ViolationAnalysis analysis =
            ViolationAnalyzer.analyzeViolation(player, data, checkType);
        // The TPS is taken from the violation's own context, as captured when the violation was
        // created.
        double confidenceScore = ViolationAnalyzer.calculateConfidenceScore(
            analysis, player, data, violation.getContext().getTps());

        // Enrichit la violation avec l'analyse
        violation.setAnalysis(analysis.category.name(), confidenceScore, analysis.reasons);

        // Ajoute à la queue locale
        localQueue.offer(violation);
        nbLocalQueue.incrementAndGet();

        // Ajoute à la queue remote si le push remote est activé
        if (remoteEnabled) {
            offerRemote(violation);
        }

        // Met à jour les statistiques
        updateStatistics(violation);

        // The debug setting is checked first, so the message is not formatted when debug is off.
        if (plugin.getConfig().getBoolean("general.debug", false)) {
            plugin.debug("Violation analysée pour {} - {} (confiance: {}, catégorie: {})",
                player.getName(), checkName, String.format("%.0f%%", confidenceScore * 100), analysis.category.name());
        }

        // Sauvegarde anticipée au-delà de 100 violations en attente
        if (nbLocalQueue.get() > 100 && flushPlanifie.compareAndSet(false, true)) {
            // Planifie un flush asynchrone (évite de bloquer le thread principal)
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                // The flag is reset in finally, so a flush that throws does not block all future
                // early flushes.
                try {
                    flushViolations();
                } finally {
                    flushPlanifie.set(false);
                }
            });
        }
    }



    /**
     * Met à jour les statistiques de télémétrie
     */
    private void updateStatistics(ViolationData violation) {
        // Stats par check
        checkStats.computeIfAbsent(violation.getCheckName(), k -> new CheckStatistics(k))
            .recordViolation(violation);

        // Stats par joueur
        playerStats.computeIfAbsent(violation.getPlayerUuid(), k -> new PlayerStatistics(violation.getPlayerName()))
            .recordViolation(violation);
    }

    /**
     * Sauvegarde les violations en attente dans le fichier JSONL du jour.
     */
    public synchronized void flushViolations() {
        // Returning early when the queue is empty avoids creating an empty file for the day.
        if (localQueue.isEmpty()) return;

        Path file = violationsFilePath();
        // Append (flush périodique)
        try (BufferedWriter writer = Files.newBufferedWriter(
                file,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND)) {

            ViolationData violation;
            while ((violation = localQueue.poll()) != null) {
                // The counter is decremented for every polled item, including one skipped as
                // unserializable, so it stays in step with the queue.
                nbLocalQueue.decrementAndGet();
                // Chaque ligne est isolée : une violation non sérialisable est journalisée et
                // ignorée, le reste du flush est écrit.
                String safe = serialiserLigne(violationGson, violation.toMap());
                if (safe == null) {
                    plugin.getLogger().warning(
                        "Violation non sérialisable ignorée (" + violation.getCheckName() + ")");
                    continue;
                }
                writer.write(safe);
                writer.newLine();
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Erreur lors de la sauvegarde des violations: " + e.getMessage());
        }
    }

    /**
     * Sauvegarde les statistiques quotidiennes
     */
    public synchronized void saveDailyStats() {
        // The rollover runs first, so the previous day's counters are written to the previous
        // day's file. The snapshot below then covers only the new day.
        rollOverIfNewDay();
        try {
            Map<String, Object> stats = new HashMap<>();
            stats.put("date", statsDate.toString());
            // Fenêtre couverte par le lot : de since à generatedAt ; windowComplete si
            // elle commence à minuit du jour.
            stats.put("since", Instant.ofEpochMilli(statsSinceMillis).toString());
            stats.put("generatedAt", Instant.now().toString());
            // This is false after a restart, because statsSinceMillis is the construction time.
            // For example, a start at 10:00 gives a since value later than midnight. It is true
            // after a rollover, which anchors to midnight.
            stats.put("windowComplete",
                    statsSinceMillis <= startOfDayMillis(statsDate));
            stats.put("checkStats", new HashMap<>(checkStats));

            // Top 10 violateurs
            List<Map<String, Object>> topViolatorsData = new ArrayList<>();
            for (Map.Entry<UUID, PlayerStatistics> entry : getTopViolators(10)) {
                Map<String, Object> violatorMap = new HashMap<>();
                violatorMap.put("uuid", entry.getKey().toString());
                violatorMap.put("name", entry.getValue().playerName);
                violatorMap.put("totalViolations", entry.getValue().totalViolations);
                violatorMap.put("violationsByCheck", new HashMap<>(entry.getValue().violationsByCheck));
                topViolatorsData.add(violatorMap);
            }
            stats.put("topViolators", topViolatorsData);

            stats.put("totalViolations", checkStats.values().stream()
                .mapToInt(s -> s.totalViolations).sum());
            stats.put("uniquePlayers", playerStats.size());

            String json = gson.toJson(stats);
            // The file name uses statsDate rather than currentDate(), so the file always matches
            // the day the counters belong to.
            Files.writeString(telemetryFolder.resolve("stats_" + statsDate + ".json"), json);
        } catch (IOException e) {
            plugin.getLogger().warning("Erreur lors de la sauvegarde des stats: " + e.getMessage());
        } catch (Exception e) {
            plugin.getLogger().warning("Erreur inattendue lors de la sauvegarde des stats: " + e.getMessage());
        }
    }

    /** Début exact (à minuit, fuseau système) de la journée demandée, en ms epoch. */
    private static long startOfDayMillis(LocalDate day) {
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Bascule les statistiques au changement de jour : écrit le snapshot du jour écoulé
     * (stats_<veille>.json), remet à zéro les compteurs en mémoire et ancre le nouveau jour
     * à minuit. Ne fait rien tant que la date n'a pas changé.
     */
    private void rollOverIfNewDay() {
        LocalDate today = LocalDate.now();
        if (today.equals(statsDate)) {
            return;
        }
        // 1) Snapshot du jour écoulé.
        try {
            Map<String, Object> veille = new HashMap<>();
            veille.put("date", statsDate.toString());
            veille.put("since", Instant.ofEpochMilli(statsSinceMillis).toString());
            veille.put("generatedAt", Instant.now().toString());
            veille.put("windowComplete",
                    statsSinceMillis <= startOfDayMillis(statsDate));
            veille.put("checkStats", new HashMap<>(checkStats));
            List<Map<String, Object>> tops = new ArrayList<>();
            for (Map.Entry<UUID, PlayerStatistics> entry : getTopViolators(10)) {
                Map<String, Object> v = new HashMap<>();
                v.put("uuid", entry.getKey().toString());
                v.put("name", entry.getValue().playerName);
                v.put("totalViolations", entry.getValue().totalViolations);
                v.put("violationsByCheck", new HashMap<>(entry.getValue().violationsByCheck));
                tops.add(v);
            }
            veille.put("topViolators", tops);
            veille.put("totalViolations", checkStats.values().stream().mapToInt(s -> s.totalViolations).sum());
            veille.put("uniquePlayers", playerStats.size());
            Files.writeString(telemetryFolder.resolve("stats_" + statsDate + ".json"), gson.toJson(veille));
        } catch (Exception e) {
            plugin.getLogger().warning("Stats de la veille non écrites (" + statsDate + "): " + e.getMessage());
        }
        // 2) Réinitialisation + ancrage au nouveau jour.
        checkStats.clear();
        playerStats.clear();
        statsDate = today;
        // The new day is anchored at midnight, even though the rollover only happens at the first
        // save after midnight. Violations recorded between midnight and that save were already
        // counted and are written into the previous day's snapshot.
        statsSinceMillis = startOfDayMillis(today);
        plugin.getLogger().info("[Observer] Bascule des statistiques : nouveau jour " + today
                + ", compteurs remis à zéro.");
    }

    /**
     * Vérifie le fichier de stats du jour. Les compteurs ne sont pas rechargés depuis ce
     * fichier : ils repartent de zéro et le fichier est réécrit au prochain cycle.
     */
    private void loadDailyStats() {
        Path dailyStatsFile = dailyStatsFilePath();
        if (!Files.exists(dailyStatsFile)) {
            return;
        }

        plugin.getLogger().info("Fichier de stats du jour existant (" + dailyStatsFile.getFileName()
                + ") : les compteurs en mémoire repartent de zéro après redémarrage, le fichier sera réécrit au prochain cycle (le JSONL des violations est conservé).");
    }

    /**
     * Retourne les top violateurs du jour.
     *
     * @param limit limite
     * @return top violateurs
     */
    public List<Map.Entry<UUID, PlayerStatistics>> getTopViolators(int limit) {
        // Tri sur un instantané des compteurs : les stats peuvent être modifiées par un autre
        // thread pendant le tri, ce qui rendrait le comparateur incohérent.
        List<Map.Entry<UUID, PlayerStatistics>> entries = new ArrayList<>(playerStats.entrySet());
        // The totals are copied once, so every comparison during the sort sees the same values.
        Map<UUID, Integer> counts = new HashMap<>(entries.size());
        for (Map.Entry<UUID, PlayerStatistics> entry : entries) {
            counts.put(entry.getKey(), entry.getValue().totalViolations);
        }
        // The order is descending by total. List.sort is stable, so ties keep the iteration order
        // of the ConcurrentHashMap.
        entries.sort((e1, e2) -> Integer.compare(
            counts.get(e2.getKey()),
            counts.get(e1.getKey())));
        // toList() returns an unmodifiable list.
        return entries.stream().limit(limit).toList();
    }

    /**
     * Retourne les statistiques d'un check
     *
     * @param checkName nom du check
     * @return statistiques
     */
    public CheckStatistics getCheckStats(String checkName) {
        return checkStats.get(checkName);
    }

    /**
     * Retourne toutes les statistiques de checks
     *
     * @return map des statistiques
     */
    public Map<String, CheckStatistics> getAllCheckStats() {
        // This is a shallow copy. The CheckStatistics objects are the same live instances.
        return new HashMap<>(checkStats);
    }

    /**
     * Retourne les statistiques d'un joueur par UUID
     *
     * @param playerUuid UUID du joueur
     * @return statistiques
     */
    public PlayerStatistics getPlayerStats(UUID playerUuid) {
        return playerStats.get(playerUuid);
    }

    /**
     * Retourne les statistiques d'un joueur par nom
     *
     * @param playerName nom du joueur
     * @return statistiques
     */
    public PlayerStatistics getPlayerStatsByName(String playerName) {
        // Names are compared case-insensitively, and the first match in map iteration order wins.
        return playerStats.values().stream()
            .filter(stats -> stats.playerName.equalsIgnoreCase(playerName))
            .findFirst()
            .orElse(null);
    }

    /**
     * Démarre la tâche de sauvegarde automatique
     */
    private void startAutoSaveTask() {
        // The interval is in seconds, converted to ticks. For example, the default of 10 gives 200
        // ticks. The arithmetic is done in int.
        int interval = plugin.getConfig().getInt("telemetry.auto-save-interval", 10) * 20;
        // Sauvegarde les violations, les stats de détections shadow et les statistiques
        // (saveDailyStats bascule au changement de jour)
        saveTaskId = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            flushViolations();
            flushShadowStats();
            saveDailyStats();
        }, interval, interval).getTaskId();
    }

    /**
     * Démarre la tâche de push telemetry vers le panel remote.
     * Envoie les violations collectées par batch toutes les N secondes (defaut : 15s).
     */
    private void startRemotePushTask() {
        int intervalSeconds = plugin.getConfig().getInt("remote.telemetry-interval", 15);
        // The server runs 20 ticks per second. For example, 15 s gives 300 ticks.
        int intervalTicks = intervalSeconds * 20;

        remotePushTaskId = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin,
            this::pushToRemote, intervalTicks, intervalTicks).getTaskId();
    }

    // Un seul cycle de push remote à la fois : un appel pendant un cycle en cours ne fait rien.
    private final AtomicBoolean pushEnCours = new AtomicBoolean();

    /**
     * Envoie les violations en file au panel par lots, en enchaînant les lots tant qu'ils sont
     * acceptés et que la file n'est pas vide, dans la limite de LOTS_MAX_PAR_CYCLE lots et de
     * BUDGET_CYCLE_MILLIS par cycle.
     */
    private void pushToRemote() {
        // A timer tick that arrives while a slow cycle is still sending returns at once instead of
        // running a second cycle.
        if (!pushEnCours.compareAndSet(false, true)) {
            return;
        }
        try {
            long debut = System.currentTimeMillis();
            int lots = 0;
            // envoyerUnLot() runs before the emptiness test, so each cycle sends at least one
            // batch, even when the queue is empty. A failed or rejected batch ends the cycle at
            // once.
            while (envoyerUnLot() && !remoteQueue.isEmpty()) {
                // The pre-increment counts the batch just accepted. With LOTS_MAX_PAR_CYCLE at 20
                // and 50 per batch, one cycle moves at most 1000 violations, and fewer if
                // BUDGET_CYCLE_MILLIS runs out first.
                if (++lots >= LOTS_MAX_PAR_CYCLE
                        || System.currentTimeMillis() - debut >= BUDGET_CYCLE_MILLIS) {
                    break;
                }
            }
            // The loss signal is evaluated after every cycle, including one that ended on a failed
            // batch.
            signalerPertesRemote();
        } finally {
            pushEnCours.set(false);
        }
    }

    /**
     * Signale aux admins les violations écartées par débordement de la file remote ;
     * lève le signal une fois qu'il n'y a plus de perte et que la file est vide.
     */
    private void signalerPertesRemote() {
        long perdues = remoteDropped.get();
        if (perdues > 0) {
            reportIssue(ISSUE_TELEMETRY, "Le panel ne reçoit pas tout : " + perdues
                + " violation(s) écartée(s), la file de remontée a débordé. Les violations restent sur le disque du serveur, mais elles n'apparaîtront PAS dans le panel. File d'attente : "
                + remoteQueue.size() + ".");
        } else if (remoteQueue.isEmpty()) {
            resolveIssue(ISSUE_TELEMETRY);
        }
    }

    /**
     * Pousse UN lot d'au plus 50 violations au panel.
     *
     * @return true si le panel a accepté le lot, false sinon (lot réinjecté sur échec
     *     transitoire, abandonné sur rejet permanent)
     */
    private boolean envoyerUnLot() {
        String apiKey = plugin.getRemoteCredentials().getApiKey();

        List<ViolationData> batch = new ArrayList<>();
        ViolationData v;
        // The bound is tested before poll(), so a full batch of 50 stops without taking a 51st
        // violation out of the queue, which would otherwise be dropped from both the batch and the
        // queue.
        for (int i = 0; i < 50 && (v = remoteQueue.poll()) != null; i++) {
            batch.add(v);
        }

        // Tableau JSON des violations au format du panel (toRemoteMap)
        StringBuilder json = new StringBuilder("[");
        // With an empty batch the body is "[]", and it is still posted.
        for (int i = 0; i < batch.size(); i++) {
            json.append(gson.toJson(batch.get(i).toRemoteMap()));
            if (i < batch.size() - 1) json.append(",");
        }
        json.append("]");

        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(panelUrl() + "/api/telemetry"))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                .timeout(Duration.ofSeconds(10))
                .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            int sc = response.statusCode();
            // Only 200 and 201 count as accepted. Any other 2xx code falls through to the requeue
            // branch.
            if (sc == 200 || sc == 201) {
                plugin.debug("[Observer Remote] {} violations envoyées au panel", batch.size());
                // Le compteur de pertes n'est remis à zéro qu'une fois la file vidée.
                if (remoteQueue.isEmpty()) remoteDropped.set(0);
                return true;
            }
            // A 4xx other than 429 is treated as permanent and the batch is dropped. A 429, a 5xx
            // or any other code is requeued.
            if (sc >= 400 && sc < 500 && sc != 429) {
                // Rejet permanent : le lot est abandonné, sans réessai.
                reportIssue(ISSUE_TELEMETRY, "La télémétrie à distance est rejetée (HTTP " + sc + ") — vérifiez la clé API / la configuration (les violations restent sauvegardées sur disque).");
            } else {
                reportIssue(ISSUE_TELEMETRY, remoteUnreachableMessage());
                // The batch is requeued at the tail, behind newer violations. Any entry that no
                // longer fits in the queue is counted in remoteDropped.
                requeueRemote(batch);
            }
        } catch (HttpTimeoutException e) {
            reportIssue(ISSUE_TELEMETRY, remoteUnreachableMessage());
            plugin.debug("[Observer Remote] Timeout push télémétrie — retry au prochain cycle");
            requeueRemote(batch);
        } catch (Exception e) {
            reportIssue(ISSUE_TELEMETRY, remoteUnreachableMessage());
            plugin.debug("[Observer Remote] Erreur push télémétrie: {}", e.getMessage());
            requeueRemote(batch);
        }
        return false;
    }

    private String remoteUnreachableMessage() {
        long dropped = remoteDropped.get();
        String base = "Service de télémétrie injoignable — la télémétrie est mise en file (les violations restent sauvegardées sur disque).";
        return dropped > 0 ? base + " File pleine : " + dropped + " violation(s) non transmise(s) à distance." : base;
    }

    private void reportIssue(String key, String message) {
        AdminNotifier notifier = plugin.getAdminNotifier();
        if (notifier != null) {
            notifier.report(key, message);
        }
    }

    private void resolveIssue(String key) {
        AdminNotifier notifier = plugin.getAdminNotifier();
        if (notifier != null) {
            notifier.resolve(key);
        }
    }

    /**
     * Ajoute une violation à la file remote, en comptant dans remoteDropped chaque refus
     * dû au débordement.
     */
    private void offerRemote(ViolationData violation) {
        // offer() does not block. It returns false once REMOTE_QUEUE_MAX (10,000) entries are
        // waiting.
        if (!remoteQueue.offer(violation)) {
            remoteDropped.incrementAndGet();
        }
    }

    /**
     * Remet un lot dans la file remote après un échec transitoire du push, pour un nouvel
     * essai au cycle suivant.
     */
    private void requeueRemote(List<ViolationData> batch) {
        for (ViolationData v : batch) {
            offerRemote(v);
        }
    }

    /**
     * Démarre la tâche de push périodique des stats de minage X-ray au panel distant
     * (défaut : toutes les 60 s).
     */
    private void startMiningPushTask() {
        int intervalSeconds = plugin.getConfig().getInt("remote.mining-interval", 60);
        // The multiplication is done in long, so a large interval cannot overflow int. For
        // example, 60 s gives 1200 ticks.
        long intervalTicks = intervalSeconds * 20L;

        miningPushTaskId = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin,
            this::pushMiningStats, intervalTicks, intervalTicks).getTaskId();
    }

    /** Draine les deltas de minage X-ray des joueurs suivis et les envoie en un lot.
     *  Le lot est réinjecté après un échec transitoire et abandonné sur un rejet 4xx.
     */
    private void pushMiningStats() {
        final LinkedHashMap<UUID, PendingMining> batch;
        final String json;
        synchronized (pendingMining) {
            for (PlayerData data : plugin.getPlayerDataManager().getTrackedPlayerData()) {
                XrayDelta delta = data.getXrayMiningStats().drainDelta();
                if (delta.isEmpty()) continue;
                UUID uuid = data.getUuid();
                String name = data.getName();
                // A player drained again while still pending has the deltas merged, and the newest
                // name is kept.
                pendingMining.merge(uuid, new PendingMining(name, delta),
                    (oldEntry, newEntry) -> new PendingMining(newEntry.playerName(),
                        XrayDelta.merge(oldEntry.delta(), newEntry.delta())));
            }
            // Eviction follows insertion order. Merging into an existing key keeps its position,
            // so the player pending longest is removed first.
            evictPendingMiningOverflow();
            if (pendingMining.isEmpty()) return;

            // Le lot et son JSON sont capturés sous verrou ; l'envoi se fait hors verrou.
            batch = new LinkedHashMap<>(pendingMining);
            // Clearing before the send lets deltas drained during the request collect separately.
            // requeueMining merges them back if the send fails.
            pendingMining.clear();
            List<Map<String, Object>> entries = new ArrayList<>();
            for (Map.Entry<UUID, PendingMining> entry : batch.entrySet()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("playerUuid", entry.getKey().toString());
                row.put("playerName", entry.getValue().playerName());
                row.putAll(entry.getValue().delta().toValuesMap());
                entries.add(row);
            }
            // The JSON is built under the lock, so later changes to pendingMining cannot alter the
            // body being sent.
            json = gson.toJson(entries);
        }
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(panelUrl() + "/api/telemetry/mining"))
                .header("Authorization", "Bearer " + plugin.getRemoteCredentials().getApiKey())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .timeout(Duration.ofSeconds(10))
                .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            int sc = response.statusCode();
            if (sc == 200 || sc == 201) {
                plugin.debug("[Observer Remote] stats mining X-ray envoyées au panel");
            } else if (sc >= 400 && sc < 500 && sc != 429) {
                // Rejet permanent : renvoyer le même lot échouerait indéfiniment.
                plugin.debug("[Observer Remote] stats mining rejetées (HTTP {}) — batch abandonné", sc);
            } else {
                requeueMining(batch);
                plugin.debug("[Observer Remote] push mining transitoirement indisponible (HTTP {})", sc);
            }
        } catch (Exception e) {
            requeueMining(batch);
            plugin.debug("[Observer Remote] Erreur push mining: {}", e.getMessage());
        }
    }

    /**
     * Envoie un snapshot de performance au panel, si le panel est activé et une clé API disponible.
     */
    public void envoyerPerf(Map<String, Object> corps) {
        // With remote.enabled off, or without credentials or an API key, the snapshot is skipped
        // silently and nothing is queued.
        if (!remoteEnabled || plugin.getRemoteCredentials() == null || plugin.getRemoteCredentials().getApiKey() == null) return;
        String json = gson.toJson(corps);
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(panelUrl() + "/api/perf"))
                .header("Authorization", "Bearer " + plugin.getRemoteCredentials().getApiKey())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .timeout(Duration.ofSeconds(10))
                .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // The status code is only logged. A failed snapshot is never retried.
            plugin.debug("[Observer Remote] performance envoyée (HTTP {})", response.statusCode());
        } catch (Exception e) {
            plugin.debug("[Observer Remote] envoi de performance impossible : {}", e.getMessage());
        }
    }

    /**
     * Envoie au panel les refus de la porte des mods, mod par mod, avec le début et la fin de
     * leur fenêtre (epoch-ms), si une clé API est disponible.
     */
    public void envoyerRefusMods(Map<String, Long> comptes, long debut, long fin) {
        if (plugin.getRemoteCredentials() == null || plugin.getRemoteCredentials().getApiKey() == null) return;
        Map<String, Object> corps = new LinkedHashMap<>();
        corps.put("refus", comptes);
        corps.put("debut", debut);
        corps.put("fin", fin);
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(panelUrl() + "/api/mods/refus"))
                .header("Authorization", "Bearer " + plugin.getRemoteCredentials().getApiKey())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(corps)))
                .timeout(Duration.ofSeconds(10))
                .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Comme la performance : le code HTTP est journalisé, un envoi manqué n'est pas rejoué.
            plugin.debug("[Observer Remote] refus de mods envoyés (HTTP {})", response.statusCode());
        } catch (Exception e) {
            plugin.debug("[Observer Remote] envoi des refus de mods impossible : {}", e.getMessage());
        }
    }

    /** Évince les entrées les plus anciennes du store de minage en attente
     *  au-delà de PENDING_MINING_CAP.
     */
    private void evictPendingMiningOverflow() {
        while (pendingMining.size() > PENDING_MINING_CAP) {
            var it = pendingMining.entrySet().iterator();
            it.next();
            it.remove();
        }
    }

    /** Réinjecte un lot échoué en le fusionnant avec les deltas accumulés depuis son envoi. */
    private void requeueMining(Map<UUID, PendingMining> batch) {
        synchronized (pendingMining) {
            for (Map.Entry<UUID, PendingMining> entry : batch.entrySet()) {
                // Players already pending keep their current name and position. Players from the
                // failed batch that are absent are appended after the newer entries, so they are
                // not the first evicted.
                pendingMining.merge(entry.getKey(), entry.getValue(),
                    (existing, incoming) -> new PendingMining(existing.playerName(),
                        XrayDelta.merge(existing.delta(), incoming.delta())));
            }
            evictPendingMiningOverflow();
        }
    }

    /**
     * Arrête le gestionnaire de télémétrie
     */
    public void shutdown() {
        // A task id of -1 means the task was never started. The remote tasks are only started when
        // remote.enabled is set.
        if (saveTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(saveTaskId);
        }
        if (remotePushTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(remotePushTaskId);
        }
        if (miningPushTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(miningPushTaskId);
        }

        // Dernière sauvegarde
        flushViolations();
        flushShadowStats();
        saveDailyStats();

        plugin.getLogger().info("Télémétrie sauvegardée et arrêtée");
    }

    /**
     * Génère un rapport texte des statistiques du jour
     */
    public String generateReport() {
        StringBuilder report = new StringBuilder();
        report.append("=== Rapport de Télémétrie ===\n");
        report.append("Date: ").append(currentDate()).append("\n\n");

        int totalViolations = checkStats.values().stream().mapToInt(s -> s.totalViolations).sum();
        report.append("Violations totales: ").append(totalViolations).append("\n");
        report.append("Joueurs uniques: ").append(playerStats.size()).append("\n\n");

        // Top 5 checks
        report.append("Top 5 Checks:\n");
        checkStats.entrySet().stream()
            .sorted((e1, e2) -> Integer.compare(e2.getValue().totalViolations, e1.getValue().totalViolations))
            .limit(5)
            .forEach(entry -> {
                CheckStatistics stats = entry.getValue();
                report.append(String.format("  %s: %d violations (Avg Level: %.1f)\n",
                    entry.getKey(), stats.totalViolations, stats.getAverageLevel()));
            });

        // Top 5 violateurs
        report.append("\nTop 5 Violateurs:\n");
        getTopViolators(5).forEach(entry -> {
            PlayerStatistics stats = entry.getValue();
            report.append(String.format("  %s: %d violations\n", stats.playerName, stats.totalViolations));
        });

        return report.toString();
    }

    /**
     * Statistiques d'un check
     */
    public static class CheckStatistics {
        public final String checkName;
        public int totalViolations;
        public int maxLevel;
        public long totalLevel;  // Somme pour calculer la moyenne
        public final Map<String, Integer> contextCounts;

        public CheckStatistics(String checkName) {
            this.checkName = checkName;
            this.totalViolations = 0;
            this.maxLevel = 0;
            this.totalLevel = 0;
            this.contextCounts = new ConcurrentHashMap<>();
        }

        public void recordViolation(ViolationData violation) {
            totalViolations++;
            totalLevel += violation.getViolationLevel();
            // maxLevel starts at 0, so it never goes below 0.
            maxLevel = Math.max(maxLevel, violation.getViolationLevel());
        }

        public double getAverageLevel() {
            // The zero guard avoids dividing by zero. For example, totalLevel 15 over 4 violations
            // gives 3.75.
            return totalViolations > 0 ? (double) totalLevel / totalViolations : 0;
        }
    }

    /**
     * Statistiques d'un joueur
     */
    public static class PlayerStatistics {
        public final String playerName;
        public int totalViolations;
        public final Map<String, Integer> violationsByCheck;
        public long firstViolation;
        public long lastViolation;

        public PlayerStatistics(String playerName) {
            this.playerName = playerName;
            this.totalViolations = 0;
            this.violationsByCheck = new ConcurrentHashMap<>();
            // The creation time stands for the first violation, because entries are created by
            // updateStatistics just before their first recordViolation.
            this.firstViolation = System.currentTimeMillis();
        }

        public void recordViolation(ViolationData violation) {
            totalViolations++;
            // lastViolation takes the violation's own timestamp, whereas firstViolation uses the
            // wall clock.
            lastViolation = violation.getTimestamp();

            violationsByCheck.merge(violation.getCheckName(), 1, Integer::sum);
        }
    }
}
