package fr.bravelin.managers;

import fr.bravelin.Observer;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PlayerData;
import fr.bravelin.data.ViolationLog;
import fr.bravelin.engine.sync.PurgeDirective;
import fr.bravelin.engine.sync.SessionViolationCounters;
import fr.bravelin.sanctions.SanctionLadder;

import io.papermc.paper.ban.BanListType;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.entity.Player;

/**
 * Gestionnaire des alertes de triche et des punitions.
 * <p>
 * Les détections sont regroupées par joueur : au lieu d'inonder le staff d'une ligne à chaque
 * check validé, une seule ligne résume tous les checks déclenchés par un même joueur sur une
 * fenêtre de temps ({@code alerts.summary-window}).
 * </p>
 */
public class AlertManager {
    
    private final Observer plugin;
    private final MiniMessage miniMessage;
    /**
     * Last alert time per "uuid:checkId", in epoch milliseconds.
     */
    private final Map<String, Long> alertCooldowns;
    /**
     * Dernier palier de punition envoyé par (joueur, check).
     * Empêche une seconde punition au même palier : seul un palier plus élevé déclenche à nouveau.
     */
    private final Map<String, Integer> lastPunishedThreshold = new ConcurrentHashMap<>();
    /**
     * Capped at MAX_LOGS by addLog; newest entries at the head.
     */
    private final Deque<ViolationLog> violationLogs;
    private static final int MAX_LOGS = 500;
    /** Compteur tenu à part pour ne pas parcourir la file des logs à chaque lecture de taille. */
    private int nbLogs;

    private AlertAggregator summaryAggregator;
    /**
     * Starts at a value no real window should equal, so the first call to summaryAggregator builds
     * an aggregator even without the null check.
     */
    private long summaryWindowMillis = Long.MIN_VALUE;
    /** Dernière détection observée par joueur, pour le « il y a … » du résumé. */
    private final Map<UUID, Long> lastFlagMillis = new HashMap<>();

    /**
     * Clé de config locale autorisant l'exécution des paliers de type commande console ;
     * désactivée par défaut.
     */
    static final String CLE_COMMANDES_AUTORISEES = "remote.allow-commands";

    private static final String DEFAUT_WARN = "[Observer] Avertissement : comportement suspect détecté (%check%). "
            + "Toute récidive sera sanctionnée.";
    private static final String DEFAUT_KICK = "Expulsé par Observer : comportement suspect détecté (%check%).";
    private static final String DEFAUT_BAN = "Banni par Observer : triche détectée (%check%). Durée : %duration%.";

    /**
     * Constructeur du gestionnaire d'alertes.
     *
     * @param plugin Instance principale du plugin
     */
    public AlertManager(Observer plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        this.alertCooldowns = new HashMap<>();
        this.violationLogs = new ConcurrentLinkedDeque<>();
    }
    
    /**
     * Charge les violations récentes depuis la base de données.
     */
    public void loadViolationsFromDatabase() {
        if (plugin.getDatabaseManager() == null || !plugin.getDatabaseManager().isConnected()) {
            return;
        }
        
        violationLogs.clear();
        java.util.List<ViolationLog> logs = plugin.getDatabaseManager().loadViolations();
        violationLogs.addAll(logs);
        // The count is taken from the loaded list without trimming. If the database returns more
        // than MAX_LOGS entries, they stay until the next addLog trims back to 500.
        nbLogs = logs.size();
        plugin.debug("Chargé %d violations depuis la base de données", logs.size());
    }

