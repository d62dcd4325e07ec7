package fr.bravelin.engine.replay;

/**
 * Un cliché de mouvement dans une trace de replay, horodaté à sa réception ({@code receivedAtMillis}).
 */
public record TraceFrame(
    double x,
    double y,
    double z,
    float yaw,
    float pitch,
    boolean onGround,
    boolean hasPosition,
    boolean hasRotation,
    long receivedAtMillis
) {
}
