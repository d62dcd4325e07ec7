// Stand-in de l'API Paper/Bukkit (org.bukkit.command.CommandSender), pas la vraie.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);

    void sendMessage(Component message);

    boolean hasPermission(String permission);

    boolean isOp();

    String getName();
}
