package fr.bravelin.packets;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import fr.bravelin.Observer;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.transaction.PendingTransactions;
import fr.bravelin.engine.transaction.Transaction;
import fr.bravelin.managers.LicenseManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Horloge à transactions : envoie à chaque tick un Ping à chaque joueur couvert et suit les
 * transactions en vol jusqu'à leur Pong.
 *
 * <p>Les identifiants sont des entiers négatifs, décroissants à partir de {@code -1}.
 *
 * <h3>Un consommateur, une étiquette</h3>
 *
 * Les consommateurs <b>se déclarent</b> par {@link #registerConsumer}. L'horloge ne tourne que si au
 * moins l'un d'eux la réclame — sans consommateur actif, aucun paquet n'est envoyé. Un consommateur
 * qui n'est pas déclaré ne doit donc pas lire de transactions : il tournerait à vide dès que
 * l'horloge est à l'arrêt.
 */
public final class TransactionManager {

    /**
     * Valeur renvoyée par {@link #sendTransaction} quand aucune transaction n'est envoyée
     * (joueur non couvert).
     */
    public static final int NOT_SENT = 0;

    private final Observer plugin;
    // Id décroissant : le premier id émis est -1, puis -2, etc.
    private final AtomicInteger idGenerator = new AtomicInteger(-1);
    // Par joueur, les transactions en vol et leurs instants d'envoi.
    private final Map<UUID, PendingTransactions> pending = new ConcurrentHashMap<>();

    /**
     * Les consommateurs de l'horloge : nom → « ai-je besoin de l'horloge ? ».
     *
     * <p>{@link LinkedHashMap} pour le diagnostic : on y lit les consommateurs dans l'ordre où ils se sont
     * déclarés. Accédé sous {@code synchronized(consumers)}.
     */
    private final Map<String, BooleanSupplier> consumers = new LinkedHashMap<>();

    /** Dernier état d'horloge journalisé — pour ne signaler qu'un <b>changement</b>, pas chaque tic. */
    private Boolean lastLoggedActive;
    private BukkitTask task;

    public TransactionManager(Observer plugin) {
        this.plugin = plugin;
    }

    /**
     * Un consommateur déclare son besoin. {@code active} est relu à chaque tic : le besoin peut
     * changer en cours de route.
     */
    public void registerConsumer(String name, BooleanSupplier active) {
        // Registering an existing name replaces its supplier. LinkedHashMap keeps the name at its
        // original position.
        synchronized (consumers) { consumers.put(name, active); }
    }

    /**
     * L'horloge fonctionne-t-elle en ce moment ? Elle vit tant qu'au moins un consommateur le réclame.
     */
    public boolean isClockActive() {
        synchronized (consumers) {
            // Suppliers are evaluated while holding the consumers lock, so they must not call back
            // into registerConsumer from another thread and wait on it.
            for (BooleanSupplier active : consumers.values()) if (active.getAsBoolean()) return true;
            return false;
        }
    }

    /** Les consommateurs déclarés — pour le diagnostic. */
    public java.util.List<String> declaredConsumers() {
        // The copy lets callers iterate without holding the lock.
        synchronized (consumers) { return java.util.List.copyOf(consumers.keySet()); }
    }

    public void start() {
        // A second start is a no-op while the timer exists.
        if (task != null) return;
        // Runs every server tick, with the first run one tick after start.
        task = plugin.getServer().getScheduler().runTaskTimer(
                plugin, this::tick, 1L, 1L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // In-flight transactions are dropped on stop; later Pongs for them resolve to an empty
        // list.
        pending.clear();
    }

    private void tick() {
        // The need is re-evaluated each tick, so a consumer switching on takes effect at the next
        // tick.
        boolean active = isClockActive();
        logClockStateChange(active);
        if (!active) return;

        LicenseManager license = plugin.getLicenseManager();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Joueur non couvert : aucun Ping.
            if (license != null && !license.isCovered(player.getUniqueId())) continue;
            User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
            if (user == null || user.getUUID() == null) continue;
            sendTransaction(user);
        }
    }

    /**
     * Envoie un Ping et l'enregistre en vol. L'enregistrement et l'envoi sont faits sous le même
     * verrou par joueur, l'enregistrement d'abord.
     */
    public int sendTransaction(User user) {
        UUID uuid = user.getUUID();
        LicenseManager license = plugin.getLicenseManager();
        if (license != null && !license.isCovered(uuid)) return NOT_SENT;
        PendingTransactions deque = pending.computeIfAbsent(uuid, u -> new PendingTransactions());
        long now = System.currentTimeMillis();
        int id;
        // The id is recorded before sending, under the same per-player lock acknowledge takes. A
        // Pong therefore cannot be matched before its id is in the deque.
        synchronized (deque) {
            id = idGenerator.getAndDecrement();
            deque.add(id, now);
            user.sendPacketSilently(new WrapperPlayServerPing(id));
        }
        return id;
    }

    public List<Transaction> acknowledge(UUID uuid, int pongId) {
        // Chaque Pong reçu est compté pour le joueur.
        PlayerData blinkData = plugin.getPlayerDataManager() == null ? null
                : plugin.getPlayerDataManager().getPlayerData(uuid);
        if (blinkData != null) blinkData.incrementBlinkPongs();
        PendingTransactions deque = pending.get(uuid);
        if (deque == null) return List.of();
        synchronized (deque) {
            return deque.acknowledge(pongId);
        }
    }

    /**
     * La transaction {@code txId} a-t-elle été émise sans être encore résolue ?
     */
    public boolean enVol(UUID uuid, int txId) {
        PendingTransactions deque = pending.get(uuid);
        return deque != null && deque.enVol(txId);
    }

    public void remove(UUID uuid) {
        // Pending transactions are discarded; a later Pong for this player resolves to nothing.
        pending.remove(uuid);
    }

    /**
     * Signale un basculement ALLUMÉ↔ÉTEINT, seulement quand il y en a un, avec le nom de chaque
     * consommateur déclaré.
     */
    private void logClockStateChange(boolean active) {
        // The first call always logs, because lastLoggedActive starts null.
        if (lastLoggedActive != null && lastLoggedActive == active) return;
        lastLoggedActive = active;
        plugin.debug("Horloge à transactions %s — consommateurs déclarés : %s. "
                + "Tout code lisant des transactions DOIT s'enregistrer via registerConsumer(), sinon il sera aveugle en silence.",
                active ? "ACTIVE" : "à l'arrêt (aucun consommateur actif)", declaredConsumers());
    }

}
