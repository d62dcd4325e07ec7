package fr.bravelin.engine.mods;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Analyse de la config {@code regles} d'admission client (mods.portail — modèle canaux-annoncés), PURE (aucune
 * dépendance Bukkit).
 */
public final class ModRules {

  /** Cap de règles. */
  public static final int REGLES_MAX = 500;

  private ModRules() {}

  /**
   * Lit la liste brute de config ({@code List<Map>}) en règles. Chaque entrée doit porter {@code canal} (non vide) et
   * {@code mode} (ignorer, signaler ou refuser, REQUIS). {@code nom} optionnel (repli sur le canal). Les entrées
   * malformées sont REJETÉES et signalées via {@code onReject} sans annuler les autres.
   *
   * @param value    la valeur brute {@code regles} (autre chose qu'une liste ⇒ rejet signalé et aucune règle)
   * @param onReject callback par entrée rejetée (message en FR)
   * @return les règles valides, dans l'ordre de déclaration
   */
  public static List<ModRule> parseRegles(Object value, Consumer<String> onReject) {
    List<ModRule> regles = new ArrayList<>();
    if (value instanceof List<?> brut) {
      int rang = 0;
      for (Object item : brut) {
        // rang is the 1-based position in the raw list, rejected entries included.
        rang++;
        // The cap counts accepted rules, not raw entries, so rejected entries do not use up slots.
        if (regles.size() >= REGLES_MAX) {
          onReject.accept("mods.portail.regles tronquée à " + REGLES_MAX + " entrées : " + (brut.size() - rang + 1) + " ignorée(s).");
          break;
        }
        if (item instanceof Map<?, ?> map) {
          // A non-string value, such as a number, counts as missing.
          String canal = texte(map.get("canal"));
          if (canal == null) {
            onReject.accept("Règle n°" + rang + " ignorée : « canal » manquant.");
            continue;
          }
          // Unlike ModRule, a missing mode is rejected here instead of defaulting to IGNORER.
          ModMode mode = modeDe(map.get("mode"));
          if (mode == null) {
            onReject.accept("Règle « " + canal + " » ignorée : « mode » doit valoir ignorer, signaler ou refuser.");
            continue;
          }
          // canal is kept trimmed but not lowercased; the arbiter normalizes it when matching.
          regles.add(new ModRule(canal, texte(map.get("nom")), mode));
        } else {
          onReject.accept("Règle n°" + rang + " ignorée : objet attendu.");
        }
      }
    } else {
      onReject.accept("mods.portail.regles ignorée : liste attendue.");
    }
    return regles;
  }

  /**
   * Sérialise les règles en liste brute ({@code List<Map>}) pour la config.
   */
  public static List<Map<String, Object>> toConfigList(List<ModRule> regles) {
    List<Map<String, Object>> out = new ArrayList<>();
    for (ModRule regle : regles) {
      Map<String, Object> entree = new LinkedHashMap<>();
      entree.put("canal", regle.canal());
      // Writes the display name, so a rule without nom is written with its canal as nom; parsing
      // that back gives an equal rule.
      entree.put("nom", regle.nomLisible());
      // The lowercase name is exactly what modeDe accepts.
      entree.put("mode", regle.mode().name().toLowerCase(Locale.ROOT));
      out.add(entree);
    }
    return out;
  }

  private static String texte(Object o) {
    if (o instanceof String s) {
      String t = s.trim();
      return t.isEmpty() ? null : t;
    }
    return null;
  }

  private static ModMode modeDe(Object o) {
    String t = texte(o);
    if (t == null) return null;
    // Case-insensitive, so "REFUSER" and "Refuser" both parse.
    return switch (t.toLowerCase(Locale.ROOT)) {
      case "ignorer" -> ModMode.IGNORER;
      case "signaler" -> ModMode.SIGNALER;
      case "refuser" -> ModMode.REFUSER;
      default -> null;
    };
  }
}
