// Stand-in de l'API Paper/Bukkit (org.bukkit.command.ConsoleCommandSender), pas la vraie.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
