// Stand-in de l'API Paper/Bukkit (org.bukkit.event.entity.EntityDamageEvent), pas la vraie : des
// dégâts sans armure ni réduction, donc les dégâts finaux sont ceux donnés.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
    /** Causes de dégâts que le plug-in distingue. */
    public enum DamageCause { FALL, ENTITY_ATTACK, ENTITY_EXPLOSION, BLOCK_EXPLOSION, PROJECTILE }

    private final DamageCause cause;
    private final double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getFinalDamage() {
        return damage;
    }
}