    /**
     * Enregistre une détection et prévient le staff, soit par une ligne immédiate, soit par un
     * résumé regroupé par joueur selon {@code alerts.summary-window}.
     */
    public void alert(Player player, CheckType checkType, int violations, String info) {
        // Seuil minimum d'alerte
        int minViolations = plugin.getConfig().getInt("alerts.min-violations", 3);
        // Below the threshold nothing is recorded, not even in the log history.
        if (violations < minViolations) {
            return;
        }

        // Key format "uuid:checkId", shared with lastPunishedThreshold. punishKeyInScope and
        // currentViolationsFor split it at the last ':', so a check id must not contain ':'.
        String cooldownKey = player.getUniqueId() + ":" + checkType.getId();
        long cooldown = plugin.getConfig().getLong("alerts.cooldown", 1000);
        long now = System.currentTimeMillis();

        // The timestamp is only refreshed when an alert gets through. With a 1000 ms cooldown,
        // flags every 500 ms produce roughly one alert per second, and the suppressed ones are
        // neither logged nor persisted.
        if (alertCooldowns.containsKey(cooldownKey)) {
            if (now - alertCooldowns.get(cooldownKey) < cooldown) {
                return;
            }
        }

        alertCooldowns.put(cooldownKey, now);

        ViolationLog log = new ViolationLog(
            player.getUniqueId(),
            player.getName(),
            checkType,
            violations,
            info
        );

        // Logged and persisted before the alerts.enabled check, so history keeps growing while
        // staff lines are turned off.
        addLog(log);

        // Ligne staff
        if (!plugin.getConfig().getBoolean("alerts.enabled", true)) {
            return;
        }

        // Heure du dernier flag, pour l'âge affiché dans le résumé.
        lastFlagMillis.put(player.getUniqueId(), now);

        long window = summaryWindowMillis();
        if (window <= 0) {
            // Regroupement désactivé : ligne immédiate.
            emitLegacyLine(player, checkType, violations, info);
            return;
        }

        // Résumé émis au premier check d'une salve ; les suivants rafraîchissent juste la ligne à venir.
        if (summaryAggregator(window).onFlag(player.getUniqueId(), checkType.getId(), now)) {
            emitPlayerSummary(player.getUniqueId(), now);
        }
    }

    /** À appeler régulièrement : émet les résumés dont la fenêtre est close. */
    public void flushDueSummaries() {
        long window = summaryWindowMillis();
        if (window <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        for (UUID uuid : summaryAggregator(window).drainDue(now)) {
            emitPlayerSummary(uuid, now);
        }
    }

    /** Fenêtre de regroupement, en millisecondes (0 = alerte immédiate sans regroupement). */
    private long summaryWindowMillis() {
        // The config value is in seconds. The default 10 gives 10000 ms; 0 or any negative value
        // turns grouping off.
        return plugin.getConfig().getLong("alerts.summary-window", 10) * 1000L;
    }

    private AlertAggregator summaryAggregator(long windowMillis) {
        // A changed window in the config replaces the aggregator, and the old instance is dropped
        // together with whatever it held. flushDueSummaries only ever drains the current instance.
        if (summaryAggregator == null || summaryWindowMillis != windowMillis) {
            summaryAggregator = new AlertAggregator(windowMillis);
            summaryWindowMillis = windowMillis;
        }
        return summaryAggregator;
    }
    
    /**
     * Émet la ligne d'alerte immédiate historique (regroupement désactivé).
     */
    private void emitLegacyLine(Player player, CheckType checkType, int violations, String info) {
        String alertFormat = plugin.getMessages().getRaw("alerts.format");
        if (alertFormat == null) {
            alertFormat = "<gray>[<gradient:#ff6b6b:#ee5a5a>Observer</gradient>] <white>%player% <gray>failed <red>%check% <gray>x%vl% <dark_gray>(%info%)";
        }
        
        String message = alertFormat
            .replace("%player%", player.getName())
            .replace("%check%", checkType.getCheatName())
            .replace("%vl%", String.valueOf(violations))
            .replace("%info%", info);
        
        broadcastToStaff(miniMessage.deserialize(message));
        
        if (plugin.getConfig().getBoolean("alerts.console", true)) {
            plugin.getLogger().info(String.format("[Alert] %s failed %s x%d (%s)",
                player.getName(),
                checkType.getCheatName(),
                violations,
                info));
        }
    }

    /** Émet la ligne de résumé : violations par check et âge du dernier flag. */
    private void emitPlayerSummary(UUID uuid, long now) {
        List<Map.Entry<String, Integer>> perCheck = violationsByCheck(uuid);
        // Empty when no counters or logs exist for the player, for instance after a purge. In that
        // case no line is sent.
        if (perCheck.isEmpty()) {
            return;
        }

        String checks = perCheck.stream()
            .map(e -> displayNameOf(e.getKey()) + " ×" + e.getValue())
            .collect(Collectors.joining(", "));

        Long last = lastFlagMillis.get(uuid);
        // Without a recorded flag time, the age reads "à l'instant" instead of a duration.
        String lastAgo = last == null ? "à l'instant" : formatAgo(now - last);

        String name = resolveName(uuid);

        String format = plugin.getMessages().getRaw("alerts.summary-format");
        if (format == null) {
            // Nom cliquable : téléporte le staff vers le joueur signalé (clic gauche).
            format = "<hover:show_text:'<gray>Cliquez pour téléporter'>"
                + "<click:run_command:'/tp %player%'>"
                + "<gradient:#ff6b35:#f7931e>%player%</gradient></click></hover>"
                + " <gray>est signalé : <red>%checks%</red> <dark_gray>(dernier %last%)";
        }

        String message = format
            .replace("%player%", name)
            .replace("%checks%", checks)
            .replace("%last%", lastAgo);

        broadcastToStaff(miniMessage.deserialize(message));

        if (plugin.getConfig().getBoolean("alerts.console", true)) {
            plugin.getLogger().info(String.format("[Alert] %s : %s (dernier %s)", name, checks, lastAgo));
        }
    }

    /** Diffuse un composant (déjà sérialisé) au staff ayant les alertes activées. */
    private void broadcastToStaff(Component component) {
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (!staff.hasPermission("observer.alerts")) {
                continue;
            }
            PlayerData data = plugin.getPlayerDataManager().getData(staff);
            if (data != null && data.hasAlertsEnabled()) {
                staff.sendMessage(component);
            }
        }
    }

