// Stand-in de l'API Paper/Bukkit (org.bukkit.entity.Minecart), pas la vraie.
package org.bukkit.entity;

import org.bukkit.Location;

public final class Minecart extends Vehicle {
    public Minecart(Location location) {
        super(EntityType.MINECART, location);
    }
}
