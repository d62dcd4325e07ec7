// Stand-in de l'API Paper/Bukkit (org.bukkit.entity.Shulker), pas la vraie.
package org.bukkit.entity;

import org.bukkit.Location;

public final class Shulker extends LivingEntity {
    public Shulker(Location location) {
        super(EntityType.SHULKER, location);
    }
}
