package fr.bravelin.engine.license;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Applique {@link PlayerActivityWindow#evaluate} séquentiellement sur un lot de joueurs en propageant l'état mis à jour
 * (covered grandfathered, slots) entre joueurs — même sémantique que N appels directs à
 * {@link PlayerActivityWindow#evaluate}, en un seul passage.
 */
public final class BulkCoverageEvaluator {

  private BulkCoverageEvaluator() {}

  /**
   * Garantie : pour CHAQUE joueur, {@link CoverageDecision#toUpsert()} est calculé à partir d'une fenêtre à laquelle
   * la purge et l'upsert du joueur PRÉCÉDENT ont déjà été appliqués, exactement comme N appels séquentiels à
   * {@link PlayerActivityWindow#evaluate}.
   */
  public static List<CoverageDecision> evaluateAll(List<UUID> onlinePlayerIds, long nowMillis, List<ActivityRow> initialRows, boolean licensed) {
    // Keyed by uuid: if initialRows holds two rows for one player, the later row replaces the
    // earlier one.
    Map<UUID, ActivityRow> window = new LinkedHashMap<>();
    for (ActivityRow row : initialRows) {
      window.put(row.uuid(), row);
    }

    List<CoverageDecision> decisions = new ArrayList<>(onlinePlayerIds.size());
    // The order of onlinePlayerIds decides who takes the last free slots. With 49 covered others
    // and two new players, the first is covered and the second is not.
    for (UUID uuid : onlinePlayerIds) {
      CoverageDecision decision = PlayerActivityWindow.evaluate(uuid, nowMillis, window.values(), licensed);
      decisions.add(decision);

      // Applique la purge ET l'upsert à la fenêtre commune avant d'évaluer le joueur suivant : reproduit l'état qu'un appel
      // séquentiel à evaluate() aurait observé si chaque appel avait persisté ses écritures avant le suivant.
      for (UUID purged : decision.toPurge()) {
        window.remove(purged);
      }
      // Putting an existing uuid again keeps its original position in the LinkedHashMap iteration
      // order.
      window.put(uuid, decision.toUpsert());
    }
    return decisions;
  }
}
