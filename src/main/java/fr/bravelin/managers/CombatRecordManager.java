package fr.bravelin.managers;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;

import fr.bravelin.Observer;
import fr.bravelin.data.PlayerData;
import fr.bravelin.record.combat.CombatTraceRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.scheduler.BukkitTask;

/**
 * Gère le cycle de vie de la capture combat. Si {@code record.combat: true},
 * un {@link CombatTraceRecorder} est attaché à chaque joueur
 * ({@code legit-auto}, cf. {@link #attach}) ; un ruban de label et de type
 * de triche explicites peut aussi être ouvert à la demande
 * (cf. {@link #startManual}).
 *
 * <p>Les rubans actifs sont flushés de façon asynchrone toutes les
 * {@code record.combat-flush-interval-seconds} (défaut 30 s), et fermés
 * au shutdown. Le nombre d'événements écartés par un ruban
 * ({@link CombatTraceRecorder#getDroppedEvents()}) est remonté en
 * {@code WARNING} : un ruban incomplet est à exclure du corpus.</p>
 */
public class CombatRecordManager {

    private final Observer plugin;
    /** Ensemble de rubans vivants (flushés par la task périodique). */
    private final Set<CombatTraceRecorder> active = ConcurrentHashMap.newKeySet();
    /** Dernier compte d'événements écartés journalisé par ruban (anti-spam). */
    private final Map<CombatTraceRecorder, Long> lastLoggedDropped = new ConcurrentHashMap<>();
    private BukkitTask flushTask;

    public CombatRecordManager(Observer plugin) {
        this.plugin = plugin;
    }

    /** @return true si la capture combat est activée dans la config. */
    public boolean isCombatEnabled() {
        return plugin.getConfig().getBoolean("record.combat", false);
    }

    /**
     * Démarre la task de flush périodique et, si la capture combat est
     * active dans la config, attache immédiatement un ruban à chaque
     * joueur déjà en ligne (cas d'un reload du plugin : les joueurs
     * connectés ne repassent pas par la connexion).
     */
    public void start() {
        // A zero or negative setting is raised to 1 second, so the timer always gets a positive
        // period.
        int intervalSeconds = Math.max(1, plugin.getConfig().getInt("record.combat-flush-interval-seconds", 30));
        // There are 20 ticks per second, so the default of 30 s gives 600 ticks. The 20L keeps the
        // product in long.
        long intervalTicks = intervalSeconds * 20L;
        // The first flush comes one full interval after start, not at once. It runs off the main
        // thread.
        this.flushTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin, this::flushAll, intervalTicks, intervalTicks);

