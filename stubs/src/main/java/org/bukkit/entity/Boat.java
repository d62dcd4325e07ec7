// Stand-in de l'API Paper/Bukkit (org.bukkit.entity.Boat), pas la vraie.
package org.bukkit.entity;

import org.bukkit.Location;

public final class Boat extends Vehicle {
    public Boat(Location location) {
        super(EntityType.OAK_BOAT, location);
    }
}
