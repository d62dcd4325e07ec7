package fr.bravelin.engine.license;

import java.util.UUID;

/**
 * Row of the player activity window.
 *
 * @param uuid     player uuid
 * @param lastSeen last contact (epoch millis)
 * @param covered  free-tier covered flag computed at {@code lastSeen}
 */
public record ActivityRow(UUID uuid, long lastSeen, boolean covered) {}
