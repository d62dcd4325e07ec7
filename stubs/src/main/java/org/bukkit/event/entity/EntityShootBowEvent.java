// Stand-in de l'API Paper/Bukkit (org.bukkit.event.entity.EntityShootBowEvent), pas la vraie.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/**
 * Holds no projectile, force or hand, unlike Bukkit's event.
 */
public final class EntityShootBowEvent extends EntityEvent {
    private final ItemStack bow;

    public EntityShootBowEvent(LivingEntity entity, ItemStack bow) {
        super(entity);
        this.bow = bow;
    }

    public ItemStack getBow() {
        return bow;
    }
}
