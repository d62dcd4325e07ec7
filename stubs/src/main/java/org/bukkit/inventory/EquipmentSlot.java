// Stand-in de l'API Paper/Bukkit (org.bukkit.inventory.EquipmentSlot), pas la vraie.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
