// Stand-in de l'API Paper/Bukkit (org.bukkit.event.block.Action), pas la vraie.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR
}
