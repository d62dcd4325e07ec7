// Stand-in de l'API Paper/Bukkit (org.bukkit.command.TabCompleter), pas la vraie.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
