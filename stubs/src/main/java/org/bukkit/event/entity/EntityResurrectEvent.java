// Stand-in de l'API Paper/Bukkit (org.bukkit.event.entity.EntityResurrectEvent), pas la vraie.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EquipmentSlot;

public final class EntityResurrectEvent extends EntityEvent {
    private final EquipmentSlot hand;

    /** {@code hand} : la main du totem, null sans totem. */
    public EntityResurrectEvent(LivingEntity entity, EquipmentSlot hand) {
        super(entity);
        this.hand = hand;
    }

    public EquipmentSlot getHand() {
        return hand;
    }
}
