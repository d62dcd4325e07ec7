package fr.bravelin.managers;

import fr.bravelin.Observer;
import fr.bravelin.data.PlayerData;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Registre des PlayerData par UUID. La table est concurrente : les écouteurs de paquets et les
 * tâches asynchrones la lisent hors du thread principal.
 */
public class PlayerDataManager {

    private final Map<UUID, PlayerData> donnees = new ConcurrentHashMap<>();

    public PlayerDataManager(Observer plugin) {
        // Rechargement : les joueurs déjà connectés ne repasseront pas par le join.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            createPlayerData(player);
        }
    }

    /** Crée les données d'un joueur qui se connecte, en remplaçant d'éventuelles anciennes. */
    public PlayerData createPlayerData(Player player) {
        PlayerData data = new PlayerData(player);
        donnees.put(player.getUniqueId(), data);
        return data;
    }

    /** Données du joueur, ou null s'il n'en a pas. */
    public PlayerData getData(Player player) {
        return getPlayerData(player.getUniqueId());
    }

    public PlayerData getPlayerData(Player player) {
        return getPlayerData(player.getUniqueId());
    }

    public PlayerData getPlayerData(UUID uuid) {
        return donnees.get(uuid);
    }

    public void removePlayerData(UUID uuid) {
        donnees.remove(uuid);
    }

    /** Vue vivante des données suivies, parcourable depuis n'importe quel thread. */
    public Collection<PlayerData> getTrackedPlayerData() {
        return donnees.values();
    }

    public void cleanup() {
        donnees.clear();
    }
}
