// Stand-in de l'API Paper/Bukkit (org.bukkit.Server), pas la vraie ; l'implémentation est standin.ServeurStandIn.
package org.bukkit;

import io.papermc.paper.ban.BanListType;
import java.io.File;
import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    boolean getOnlineMode();

    int getMaxPlayers();

    String getMotd();

    int getPort();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();

    double[] getTPS();

    File getWorldContainer();

    /** Dossier où déposer un jar qui remplacera, au prochain démarrage, celui du même nom dans plugins/. */
    File getUpdateFolderFile();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    <B> B getBanList(BanListType<B> type);

    void shutdown();
}
