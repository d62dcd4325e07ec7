// Stand-in de l'API Paper/Bukkit (org.bukkit.ChatColor), pas la vraie : codes de couleur « §x » du chat.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), RED('c'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
