package fr.bravelin.world;

import fr.bravelin.Observer;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.combat.EntityHistorySnapshot;
import fr.bravelin.engine.replay.combat.CombatEvent;
import fr.bravelin.engine.world.Aabb;
import fr.bravelin.managers.LicenseManager;
import fr.bravelin.record.combat.CombatEventSink;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;

/**
 * Capture, sur le thread du serveur et à chaque tick, les positions (AABB) des entités
 * vivantes proches de chaque joueur couvert, pour alimenter son historique de positions
 * et, le cas échéant, l'enregistrement de combat.
 */
public final class EntityPositionTracker {

    /** Demi-côté (en blocs, sur chaque axe) de la boîte de recherche autour du joueur. */
    private static final double TRACK_RADIUS = 8.0;

    /** Nombre maximal d'échantillons conservés dans l'historique d'un joueur. */
    private static final int MAX_SAMPLES = 20;

    /** Durée (ms) couverte par l'historique d'un joueur. */
    private static final long HISTORY_WINDOW_MILLIS = 1_000L;

    private final Observer plugin;
    private BukkitTask task;

    public EntityPositionTracker(Observer plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Repeated calls keep a single timer.
        if (task != null) return;
        // Runs on the main thread every tick, starting on the next tick.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::capturerEtMesurer, 1L, 1L);
    }

    /** Enrobe {@link #captureAll()} et ajoute son coût au temps du thread principal, même si
     *  une exception survient. */
    private void capturerEtMesurer() {
        long debut = System.nanoTime();
        try {
            captureAll();
        } finally {
            plugin.getPerf().ajouterCoutMainThread(System.nanoTime() - debut);
        }
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void captureAll() {
        // A single timestamp is shared by every player in the tick, so their snapshots line up.
        long now = System.currentTimeMillis();
        LicenseManager license = plugin.getLicenseManager();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Seuls les joueurs couverts par la licence sont suivis.
            if (license != null && !license.isCovered(player.getUniqueId())) {
                continue;
            }
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
            if (data == null) continue;
            // The snapshot is replaced every tick and built from the previous one, so skipping a
            // player leaves their history frozen.
            data.setEntityHistorySnapshot(capture(player, data, now));
        }
    }

    private EntityHistorySnapshot capture(Player player, PlayerData data, long now) {
        EntityHistorySnapshot prev = data.getEntityHistorySnapshot();
        CombatEventSink combatRec = data.getCombatRecorder();
        boolean recording = combatRec != null && combatRec.isRecording();
        // The vehicle time is updated even when nothing is recording; the Veh event is emitted
        // only while recording.
        if (player.isInsideVehicle()) {
            data.setLastInVehicleMillis(now);
            if (recording) combatRec.record(new CombatEvent.Veh(now));
        }

        Map<Integer, Aabb> presents = new HashMap<>();
        // The arguments are half-sizes, so the search box is 16 × 16 × 16 blocks centred on the
        // player.
        List<Entity> nearby = player.getNearbyEntities(TRACK_RADIUS, TRACK_RADIUS, TRACK_RADIUS);
        for (Entity entity : nearby) {
            // Seules les entités vivantes, hors le joueur lui-même, sont suivies.
            if (!(entity instanceof LivingEntity) || entity.getUniqueId().equals(player.getUniqueId())) continue;
            Aabb box = toAabb(entity);
            if (box == null) continue;
            int id = entity.getEntityId();
            if (recording) combatRec.record(new CombatEvent.EntityPos(id, box.minX(), box.minY(),
                    box.minZ(), box.maxX(), box.maxY(), box.maxZ(), now));
            presents.put(id, box);
        }
        // At the nominal 20 ticks per second, MAX_SAMPLES = 20 covers about the same span as the
        // 1000 ms window.
        return EntityHistorySnapshot.advance(prev, presents, now, HISTORY_WINDOW_MILLIS, MAX_SAMPLES);
    }

    /** AABB courante de l'entité, ou {@code null} si elle ne peut pas être lue. */
    private static Aabb toAabb(Entity entity) {
        try {
            BoundingBox bb = entity.getBoundingBox();
            return new Aabb(bb.getMinX(), bb.getMinY(), bb.getMinZ(),
                    bb.getMaxX(), bb.getMaxY(), bb.getMaxZ());
        } catch (RuntimeException e) {
            return null;
        }
    }

}
