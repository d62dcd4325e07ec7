package fr.bravelin.managers;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;

import fr.bravelin.Observer;
import fr.bravelin.data.PlayerData;
import fr.bravelin.record.RollingTraceRecorder;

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
 * Capture continue des traces de mouvement : chaque joueur a une trace
 * tournante, vidée sur disque par des flushs périodiques.
 *
 * --- Cycle de vie -------------------------------------------------------------
 *  - {@link #attach} lie une trace au PlayerData du joueur.
 *  - Flush périodique async toutes les {@code record.flush-interval-seconds}.
 *  - Détach + clôture async à la déconnexion ({@link #detachAndCloseAsync}).
 *  - Clôture de toutes les traces restantes au shutdown ({@link #shutdown}).
 */
public class AutoRecordManager {

    private final Observer plugin;
    private final Set<RollingTraceRecorder> active = ConcurrentHashMap.newKeySet();
    /** Dernier nombre de frames perdues journalisé par recorder, pour ne pas répéter l'avertissement. */
    private final Map<RollingTraceRecorder, Long> lastLoggedDropped = new ConcurrentHashMap<>();
    private BukkitTask flushTask;

    public AutoRecordManager(Observer plugin) {
        this.plugin = plugin;
    }

    public boolean isAutoEnabled() {
        return plugin.getConfig().getBoolean("record.auto", false);
    }

    public void start() {
        // Clamped to at least 1 s. For example, 30 s gives 600 ticks at 20 ticks per second, used
        // as both the first delay and the period.
        int flushInterval = Math.max(1, plugin.getConfig().getInt("record.flush-interval-seconds", 30));
        long ticks = flushInterval * 20L;
        // flushAll runs off the main thread, alongside attach and closes. active is a concurrent
        // set, so iterating it does not throw when they change it.
        flushTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin, this::flushAll, ticks, ticks);

        if (isAutoEnabled()) {
            // Players already online when start runs are attached here. attach skips anyone who
            // already has a trace.
            for (Player player : Bukkit.getOnlinePlayers()) {
                attach(player, plugin.getPlayerDataManager().getData(player));
            }
            plugin.debug("Auto-record actif : capture continue des traces de mouvement (flush toutes les "
                    + flushInterval + "s).");
        }
    }

    /** Idempotent : un écouteur qui relie deux fois ne crée pas deux traces. */
    public void attach(Player player, PlayerData data) {
        if (data == null || !isAutoEnabled()) {
            return;
        }
        // This early return is what makes attach idempotent.
        if (data.getTraceRecorder() != null) {
            return;
        }
        // These labels stay if PacketEvents fails or returns no client version, so a failed lookup
        // never prevents recording.
        String mcVersion = "unknown";
        String clientVersion = "unknown";
        try {
            mcVersion = PacketEvents.getAPI().getServerManager().getVersion().getReleaseName();
            ClientVersion cv = PacketEvents.getAPI().getPlayerManager().getClientVersion(player);
            if (cv != null) {
                clientVersion = cv.getReleaseName();
            }
        } catch (Exception e) {
            plugin.debug("Auto-record: version PacketEvents indisponible pour {} ({})",
                    player.getName(), e.getMessage());
        }

        int maxBuffered = plugin.getConfig().getInt("record.max-buffered-frames", 4000);
        boolean onlyWhenMoving = plugin.getConfig().getBoolean("record.only-when-moving", true);
        RollingTraceRecorder recorder = new RollingTraceRecorder(
                new File(plugin.getDataFolder(), "traces" + java.io.File.separator + "auto"),
                player.getUniqueId(), player.getName(),
                mcVersion, clientVersion, maxBuffered, onlyWhenMoving);
        // Added to active before being set on PlayerData, so the periodic flush and shutdown can
        // reach it.
        active.add(recorder);
        data.setTraceRecorder(recorder);
        plugin.debug("Auto-record attaché pour {} → {}", player.getName(), recorder.getFile().getName());
    }

    /**
     * Détache d'abord le recorder du PlayerData puis planifie la clôture async.
     * Si le scheduler refuse la tâche (plugin arrêté), la fermeture sera faite
     * par {@link #shutdown()}.
     */
    public void detachAndCloseAsync(PlayerData data) {
        if (data == null) {
            return;
        }
        // The pattern also rejects null and recorders of any other type, and in both cases the
        // PlayerData is left as it is.
        if (!(data.getTraceRecorder() instanceof RollingTraceRecorder recorder)) {
            return;
        }
        // Cleared before scheduling, so this PlayerData no longer hands out a recorder that is
        // being closed. If scheduling is refused, the recorder stays in active and shutdown closes
        // it.
        data.setTraceRecorder(null);
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> closeQuietly(recorder));
        } catch (IllegalPluginAccessException e) {
            // Plugin désactivé : le shutdown ferme la trace au passage.
            plugin.debug("Auto-record: close async refusé, différé au shutdown ({})", e.getMessage());
        }
    }

    /** Flush de toutes les traces actives ; renvoie le nombre de flushs réussis. */
    public int flushAll() {
        int flushed = 0;
        // A failed flush is logged and left out of the count without stopping the others. The
        // dropped-frame check runs either way.
        for (RollingTraceRecorder recorder : active) {
            try {
                recorder.flush();
                flushed++;
            } catch (IOException e) {
                plugin.getLogger().warning("Auto-record: échec flush "
                        + recorder.getFile().getName() + ": " + e.getMessage());
            }
            warnIfFramesDropped(recorder);
        }
        return flushed;
    }

    /**
     * Arrête le flush périodique puis ferme toutes les traces actives. Vide
     * {@code active} même en cas d'erreur d'écriture.
     */
    public void shutdown() {
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        int closed = 0;
        // closeQuietly removes each recorder from active during this loop, which the concurrent
        // set tolerates.
        for (RollingTraceRecorder recorder : active) {
            closeQuietly(recorder);
            closed++;
        }
        active.clear();
        if (closed > 0) {
            plugin.getLogger().info("Auto-record: " + closed + " trace(s) flushée(s) et fermée(s) au shutdown.");
        }
    }

    private void closeQuietly(RollingTraceRecorder recorder) {
        try {
            recorder.close();
        } catch (IOException e) {
            plugin.getLogger().warning("Auto-record: échec écriture finale "
                    + recorder.getFile().getName() + ": " + e.getMessage());
        } finally {
            // In finally so the recorder leaves active and the warning map even when close throws.
            // Otherwise flushAll would keep flushing a closed trace.
            warnIfFramesDropped(recorder);
            active.remove(recorder);
            lastLoggedDropped.remove(recorder);
        }
    }

    /**
     * Avertit quand le recorder a perdu des frames : la trace est alors
     * incomplète. Ne répète pas l'avertissement tant que le compteur ne bouge pas.
     */
    private void warnIfFramesDropped(RollingTraceRecorder recorder) {
        long dropped = recorder.getDroppedFrames();
        if (dropped <= 0) {
            return;
        }
        // put returns the previous total, and the warning repeats only when the total changes. For
        // example, 12 then 12 gives one warning, while 12 then 15 gives two.
        Long last = lastLoggedDropped.put(recorder, dropped);
        // last is unboxed here, so this compares values, not Long references.
        if (last != null && last == dropped) {
            return; // rien perdu depuis le dernier avertissement
        }
        plugin.getLogger().warning("Auto-record: " + dropped + " frame(s) droppée(s) au total pour "
                + recorder.getPlayerName() + " (" + recorder.getUuid() + ") — trace "
                + recorder.getFile().getName() + " incomplète, à exclure du corpus.");
    }
}
