// Stand-in de l'API Paper/Bukkit (org.bukkit.entity.Firework), pas la vraie : une fusée, libre ou
// accrochée à l'entité qu'elle propulse.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

public final class Firework extends Entity {
    private FireworkMeta meta = new FireworkMeta();
    private LivingEntity attachedTo;

    public Firework(Location location) {
        super(EntityType.FIREWORK_ROCKET, location);
    }

    public FireworkMeta getFireworkMeta() {
        return meta.clone();
    }

    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = meta.clone();
    }

    public LivingEntity getAttachedTo() {
        return attachedTo;
    }

    public void setAttachedTo(LivingEntity entity) {
        this.attachedTo = entity;
    }
}
