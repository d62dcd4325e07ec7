package fr.bravelin.engine.mods;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Juge d'admission client par canaux annoncés (mods.portail — modèle canaux-annoncés). Croise les canaux annoncés
 * par le client aux {@link ModRule} configurées et rend la décision LA PLUS SÉVÈRE (refuser &gt; signaler &gt; ignorer).
 *
 * <p>Le SOCLE d'immunité est APPLIQUÉ ICI : une règle {@link ModMode#REFUSER} sur un canal dont le refus n'est pas
 * autorisé par {@link ModSocle} est dégradée en {@link ModMode#SIGNALER}.
 * FAIL-OPEN : un canal annoncé SANS règle (ou des annonces vides) donne {@link ModVerdict#NEUTRE} = admis.
 */
public final class ModGateArbiter {

  private ModGateArbiter() {}

  /**
   * Juge les canaux annoncés contre les règles configurées (fonction pure, testable).
   *
   * @param canauxAnnonces  canaux annoncés par le client
   * @param regles          règles d'admission configurées
   * @return le {@link ModVerdict} (NEUTRE si aucune règle ne touche les canaux annoncés)
   */
  public static ModVerdict juge(Collection<String> canauxAnnonces, Collection<ModRule> regles) {
    if (canauxAnnonces == null || canauxAnnonces.isEmpty() || regles == null || regles.isEmpty()) {
      return ModVerdict.NEUTRE; // FAIL-OPEN : rien à comparer = admis
    }
    Map<String, ModRule> parCanal = new LinkedHashMap<>();
    for (ModRule regle : regles) {
      if (regle != null && regle.canal() != null) {
        // The first rule wins per normalized channel: a later rule for " Foo:Bar" after "foo:bar"
        // is ignored.
        parCanal.putIfAbsent(normaliser(regle.canal()), regle);
      }
    }
    TreeSet<String> refuses = new TreeSet<>();
    TreeSet<String> signales = new TreeSet<>();
    ModMode decision = ModMode.IGNORER;
    for (String canal : canauxAnnonces) {
      if (canal == null) continue;
      ModRule regle = parCanal.get(normaliser(canal));
      if (regle == null) continue; // pas de règle ⇒ rien à juger
      ModMode mode = regle.mode();
      // SOCLE : un REFUS sur un canal hors refus autorisé est dégradé en SIGNAL (jamais d'expulsion)
      if (mode == ModMode.REFUSER && !ModSocle.refusAutorise(regle.canal())) {
        mode = ModMode.SIGNALER;
      }
      switch (mode) {
        // TreeSet sorts the names and merges rules that share a display name.
        case REFUSER -> refuses.add(regle.nomLisible());
        case SIGNALER -> signales.add(regle.nomLisible());
        default -> {
        }
      }
      // Relies on ModMode ordinal order. A matched IGNORER rule never raises the decision.
      if (mode.compareTo(decision) > 0) {
        decision = mode;
      }
    }
    // If every matched rule is IGNORER, the result is NEUTRE with empty lists.
    if (decision == ModMode.IGNORER) {
      return ModVerdict.NEUTRE;
    }
    return new ModVerdict(decision, List.copyOf(new ArrayList<>(refuses)), List.copyOf(new ArrayList<>(signales)));
  }

  private static String normaliser(String canal) {
    // Locale.ROOT keeps the lowercasing independent of the server locale.
    return canal.trim().toLowerCase(Locale.ROOT);
  }
}
