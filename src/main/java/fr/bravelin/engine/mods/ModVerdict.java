package fr.bravelin.engine.mods;

import java.util.List;

/**
 * Verdict d'admission client (mods.portail — modèle canaux-annoncés), PUR (aucune dépendance Bukkit). Rendu par le juge
 * {@link ModGateArbiter} à partir des canaux annoncés par le client et des {@link ModRule} configurées.
 *
 * @param decision     sévérité la plus haute parmi les canaux annoncés ({@code IGNORER} ⇒ admis sans remarque)
 * @param modsRefuses  noms des règles {@code REFUSER} déclenchées
 * @param modsSignales noms des règles {@code SIGNALER} déclenchées
 */
public record ModVerdict(ModMode decision, List<String> modsRefuses, List<String> modsSignales) {

  /** Le verdict neutre : aucune règle ne touche les canaux annoncés (FAIL-OPEN) ⇒ admis sans remarque. */
  public static final ModVerdict NEUTRE =
      new ModVerdict(ModMode.IGNORER, List.of(), List.of());

  public ModVerdict {
    // Null lists become empty and other lists are copied, so the verdict never holds a caller's
    // mutable list.
    modsRefuses = modsRefuses == null ? List.of() : List.copyOf(modsRefuses);
    modsSignales = modsSignales == null ? List.of() : List.copyOf(modsSignales);
  }

  /** {@code true} si le client est REFUSÉ (décision {@code REFUSER}). */
  public boolean refuse() {
    return decision == ModMode.REFUSER;
  }

  /** {@code true} si au moins un canal est signalé. */
  public boolean aSignaler() {
    // Independent of decision: a REFUSER verdict can still list signalled channels.
    return !modsSignales.isEmpty();
  }
}
