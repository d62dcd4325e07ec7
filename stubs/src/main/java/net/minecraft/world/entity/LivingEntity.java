// Stand-in de la classe d'entité vivante du serveur Minecraft (net.minecraft.world.entity.LivingEntity),
// pas la vraie : elle ne porte que l'accesseur de la donnée-vie, à l'index 9, que le plug-in trouve
// par réflexion.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;

public abstract class LivingEntity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = new EntityDataAccessor<>(9);
}
