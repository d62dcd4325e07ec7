package fr.bravelin.engine.mods;

/**
 * Une règle d'admission client (mods.portail — modèle canaux-annoncés), pure : aucune dépendance Bukkit, testable en
 * unitaire. Un {@code REFUSER} sur un canal intouchable est dégradé en {@code SIGNALER} par le juge ({@link ModSocle}).
 *
 * @param canal    le canal annoncé (namespace:chemin), normalisé côté évaluation
 * @param nomMod   libellé humain (repli sur {@code canal} si absent)
 * @param mode     le mode d'admission ({@code IGNORER} si absent)
 */
public record ModRule(String canal, String nomMod, ModMode mode) {

  public ModRule {
    // With a null canal and a blank name, the blank name is kept, and nomLisible then returns
    // null.
    if (mode == null) mode = ModMode.IGNORER;
    if ((nomMod == null || nomMod.isBlank()) && canal != null) nomMod = canal;
  }

  /** Le nom humain à afficher (ou repli sur le canal brut). */
  public String nomLisible() {
    return nomMod == null || nomMod.isBlank() ? canal : nomMod;
  }
}
