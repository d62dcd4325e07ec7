// Stand-in de l'API Paper/Bukkit (org.bukkit.inventory.InventoryHolder), pas la vraie : marque ce qui
// porte un inventaire.
package org.bukkit.inventory;

public interface InventoryHolder {
}
