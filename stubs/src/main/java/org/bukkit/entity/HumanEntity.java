// Stand-in de l'API Paper/Bukkit (org.bukkit.entity.HumanEntity), pas la vraie : ce qu'un clic
// d'inventaire désigne ; seul le joueur en est une ici.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public abstract class HumanEntity extends LivingEntity {
    protected HumanEntity(UUID uuid, Location location) {
        super(EntityType.PLAYER, uuid, location);
    }
}
