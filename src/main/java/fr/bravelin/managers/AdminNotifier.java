package fr.bravelin.managers;

import fr.bravelin.Observer;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;

/**
 * Détient l'état des problèmes d'infrastructure en cours, qu'un simple message
 * dans la console ne suffit pas à signaler : l'admin n'est pas forcément
 * devant la console au moment où quelque chose casse.
 *
 * Cet état est rejoué aux admins à leur connexion ({@link #notifyPlayer}).
 * {@link #report} et {@link #resolve} n'écrivent que dans la console.
 */
public class AdminNotifier {

    public static final String ADMIN_PERMISSION = "observer.admin";

    private final Observer plugin;

    /** Problèmes actifs, par clé. */
    private final ConcurrentHashMap<String, Issue> activeIssues = new ConcurrentHashMap<>();

    public AdminNotifier(Observer plugin) {
        this.plugin = plugin;
    }

    /**
     * Problème actif. {@code message} n'est pas final : seule la ligne de chat
     * suit le dernier message, l'annonce dans la console reste celle de la
     * première occurrence.
     */
    public static final class Issue {
        private final String key;
        /**
         * Volatile because report writes it from any thread while deliver reads it on the main
         * thread.
         */
        private volatile String message;
        private final long sinceMillis;
        /**
         * Starts at 1 because the report that creates the issue is its first occurrence.
         */
        private final AtomicLong occurrences = new AtomicLong(1);

        private Issue(String key, String message, long sinceMillis) {
            this.key = key;
            this.message = message;
            this.sinceMillis = sinceMillis;
        }

        public String getKey() {
            return key;
        }

        public String getMessage() {
            return message;
        }

        public long getSinceMillis() {
            return sinceMillis;
        }

        public long getOccurrences() {
            return occurrences.get();
        }
    }

    /**
     * Signale un problème (ou ses occurrences suivantes). N'imprime dans la
     * console qu'à ses débuts : l'état reste notifié aux admins à la connexion.
     *
     * @param key identifiant stable ; un nouveau rapport sur la même clé
     *        rafraîchit le message sans rouvrir d'incident ni spammer
     */
    public void report(String key, String message) {
        // A one-element array because the compute lambda can only capture effectively final
        // locals. It records whether this call created the issue, so the console warning is logged
        // once per issue and outside the map's atomic section.
        boolean[] created = {false};
        activeIssues.compute(key, (k, existing) -> {
            if (existing == null) {
                created[0] = true;
                return new Issue(k, message, System.currentTimeMillis());
            }
            // Runs inside compute, so the count and message updates are atomic per key with
            // respect to other report calls on that key.
            existing.occurrences.incrementAndGet();
            existing.message = message; // une occurrence peut porter des détails frais
            return existing;
        });
        if (created[0]) {
            plugin.getLogger().warning("⚠ " + message);
        }
    }

    /**
     * Efface un problème quand la cause a cessé. N'imprime rien si la clé
     * n'était pas active.
     */
    public void resolve(String key) {
        // remove hands the issue to only one caller, so concurrent resolves log the recovery once.
        Issue removed = activeIssues.remove(key);
        if (removed == null) {
            return;
        }
        long occurrences = removed.getOccurrences();
        plugin.getLogger().info("[OK] Problème « " + key + " » rétabli après "
                + formatDuration(System.currentTimeMillis() - removed.sinceMillis)
                + (occurrences > 1 ? " (" + occurrences + " occurrences)" : "") + ".");
    }

    /**
     * Envoie, si des problèmes sont actifs, un résumé au joueur s'il a la
     * permission d'admin. À appeler à l'entrée du joueur.
     */
    public void notifyPlayer(Player player) {
        // Cheap early exit on the calling thread. deliver checks again because the map can change
        // before a scheduled task runs.
        if (activeIssues.isEmpty()) {
            return;
        }
        // Messages are sent on the main thread: directly if already there, otherwise on a later
        // tick through the scheduler.
        if (plugin.getServer().isPrimaryThread()) {
            deliver(player);
        } else {
            plugin.getServer().getScheduler().runTask(plugin, () -> deliver(player));
        }
    }

    /** Instantané des problèmes actifs. */
    public List<Issue> getActiveIssues() {
        // Immutable copy, so iteration is unaffected by concurrent report or resolve. The Issue
        // objects are shared, so their message and count can still change.
        return List.copyOf(activeIssues.values());
    }

    private void deliver(Player player) {
        // L'état a pu changer entre la planification et l'exécution.
        if (!player.isOnline() || !player.hasPermission(ADMIN_PERMISSION)) {
            return;
        }
        List<Issue> issues = getActiveIssues();
        if (issues.isEmpty()) {
            return;
        }
        // A single timestamp keeps all durations in one summary consistent.
        long now = System.currentTimeMillis();
        player.sendMessage("§8[§6Observer§8] §e" + issues.size()
                + " problème(s) d'infrastructure en cours :");
        for (Issue issue : issues) {
            player.sendMessage("§8[§6Observer§8] §c⚠ §f" + issue.getMessage()
                    + " §7(depuis " + formatDuration(now - issue.getSinceMillis()) + ")");
        }
    }

    /** Durée lisible : "42 s", "7 min", "2 h 05", "3 j 4 h". */
    private static String formatDuration(long millis) {
        // Negative gaps clamp to "0 s". For example, 7500000 ms is 125 min, which gives "2 h 05".
        // 273600000 ms is 76 h, which gives "3 j 4 h".
        long seconds = Math.max(0, millis / 1000);
        if (seconds < 60) {
            return seconds + " s";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + " min";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + " h " + String.format("%02d", minutes % 60);
        }
        long days = hours / 24;
        return days + " j " + (hours % 24) + " h";
    }
}
