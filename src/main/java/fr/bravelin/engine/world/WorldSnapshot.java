/*
 * Query interface over collision geometry; NEVER_CAPTURED marks a snapshot that has no capture
 * time, which ArrayWorldSnapshot's shorter constructors use.
 */
package fr.bravelin.engine.world;

public interface WorldSnapshot {

    long NEVER_CAPTURED = Long.MIN_VALUE;

    long capturedAtMillis();

    boolean covers(Aabb queryBox);

    boolean collides(Aabb box);

    boolean isOnGround(Aabb playerBox, double tolerance);

    double downwardCollisionDistance(Aabb playerBox, double maxDistance);

    boolean isEmpty();
}
