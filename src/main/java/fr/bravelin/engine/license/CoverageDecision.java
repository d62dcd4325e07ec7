package fr.bravelin.engine.license;

import java.util.List;
import java.util.UUID;

/**
 * Decision produced by {@link PlayerActivityWindow#evaluate}.
 *
 * @param covered  whether the player may be judged (self grandfathered, free slot, or licensed)
 * @param toPurge  uuids whose row must be deleted (outside the 30-day window)
 * @param toUpsert the row to persist for this player (uuid, now, free-tier covered flag)
 */
public record CoverageDecision(boolean covered, List<UUID> toPurge, ActivityRow toUpsert) {

  public CoverageDecision {
    // Immutable copy, so later changes to the caller's list do not reach the decision. A null list
    // or a null uuid throws.
    toPurge = List.copyOf(toPurge);
  }
}
