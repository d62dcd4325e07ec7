// Stand-in de l'API Paper/Bukkit (org.bukkit.event.entity.EntitySpawnEvent), pas la vraie.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public final class EntitySpawnEvent extends EntityEvent {
    public EntitySpawnEvent(Entity entity) {
        super(entity);
    }
}
