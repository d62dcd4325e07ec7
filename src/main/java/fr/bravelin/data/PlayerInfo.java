/*
 * Display-only view of a player: UUID, name, and an online flag that is fixed at construction,
 * true when built from a live Player and false when built from a stored UUID and name.
 */
package fr.bravelin.data;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Informations minimales sur un joueur (pour affichage GUI)
 */
public class PlayerInfo {
    private final UUID uuid;
    private final String name;
    private final boolean online;

    public PlayerInfo(Player player) {
        this.uuid = player.getUniqueId();
        this.name = player.getName();
        this.online = true;
    }

    public PlayerInfo(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        this.online = false;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Looks the player up by UUID on every call, so the answer can differ from isOnline; Bukkit
     * returns null when that player is not connected.
     */
    public Player getOnlinePlayer() {
        return Bukkit.getPlayer(uuid);
    }
}
