// Stand-in de l'API Paper/Bukkit (org.bukkit.command.CommandExecutor), pas la vraie.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
