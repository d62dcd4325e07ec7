// Stand-in de l'API Paper/Bukkit (org.bukkit.entity.Vehicle), pas la vraie : une entité qu'on monte.
package org.bukkit.entity;

import org.bukkit.Location;

public abstract class Vehicle extends Entity {
    protected Vehicle(EntityType type, Location location) {
        super(type, location);
    }
}
