package fr.bravelin.engine.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Mono-instance window + free-tier gate decision. PURE: no JDBC, no Bukkit,
 * no I/O, so "purge > 30 days" and "slots exhausted" are unit-testable without a database.
 *
 * <p>Purge condition: a row is purged when {@code lastSeen < nowMillis − WINDOW_MILLIS} or when {@code lastSeen} lies
 * after {@code nowMillis} (a player seen exactly 30 days ago still counts). Grandfathering: a
 * player already flagged {@code covered} stays covered (no retroactive cap) — the gate
 * only ever denies a new player once the free slots are taken.
 */
public final class PlayerActivityWindow {

  /** 30 days, in millis. */
  public static final long WINDOW_MILLIS = 30L * 24L * 60L * 60L * 1000L;

  /** Free-tier quota: 50 judgable players. */
  public static final int FREE_SLOTS = 50;

  private PlayerActivityWindow() {}

  /**
   * Évalue le gate pour {@code uuid} au moment {@code nowMillis}.
   *
   * @param uuid      joueur à évaluer
   * @param nowMillis horloge injectée (epoch ms)
   * @param rows      lignes d'activité courantes
   * @param licensed  {@code true} ssi une licence valide délie le plafond
   */
  public static CoverageDecision evaluate(UUID uuid, long nowMillis, Collection<ActivityRow> rows, boolean licensed) {
    // WINDOW_MILLIS is 2,592,000,000. With nowMillis = T, a row at T − WINDOW_MILLIS stays, while
    // rows at T − WINDOW_MILLIS − 1 or at T + 1 are purged.
    long cutoff = nowMillis - WINDOW_MILLIS;
    List<UUID> toPurge = new ArrayList<>();
    boolean alreadyCovered = false;
    int coveredOthers = 0;

    for (ActivityRow row : rows) {
      if (!isWithinWindow(row.lastSeen(), nowMillis, cutoff)) {
        toPurge.add(row.uuid());
        continue;
      }
      // The player's own row never counts toward coveredOthers. If several rows share the uuid,
      // the last one iterated sets alreadyCovered.
      if (row.uuid().equals(uuid)) {
        alreadyCovered = row.covered();
      } else if (row.covered()) {
        coveredOthers++;
      }
    }

    // Strictly below FREE_SLOTS: 49 covered others admit a new player, 50 deny it. An own row that
    // is purged or uncovered does not grandfather the player.
    boolean freeVerdict = alreadyCovered || coveredOthers < FREE_SLOTS;
    boolean covered = licensed || freeVerdict;
    // La ligne persistée garde le verdict gratuit seul : la licence reste un signal séparé.
    return new CoverageDecision(
        covered, toPurge, new ActivityRow(uuid, nowMillis, freeVerdict));
  }

  /**
   * Nombre de lignes dans la fenêtre active à {@code nowMillis}, qu'elles soient couvertes ou non.
   */
  public static int activeCount(long nowMillis, Collection<ActivityRow> rows) {
    long cutoff = nowMillis - WINDOW_MILLIS;
    int n = 0;
    // Uncovered rows count too, so this can exceed FREE_SLOTS.
    for (ActivityRow row : rows) {
      if (isWithinWindow(row.lastSeen(), nowMillis, cutoff)) {
        n++;
      }
    }
    return n;
  }

  /**
   * Membre de la fenêtre active à {@code nowMillis} : vu au plus 30 jours avant ET pas daté dans le futur (au-delà de
   * {@code nowMillis}). Les DEUX bornes comptent : une ligne future passerait une cutoff naïve et gonflerait les slots.
   */
  private static boolean isWithinWindow(long lastSeen, long nowMillis, long purgeCutoff) {
    return lastSeen >= purgeCutoff && lastSeen <= nowMillis;
  }
}
