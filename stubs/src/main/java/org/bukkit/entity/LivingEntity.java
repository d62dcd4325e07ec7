// Stand-in de l'API Paper/Bukkit (org.bukkit.entity.LivingEntity), pas la vraie : une entité vivante.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    protected LivingEntity(EntityType type, UUID uuid, Location location) {
        super(type, uuid, location);
    }
}
