// Stand-in de l'API Paper/Bukkit (org.bukkit.command.Command), pas la vraie.
package org.bukkit.command;

public abstract class Command {
}
