package fr.bravelin.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Fenêtre anti-spam sur les flags. Le premier flag d'un joueur part tout de
 * suite et ouvre une fenêtre. Dans cette fenêtre, un flag d'un check pas
 * encore vu part aussi (et relance la fenêtre), tandis que les répétitions
 * d'un check déjà vu sont absorbées et mettent le joueur en attente.
 * "drainDue" rend les joueurs en attente dont la fenêtre a expiré, pour un
 * résumé ; une fenêtre sans répétition absorbée n'en produit jamais.
 *
 * Classe pure : aucun import Bukkit, le temps est passé en paramètre.
 */
final class AlertAggregator {

    private final long windowMillis;
    /**
     * None of these maps are synchronised, and the class does no locking, so concurrent calls need
     * outside synchronisation.
     */
    private final Map<UUID, Long> lastEmit = new HashMap<>();
    private final Map<UUID, Boolean> pending = new HashMap<>();
    /** CheckIds distincts vus dans la fenêtre (dedup des rafales mono-cheat). */
    private final Map<UUID, Set<String>> seenChecks = new HashMap<>();

    AlertAggregator(long windowMillis) {
        this.windowMillis = windowMillis;
    }

    /**
     * Décision : true = émettre maintenant, false = absorber.
     */
    boolean onFlag(UUID player, String checkId, long now) {
        if (windowMillis <= 0L) {
            return true; // anti-spam coupé
        }
        Long last = lastEmit.get(player);
        // Expiry is measured from the last emitted flag, so each new check pushes it back. With a
        // 5000 ms window: A emits at 0, A is absorbed at 3000, B emits at 4000, and expiry moves
        // to 9000.
        if (last == null || now - last >= windowMillis) {
            // Première alerte, ou fenêtre expirée : elle part et ouvre une
            // nouvelle fenêtre.
            lastEmit.put(player, now);
            // Opening a fresh window drops any pending summary. Absorbed repeats whose window
            // expired before drainDue ran produce no summary.
            pending.remove(player);
            Set<String> checks = new HashSet<>();
            checks.add(checkId);
            seenChecks.put(player, checks);
            return true;
        }
        // En rafale dans une fenêtre déjà ouverte.
        Set<String> checks = seenChecks.computeIfAbsent(player, k -> new HashSet<>());
        if (checks.add(checkId)) {
            // Autre check que ceux déjà vus : il part et relance la fenêtre.
            lastEmit.put(player, now);
            pending.remove(player);
            return true;
        }
        // Même check qui se répète : absorbé, résumé à l'expiration.
        pending.put(player, Boolean.TRUE);
        return false;
    }

    /**
     * Joueurs ayant des flags absorbés dont la fenêtre a expiré : un résumé
     * est dû pour chacun, et leur fenêtre repart de {@code now}.
     */
    List<UUID> drainDue(long now) {
        if (windowMillis <= 0L || pending.isEmpty()) {
            return List.of();
        }
        List<UUID> due = new ArrayList<>();
        Iterator<UUID> it = pending.keySet().iterator();
        while (it.hasNext()) {
            UUID uuid = it.next();
            Long last = lastEmit.get(uuid);
            // A pending player with no emit time is due at once. Its window restarts at now, and
            // seenChecks is kept, so the same check keeps being absorbed.
            if (last == null || now - last >= windowMillis) {
                due.add(uuid);
                lastEmit.put(uuid, now);
                it.remove();
            }
        }
        return due;
    }

    boolean pendingFor(UUID player) {
        return pending.containsKey(player);
    }

    /** À la déconnexion : un résumé après quit n'aurait personne pour le lire. */
    void forget(UUID player) {
        lastEmit.remove(player);
        pending.remove(player);
        seenChecks.remove(player);
    }
}
