package fr.bravelin.engine.combat;

import fr.bravelin.engine.world.Aabb;

/**
 * Hitbox horodatée : la boîte d'une entité à l'instant {@code timeMillis}.
 */
public record TimedHitbox(long timeMillis, Aabb box) {}
