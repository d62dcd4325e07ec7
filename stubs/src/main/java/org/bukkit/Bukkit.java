// Stand-in de l'API Paper/Bukkit (org.bukkit.Bukkit), pas la vraie : relais statique vers le Server courant.
package org.bukkit;

import io.papermc.paper.ban.BanListType;
import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Pose le serveur courant (null quand il s'arrête). */
    public static void setServer(Server nouveau) {
        // Replaces the server on every call, even with null, unlike Bukkit, which throws once a
        // server has already been set.
        server = nouveau;
    }

    public static String getName() {
        return server.getName();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    public static int getMaxPlayers() {
        return server.getMaxPlayers();
    }

    public static String getMotd() {
        return server.getMotd();
    }

    public static int getPort() {
        return server.getPort();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static <B> B getBanList(BanListType<B> type) {
        return server.getBanList(type);
    }
}
