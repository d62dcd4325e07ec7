package fr.bravelin.engine.mods;

import java.util.Locale;
import java.util.Set;

/**
 * Le SOCLE d'immunité du portail d'admission client (mods.portail — modèle canaux-annoncés), APPLIQUÉ EN CODE : aucune
 * configuration ne peut le retirer. Un REFUS n'est jamais autorisé sur un canal d'un espace INTOUCHABLE (jeu, loaders) ;
 * une règle {@link ModMode#REFUSER} sur un tel canal est dégradée en {@link ModMode#SIGNALER} par {@link ModGateArbiter}.
 */
public final class ModSocle {

  /**
   * Namespaces INTOUCHABLES : jeu vanilla et loaders. Un namespace INCONNU n'est PAS intouchable (refus autorisé).
   */
  private static final Set<String> ESPACES_INTOUCHABLES =
      Set.of("minecraft", "fabric", "forge", "fml", "neoforge", "architectury", "c");

  private ModSocle() {}

  /**
   * {@code true} si un REFUS est autorisé sur ce canal — i.e. son espace n'est PAS intouchable et ne commence pas par
   * {@code fabric-}. Canal absent ou vide ⇒ {@code false} ; canal sans espace ⇒ vanilla ⇒ intouchable.
   */
  public static boolean refusAutorise(String canal) {
    if (canal == null || canal.isBlank()) {
      return false;
    }
    // Trims and lowercases before the lookup, so case or padding cannot move a listed namespace
    // out of the set.
    String normalise = canal.trim().toLowerCase(Locale.ROOT);
    int deuxPoints = normalise.indexOf(':');
    // Examples: "brand" becomes minecraft and gives false; "Forge:x" gives false; "fabric-api:x"
    // gives false; "monmod:x" gives true; ":x" has an empty namespace and gives true.
    String espace = deuxPoints < 0 ? "minecraft" : normalise.substring(0, deuxPoints); // canal nu ⇒ vanilla
    return !ESPACES_INTOUCHABLES.contains(espace) && !espace.startsWith("fabric-");
  }
}
