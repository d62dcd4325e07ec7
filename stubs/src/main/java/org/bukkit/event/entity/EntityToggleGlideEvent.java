// Stand-in de l'API Paper/Bukkit (org.bukkit.event.entity.EntityToggleGlideEvent), pas la vraie.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public final class EntityToggleGlideEvent extends EntityEvent {
    public EntityToggleGlideEvent(LivingEntity entity) {
        super(entity);
    }
}