        if (isCombatEnabled()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                attach(player, plugin.getPlayerDataManager().getData(player));
            }
            plugin.debug("Combat-record actif : capture continue des rubans combat (flush toutes les "
                    + intervalSeconds + "s).");
        }
    }

    /**
     * Attache un ruban combat {@code legit-auto} à un joueur si la capture
     * combat est active et qu'il n'a pas encore de ruban.
     */
    public void attach(Player player, PlayerData data) {
        // This is a no-op when the data is null, when capture is off, or when a recorder is
        // already attached. So a reload followed by a join never opens a second recorder.
        if (data == null || !isCombatEnabled() || data.getCombatRecorder() != null) return;
        CombatTraceRecorder recorder = buildRecorder(player, "legit-auto", null);
        active.add(recorder);
        data.setCombatRecorder(recorder);
        plugin.debug("Combat-record attaché pour {} → {}", player.getName(), recorder.getFile().getName());
    }

    /**
     * Ouvre un ruban combat de label et de type de triche explicites, en
     * fermant d'abord le ruban déjà attaché via {@link #detachAndCloseAsync}.
     */
    public void startManual(Player player, PlayerData data, String label, String cheatType) {
        if (data == null) return;
        // Unlike attach, this does not check record.combat. A manual recorder opens even when
        // automatic capture is off.
        detachAndCloseAsync(data);
        CombatTraceRecorder recorder = buildRecorder(player, label, cheatType);
        active.add(recorder);
        data.setCombatRecorder(recorder);
        plugin.debug("Combat-record manuel ({}/{}) attaché pour {} → {}",
                label, cheatType, player.getName(), recorder.getFile().getName());
    }

    /**
     * Détache le ruban courant et demande sa fermeture + écriture finale
     * sur un thread asynchrone. Si le scheduler refuse la tâche
     * ({@link IllegalPluginAccessException}, plugin désactivé), le ruban
     * reste dans {@link #active} et sera fermé par {@link #shutdown}.
     */
    public void detachAndCloseAsync(PlayerData data) {
        if (data == null) return;
        // The pattern match also fails on null, so a player with no recorder returns here.
        if (!(data.getCombatRecorder() instanceof CombatTraceRecorder recorder)) return;
        // The reference is cleared before scheduling. If scheduling is refused, the recorder is
        // still in active and shutdown closes it.
        data.setCombatRecorder(null);
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> closeQuietly(recorder));
        } catch (IllegalPluginAccessException e) {
            plugin.debug("Combat-record: close async refusé, différé au shutdown ({})", e.getMessage());
        }
    }

    /** Flush tous les rubans actifs. Appelé par la task périodique (async). */
    public int flushAll() {
        int flushed = 0;
        // The concurrent key set allows closeQuietly on other threads to remove entries while this
        // loop runs.
        for (CombatTraceRecorder recorder : active) {
            try {
                recorder.flush();
                flushed++;
            } catch (IOException e) {
                plugin.getLogger().warning("Combat-record: échec flush " + recorder.getFile().getName()
                        + ": " + e.getMessage());
            }
            // This runs even when the flush failed, so drops are still reported.
            warnIfEventsDropped(recorder);
        }
        return flushed;
    }

    /** Ferme TOUS les rubans actifs (et annule la task) au disable. */
    public void shutdown() {
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        int closed = 0;
        // Closing happens on the calling thread. closeQuietly removes each entry from active while
        // the loop runs.
        for (CombatTraceRecorder recorder : active) {
            closeQuietly(recorder);
            closed++;
        }
        active.clear();
        if (closed > 0) {
            plugin.getLogger().info("Combat-record: " + closed + " ruban(s) flushé(s) et fermé(s) au shutdown.");
        }
    }

    private CombatTraceRecorder buildRecorder(Player player, String label, String cheatType) {
        // These fall back to "unknown" when PacketEvents throws or has no client version.
        String mcVersion = "unknown";
        String clientVersionName = "unknown";
        try {
            mcVersion = PacketEvents.getAPI().getServerManager().getVersion().getReleaseName();
            ClientVersion clientVersion = PacketEvents.getAPI().getPlayerManager().getClientVersion(player);
            if (clientVersion != null) clientVersionName = clientVersion.getReleaseName();
        } catch (Exception e) {
            plugin.debug("Combat-record: version PacketEvents indisponible pour {} ({})",
                    player.getName(), e.getMessage());
        }
        // The configured value is passed through without bounds.
        int maxBufferedEvents = plugin.getConfig().getInt("record.combat-max-buffered-events", 8000);
        return new CombatTraceRecorder(
                new File(plugin.getDataFolder(), "traces" + File.separator + "combat"),
                player.getUniqueId(), player.getName(),
                mcVersion, clientVersionName,
                label, cheatType, maxBufferedEvents
        );
    }

    private void closeQuietly(CombatTraceRecorder recorder) {
        try {
            recorder.close();
        } catch (IOException e) {
            plugin.getLogger().warning("Combat-record: échec écriture finale "
                    + recorder.getFile().getName() + ": " + e.getMessage());
        } finally {
            warnIfEventsDropped(recorder);
            active.remove(recorder);
            // This drops the anti-spam entry so the map holds no closed recorders.
            lastLoggedDropped.remove(recorder);
        }
    }

    /** Journalise les événements écartés, seulement quand leur nombre a changé. */
    private void warnIfEventsDropped(CombatTraceRecorder recorder) {
        long dropped = recorder.getDroppedEvents();
        if (dropped <= 0) return;
        // The put runs before the comparison. A count of 5, then 5, then 7 logs at 5 and at 7
        // only.
        Long lastLogged = lastLoggedDropped.put(recorder, dropped);
        if (lastLogged != null && lastLogged == dropped) return;
        plugin.getLogger().warning("Combat-record: " + dropped
                + " événement(s) droppé(s) au total pour " + recorder.getPlayerName()
                + " (" + recorder.getUuid() + ") — ruban " + recorder.getFile().getName()
                + " incomplet, à exclure du corpus.");
    }
}