    /**
     * Violations par check pour un joueur, triées par gravité décroissante.
     * En ligne : lit le {@link PlayerData} live. Hors ligne : repli sur l'historique récent en
     * mémoire, borné à la file des logs.
     */
    private List<Map.Entry<String, Integer>> violationsByCheck(UUID uuid) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
        Map<String, Integer> byCheck;
        // Online players are reported from live counters, which a purge may already have lowered.
        // Offline players are reported from the capped log history only.
        if (data != null) {
            byCheck = data.getViolationsSnapshot();
        } else {
            byCheck = new HashMap<>();
            for (ViolationLog log : violationLogs) {
                if (log.getPlayerUuid().equals(uuid)) {
                    // Keeps the highest VL seen per check, not a sum. Example: Speed logs of 3, 5
                    // and 4 give "×5".
                    byCheck.merge(log.getCheckType().getId(), log.getViolations(), Math::max);
                }
            }
        }
        // Sorted by count, highest first. Equal counts come out in HashMap order.
        return byCheck.entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
            .collect(java.util.stream.Collectors.toList());
    }

    /** Nom affichable du joueur (live, puis historique, puis UUID tronqué). */
    private String resolveName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        for (ViolationLog log : violationLogs) {
            if (log.getPlayerUuid().equals(uuid)) {
                return log.getPlayerName();
            }
        }
        // First 8 characters of the canonical UUID string, used only when no log carries a name.
        return uuid.toString().substring(0, 8);
    }

    /** Nom lisible d'un check depuis son identifiant en config. */
    private String displayNameOf(String checkId) {
        CheckType type = CheckType.fromId(checkId);
        return type == null ? checkId : type.getCheatName();
    }

    /** « il y a 45 s » / « il y a 3 m » / « il y a 2 h » depuis un écart en millisecondes. */
    private static String formatAgo(long elapsedMillis) {
        // Clamped at 0 for a clock that went backwards, and every unit is truncated. Example:
        // 119999 ms gives "1 m", and 7199999 ms gives "1 h".
        long seconds = Math.max(0, elapsedMillis / 1000L);
        if (seconds < 60) {
            return "il y a " + seconds + " s";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return "il y a " + minutes + " m";
        }
        return "il y a " + (minutes / 60) + " h";
    }
    
    /**
     * Ajoute un log en mémoire et le persiste en base de données.
     *
     * @param log Log de violation à ajouter
     */
    private void addLog(ViolationLog log) {
        // Newest first: getLogs(0, n) returns the latest entries, and resolveName finds the most
        // recent name recorded for a UUID.
        violationLogs.addFirst(log);
        nbLogs++;
        
        // Stops if the deque empties, so a count drifted above the real size cannot loop forever.
        // Example: 500 logs plus one gives 501, and one poll brings it back to 500.
        while (nbLogs > MAX_LOGS && violationLogs.pollLast() != null) {
            nbLogs--;
        }
        
        if (plugin.getDatabaseManager() != null) {
            // Saved off the main thread. The in-memory entry exists before the row is written, and
            // a purge in between may not see that row.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                plugin.getDatabaseManager().saveViolation(log);
            });
        }
    }
    
    /**
     * Obtient tous les logs de violations.
     *
     * @return Liste de tous les logs
     */
    public java.util.List<ViolationLog> getLogs() {
        return new ArrayList<>(violationLogs);
    }
    
    /**
     * Obtient les logs pour une page donnée.
     *
     * @param page Numéro de page
     * @param perPage Logs par page
     * @return Liste des logs pour cette page
     */
    public java.util.List<ViolationLog> getLogs(int page, int perPage) {
        java.util.List<ViolationLog> allLogs = getLogs();
        // Pages are zero-based. With perPage 10, page 2 covers indexes 20 to 29.
        int start = page * perPage;
        int end = Math.min(start + perPage, allLogs.size());
        
        if (start >= allLogs.size()) {
            return Collections.emptyList();
        }
        
        // A view over a fresh copy, so later alerts do not shift it.
        return allLogs.subList(start, end);
    }
    
    /**
     * Obtient les logs pour un joueur spécifique.
     *
     * @param playerUuid UUID du joueur
     * @return Liste des logs pour ce joueur
     */
    public java.util.List<ViolationLog> getLogsForPlayer(java.util.UUID playerUuid) {
        return violationLogs.stream()
            .filter(log -> log.getPlayerUuid().equals(playerUuid))
            .collect(java.util.stream.Collectors.toList());
    }
    
    /**
     * Obtient les logs pour un type de check spécifique.
     *
     * @param checkName Nom du type de check
     * @return Liste des logs pour ce type de check
     */
    public java.util.List<ViolationLog> getLogsForCheckType(String checkName) {
        return violationLogs.stream()
            .filter(log -> log.getCheckType().getName().equalsIgnoreCase(checkName))
            .collect(java.util.stream.Collectors.toList());
    }
    
    public int getLogCount() {
        return nbLogs;
    }
    
    public int getLogsLastHour() {
        // 3600000 ms is one hour; only entries strictly newer than that count.
        long hourAgo = System.currentTimeMillis() - 3600000;
        return (int) violationLogs.stream()
            .filter(log -> log.getTimestamp() > hourAgo)
            .count();
    }
    
    public int getUniquePlayers() {
        return (int) violationLogs.stream()
            .map(log -> log.getPlayerUuid())
            .distinct()
            .count();
    }
    
    /** Purge manuelle locale de tous les logs, bornée à l'instant présent. */
    public void clearLogs() {
        purge(PurgeDirective.localAdmin(null, null, System.currentTimeMillis()));
    }
    
    /** Purge locale des logs d'un joueur, bornée à l'instant présent. */
    public void clearPlayerLogs(java.util.UUID playerUuid) {
        purge(PurgeDirective.localAdmin(playerUuid.toString(), null, System.currentTimeMillis()));
    }

    private void purge(fr.bravelin.engine.sync.PurgeDirective directive) {
        // L'état mémoire est modifié sur le thread principal ; les E/S SQL restent hors tick.
        if (!org.bukkit.Bukkit.isPrimaryThread()) {
            plugin.getServer().getScheduler().runTask(plugin, () -> purge(directive));
            return;
        }
        // Memory is purged even when the database is absent or disconnected; only the SQL delete
        // is skipped.
        applyPurgeToMemory(directive);
        if (plugin.getDatabaseManager() == null || !plugin.getDatabaseManager().isConnected()) {
            return;
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                int deleted = plugin.getDatabaseManager().applyPurgeDirective(directive);
                plugin.getLogger().info("[Observer Purge] " + directive.describeScope()
                        + " : " + deleted + " violation(s) supprimée(s)");
            } catch (SQLException e) {
                plugin.getLogger().warning("[Observer Purge] Échec de la suppression: " + e.getMessage());
            }
        });
    }

    /**
     * Bilan sans identifiant : logs oubliés, joueurs abaissés, joueurs conservés, paliers réarmés.
     */
    public record MemoryPurgeReport(int forgottenLogs, int loweredPlayers, int keptPlayers, int rearmedLatches) {
        /**
         * The report for a purge that changed nothing.
         */
        public static final MemoryPurgeReport EMPTY = new MemoryPurgeReport(0, 0, 0, 0);
    }

    /** Photographie les compteurs live des joueurs en ligne, avec le début de leur session. */
    public Map<String, SessionViolationCounters> snapshotSessionCounters() {
        // Keyed by UUID string, matching the keys read back in forgetPlayerCounters.
        Map<String, SessionViolationCounters> snapshot = new HashMap<>();
        if (plugin.getPlayerDataManager() == null) {
            return snapshot;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(online);
            if (data == null) {
                continue;
            }
            snapshot.put(online.getUniqueId().toString(),
                    new SessionViolationCounters(data.getJoinTime(), data.getViolationsSnapshot()));
        }
        return snapshot;
    }

    /** Applique un ordre de purge avec les compteurs photographiés à l'instant de l'appel. */
    public MemoryPurgeReport applyPurgeToMemory(fr.bravelin.engine.sync.PurgeDirective directive) {
        return applyPurgeToMemory(directive, snapshotSessionCounters());
    }

    /** Variante avec les compteurs de référence fournis par l'appelant. */
    public MemoryPurgeReport applyPurgeToMemory(fr.bravelin.engine.sync.PurgeDirective directive,
            Map<String, SessionViolationCounters> countersAtBound) {
        int before = nbLogs;
        // The directive matches on UUID string, check id and timestamp, so entries newer than its
        // bound survive.
        violationLogs.removeIf(log -> directive.matches(
                log.getPlayerUuid().toString(), log.getCheckType().getId(), log.getTimestamp()));
        // Resynced from the real size after removal rather than decremented per entry.
        nbLogs = violationLogs.size();

        int lowered = 0;
        int kept = 0;
        if (plugin.getPlayerDataManager() != null) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                PlayerData data = plugin.getPlayerDataManager().getPlayerData(online);
                if (data == null) {
                    continue;
                }
                PlayerData.CounterPurge outcome = forgetPlayerCounters(directive, data, countersAtBound);
                if (outcome.lowered() > 0) {
                    lowered++;
                }
                if (outcome.survivors() > 0) {
                    kept++;
                }
            }
        }

        // forgottenLogs is the counter difference, which is exact only if nbLogs matched the deque
        // before the purge.
        return new MemoryPurgeReport(before - nbLogs, lowered, kept, rearmLatches(directive));
    }

    /**
     * Oublie les compteurs d'un joueur couverts par l'ordre ; la photo n'est retenue que si elle
     * provient de la même session. Décision partagée avec {@link #applyPurgeToMemory}.
     */
    static PlayerData.CounterPurge forgetPlayerCounters(fr.bravelin.engine.sync.PurgeDirective directive,
            PlayerData data,
            Map<String, SessionViolationCounters> countersAtBound) {
        // Scope is tested on the UUID string, the same form used in log matching and punish keys.
        String uuid = data.getUuid().toString();
        if (!directive.coversPlayer(uuid)) {
            return PlayerData.CounterPurge.NONE;
        }
        SessionViolationCounters photo = countersAtBound == null ? null : countersAtBound.get(uuid);
        // A photo taken in another session (join time differs, for example after a reconnect) is
        // ignored, and an empty map is passed instead.
        Map<String, Integer> atBound = photo != null
                && photo.sessionStartMillis() == data.getJoinTime() ? photo.counters() : Map.of();
        return data.forgetViolationsUpTo(directive.matchingCheckIds(), atBound);
    }

    /**
     * Retire les paliers déjà punis couverts par l'ordre dont les violations courantes sont
     * repassées sous le palier mémorisé.
     */
    private int rearmLatches(fr.bravelin.engine.sync.PurgeDirective directive) {
        // Array used as a mutable counter inside the lambda.
        int[] rearmed = {0};
        lastPunishedThreshold.entrySet().removeIf(entry -> {
            if (!punishKeyInScope(entry.getKey(), directive)) {
                return false;
            }
            // An offline player, or a key that cannot be parsed, counts as 0 violations. Such a
            // latch is rearmed whenever its threshold is above 0.
            int current = currentViolationsFor(entry.getKey());
            if (!shouldRearmLatch(current, entry.getValue())) {
                return false;
            }
            rearmed[0]++;
            return true;
        });
        return rearmed[0];
    }

    /** Vrai si les violations courantes sont passées sous le palier mémorisé. */
    static boolean shouldRearmLatch(int currentViolations, int latchedThreshold) {
        // Strict comparison: violations still equal to the latched threshold keep it latched.
        return currentViolations < latchedThreshold;
    }

    private int currentViolationsFor(String punishKey) {
        int separator = punishKey.lastIndexOf(':');
        if (separator < 0 || plugin.getPlayerDataManager() == null) {
            return 0;
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(punishKey.substring(0, separator));
        } catch (IllegalArgumentException e) {
            return 0;
        }
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
        return data == null ? 0 : data.getViolations(punishKey.substring(separator + 1));
    }

    static boolean punishKeyInScope(String key, fr.bravelin.engine.sync.PurgeDirective directive) {
        int separator = key.lastIndexOf(':');
        if (separator < 0) {
            return false;
        }
        return directive.coversPlayer(key.substring(0, separator))
                && directive.coversCheck(key.substring(separator + 1));
    }

    /** Clé de politique = chemin de config du check, sans le préfixe « checks. ». */
    static String policyKeyFor(CheckType checkType) {
        String path = checkType.getConfigPath();
        // Example: "checks.movement.speed" becomes "movement.speed". A path without the prefix is
        // returned unchanged.
        return path.startsWith("checks.") ? path.substring("checks.".length()) : path;
    }

    /**
     * Exécute la punition configurée selon le nombre de violations : échelle propre au check si
     * des politiques sont déclarées, sinon l'ancienne liste globale de commandes. Les actions
     * Bukkit sont planifiées sur le thread principal.
     */
    public void punish(Player player, CheckType checkType, int violations) {
        if (!plugin.getConfig().getBoolean("punishments.enabled", false)) {
            return;
        }
        // Une politique vide/invalide pour le check ne retombe PAS dans l'ancienne liste globale :
        // ce serait appliquer, par erreur, deux systèmes de punition au même joueur.
        boolean policiesDeclarees = plugin.getConfig().isSet("punishments.policies");
        // The ladder is only looked up when policies are declared. Otherwise it stays null and the
        // source is LEGACY.
        List<SanctionLadder.Step> ladder = policiesDeclarees ? ladderFor(policyKeyFor(checkType)) : null;
        switch (selectPunishmentSource(policiesDeclarees, ladder)) {
            case PER_CHECK -> {
                applyLadder(player, checkType, violations, ladder);
                return;
            }
            case NONE -> {
                return;
            }
            default -> { }
        }

        List<Map<?, ?>> commandList = plugin.getConfig().getMapList("punishments.commands");
        PunishmentAction action = selectPunishmentAction(commandList, violations);
        if (action == null) {
            return;
        }
        String punishKey = player.getUniqueId() + ":" + checkType.getId();
        // Only a strictly higher threshold fires again. Example: with 10 latched, another match at
        // 10 is skipped, while one at 20 fires and latches 20.
        if (!shouldPunishThreshold(action.threshold(), lastPunishedThreshold.get(punishKey))) {
            return;
        }
        // Latched before the command is scheduled, so a command that later fails on dispatch still
        // counts as punished.
        lastPunishedThreshold.put(punishKey, action.threshold());

        // Only the player name goes through sanitizeToken; the check name and VL are inserted
        // as-is.
        String parsed = applyLegacyTokens(action.command(), player.getName(), checkType.getCheatName(), violations);
        // Dispatched on the main thread, because punish itself may run from any thread.
        Bukkit.getScheduler().runTask(plugin,
                () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed));
        plugin.getLogger().warning(String.format("[Punish] %s sanctionné pour %s (VL: %d) → %s",
                player.getName(), checkType.getCheatName(), violations, parsed));
    }

    /**
     * Expansion héritée des jetons : le pseudo est assaini comme jeton avant substitution.
     * La valeur de %check% provient de la liste interne des checks.
     */
    static String applyLegacyTokens(String command, String playerName, String checkDisplayName,
                                    int violations) {
        return command
                .replace("%player%", SanctionLadder.sanitizeToken(playerName))
                .replace("%check%", checkDisplayName)
                .replace("%violations%", String.valueOf(violations));
    }

    /**
     * PER_CHECK applies a policy ladder, LEGACY applies punishments.commands, and NONE does
     * nothing.
     */
    enum PunishmentSource { PER_CHECK, LEGACY, NONE }

    /**
     * Arbitrage testable sans serveur Bukkit. Une clé de politiques déclarée n'a jamais de repli
     * implicite sur l'ancienne commande globale : vide/invalide signifie seulement « aucune punition »,
     * tandis que l'enregistrement, l'historique et les détections conservent leur comportement.
     */
    static PunishmentSource selectPunishmentSource(boolean policiesDeclarees,
                                                   List<SanctionLadder.Step> ladderForCheck) {
        if (!policiesDeclarees) {
            return PunishmentSource.LEGACY;
        }
        return ladderForCheck != null && !ladderForCheck.isEmpty()
                ? PunishmentSource.PER_CHECK
                : PunishmentSource.NONE;
    }

    /** L'unique politique du check, ou null si aucune clé n'existe après normalisation/validation. */
    private List<SanctionLadder.Step> ladderFor(String policyKey) {
        List<Map<?, ?>> raw = plugin.getConfig().getMapList("punishments.policies");
        if (raw.isEmpty()) {
            return null; // forme invalide ou vide -> aucune punition, jamais legacy en repli
        }
        // The policies are parsed again on every punish call, so config edits take effect without
        // a reload.
        return SanctionLadder.parsePolicies(raw, reason -> plugin.debug("[Punish] {}", reason)).get(policyKey);
    }

    /** Déclenche le palier courant pour CETTE détection, suivant l'échelle déclarée par check. */
    private void applyLadder(Player player, CheckType checkType, int violations,
                             List<SanctionLadder.Step> ladder) {
        SanctionLadder.Step step = SanctionLadder.select(ladder, violations);
        if (step == null) {
            return;
        }

        String punishKey = player.getUniqueId() + ":" + checkType.getId();
        // Same latch map and same strict rule as the legacy path, keyed by the same
        // "uuid:checkId".
        if (!shouldPunishThreshold(step.at(), lastPunishedThreshold.get(punishKey))) {
            return;
        }
        // Set before the action switch, so a COMMAND step refused below (disabled or invalid)
        // still consumes this threshold for the session.
        lastPunishedThreshold.put(punishKey, step.at());

        String check = checkType.getCheatName();
        String duration = SanctionLadder.formatDuration(step.durationMinutes());

        switch (step.action()) {
            case WARN -> {
                String texte = SanctionLadder.applyTokens(messageTemplate("punishments.warn-message",
                        DEFAUT_WARN),
                        player.getName(), check, violations, duration);
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(Component.text(texte)));
                logPunition(player, checkType, violations, step.at(), "avertissement");
            }
            case KICK -> {
                String texte = SanctionLadder.applyTokens(messageTemplate("punishments.kick-message",
                        DEFAUT_KICK),
                        player.getName(), check, violations, duration);
                Bukkit.getScheduler().runTask(plugin, () -> player.kick(Component.text(texte)));
                logPunition(player, checkType, violations, step.at(), "expulsion");
            }
            case BAN -> {
                String raison = SanctionLadder.applyTokens(messageTemplate("punishments.ban-message",
                                DEFAUT_BAN),
                        player.getName(), check, violations, duration);
                // A duration of 0 or less gives a null expiry, which Bukkit's ban list treats as
                // permanent.
                Instant expiration = step.durationMinutes() <= 0 ? null
                        : Instant.now().plus(Duration.ofMinutes(step.durationMinutes()));
                Bukkit.getScheduler().runTask(plugin, () -> {
                    ProfileBanList bans = Bukkit.getBanList(BanListType.PROFILE);
                    // The player is banned by profile, then kicked with the same reason in the
                    // same task.
                    bans.addBan(player.getPlayerProfile(), raison, expiration, "Observer");
                    player.kick(Component.text(raison));
                });
                logPunition(player, checkType, violations, step.at(), "bannissement (" + duration + ")");
            }
            case COMMAND -> {
                // Les commandes console exigent l'autorisation locale et une commande valide,
                // vérifiées avant toute substitution ou planification Bukkit.
                if (!commandesAutorisees()) {
                    plugin.getLogger().warning(String.format(
                            "[Punish] Palier %d de %s NON exécuté pour %s : les commandes console sont refusées sur ce serveur. "
                                    + "Pour les autoriser, passer '%s' à true dans plugins/Observer/config.yml (clé locale, le panel ne peut pas l'écrire). "
                                    + "Les paliers avertir/expulser/bannir continuent de s'appliquer.",
                            step.at(), checkType.getDisplayName(), player.getName(), CLE_COMMANDES_AUTORISEES));
                    return;
                }
                if (!SanctionLadder.isValidCommand(step.command())) {
                    plugin.getLogger().warning(String.format(
                            "[Punish] Palier %d de %s NON exécuté pour %s : commande invalide (vide, multi-lignes, préfixée d'un « / » ou trop longue).",
                            step.at(), checkType.getDisplayName(), player.getName()));
                    return;
                }
                String commande = SanctionLadder.applyTokens(step.command(), player.getName(),
                        check, violations, duration);
                Bukkit.getScheduler().runTask(plugin,
                        () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commande));
                logPunition(player, checkType, violations, step.at(), "commande → " + commande);
            }
            default -> { }
        }
    }

    /** Lecture de la clé locale autorisant les commandes console. */
    private boolean commandesAutorisees() {
        return plugin.getConfig().getBoolean(CLE_COMMANDES_AUTORISEES, false);
    }

    /** Message configuré s'il est non vide et d'au plus 512 caractères, sinon le défaut dédié. */
    private String messageTemplate(String key, String defaut) {
        // A key absent from the config yields the default through getString.
        String brut = plugin.getConfig().getString(key, defaut);
        if (brut == null) {
            return defaut;
        }
        String texte = brut.trim();
        // The message is trimmed first. A blank value or one over 512 characters, such as 513,
        // falls back to the default.
        return texte.isEmpty() || texte.length() > SanctionLadder.MAX_MESSAGE_LENGTH ? defaut : texte;
    }

    private void logPunition(Player player, CheckType checkType, int violations, int palier,
                             String quoi) {
        plugin.getLogger().warning(String.format("[Punish] %s sanctionné pour %s (VL: %d, palier %d) → %s",
                player.getName(), checkType.getDisplayName(), violations, palier, quoi));
    }

    /**
     * Sélectionne la commande de punition pour un niveau de violation.
     *
     * <p>La liste n'est pas garantie triée : on retient le palier le plus élevé atteint, quel que
     * soit l'ordre de définition.
     *
     * @param commandList Liste d'entrées {@code (command, threshold)}
     * @param violations  Niveau de violation courant
     * @return La commande à exécuter, ou {@code null} si aucun palier n'est atteint
     */
    static String selectPunishmentCommand(java.util.List<? extends java.util.Map<?, ?>> commandList,
                                           int violations) {
        PunishmentAction action = selectPunishmentAction(commandList, violations);
        return action == null ? null : action.command();
    }

    /** Commande choisie avec son vrai seuil, requis par l'anti-répétition. */
    record PunishmentAction(String command, int threshold) {}

    static PunishmentAction selectPunishmentAction(java.util.List<? extends java.util.Map<?, ?>> commandList, int violations) {
        String best = null;
        // With this starting value any integer threshold can win. Among equal thresholds, the
        // first entry in the list is kept.
        int bestThreshold = Integer.MIN_VALUE;
        for (java.util.Map<?, ?> entry : commandList) {
            String command = entry.get("command") instanceof String s ? s : null;
            if (command == null) {
                continue;
            }
            // An entry without a numeric threshold is treated as 10, and one without a string
            // command is skipped.
            int threshold = entry.get("threshold") instanceof Number n ? n.intValue() : 10;
            // Example: thresholds 10, 20 and 15 with violations 17 select the entry at 15.
            if (violations >= threshold && threshold > bestThreshold) {
                bestThreshold = threshold;
                best = command;
            }
        }
        return best == null ? null : new PunishmentAction(best, bestThreshold);
    }

    /**
     * Anti-répétition SPÉCIFIQUE au palier choisi : seul un palier strictement supérieur au
     * dernier palier puni déclenche une nouvelle punition.
     */
    static boolean shouldPunishThreshold(int selectedThreshold, Integer lastPunishedThreshold) {
        return lastPunishedThreshold == null || selectedThreshold > lastPunishedThreshold;
    }

    /**
     * Nettoie les anciennes entrées de cooldown.
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        // Entries idle for more than 60 s are dropped, so a configured cooldown longer than that
        // can end early when cleanup runs.
        long maxAge = 60000;
        
        alertCooldowns.entrySet().removeIf(entry -> now - entry.getValue() > maxAge);
    }
    
    public void cleanupPlayer(UUID uuid) {
        // A UUID string has a fixed length of 36, so this prefix match only hits keys of this
        // player.
        alertCooldowns.entrySet().removeIf(entry -> entry.getKey().startsWith(uuid.toString()));
        if (summaryAggregator != null) {
            // Émet le résumé encore en attente avant d'oublier l'agrégat du joueur.
            if (summaryAggregator.pendingFor(uuid)) {
                emitPlayerSummary(uuid, System.currentTimeMillis());
            }
            // forget runs after the pending summary is emitted, because emitting needs the
            // player's data to still be resolvable.
            summaryAggregator.forget(uuid);
        }
        // Cleared after the summary, which reads this map for its "dernier" age.
        lastFlagMillis.remove(uuid);
        // Le palier « déjà puni » n'a de sens que sur la session : le laisser s'accumuler au fil des
        // connexions (une entrée par détection franchie) grossirait la map sans borne.
        lastPunishedThreshold.keySet().removeIf(key -> key.startsWith(uuid.toString()));
    }
}
