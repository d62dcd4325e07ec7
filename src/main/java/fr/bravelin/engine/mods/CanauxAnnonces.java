package fr.bravelin.engine.mods;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registre des canaux ANNONCÉS par client (mods.portail — modèle canaux-annoncés). En mémoire, PLAFONNÉ en joueurs et
 * sûr entre threads (maps concurrentes).
 */
public final class CanauxAnnonces {

  /** Plafond de joueurs suivis : sans lui, des joueurs jamais oubliés grossiraient la mémoire sans borne. */
  public static final int CONNEXIONS_MAX = 2000;

  private final Map<UUID, Set<String>> parJoueur = new ConcurrentHashMap<>();

  /** Mémorise (et cumule) les canaux annoncés par {@code joueur}. */
  public void noter(UUID joueur, Collection<String> canaux) {
    if (joueur == null || canaux == null || canaux.isEmpty()) {
      return;
    }
    // The cap only blocks new players; a player already tracked keeps accumulating channels.
    if (!parJoueur.containsKey(joueur) && parJoueur.size() >= CONNEXIONS_MAX) {
      return; // borne atteinte : les nouveaux joueurs ne sont plus suivis
    }
    // The concurrent key set rejects null, so a null channel in canaux throws
    // NullPointerException.
    parJoueur.computeIfAbsent(joueur, k -> ConcurrentHashMap.newKeySet()).addAll(canaux);
  }

  /** Les canaux que {@code joueur} a annoncés (copie immuable, dédoublonnée ; liste vide si inconnu). */
  public List<String> canauxDe(UUID joueur) {
    Set<String> vus = joueur == null ? null : parJoueur.get(joueur);
    // Snapshot copy whose order follows the concurrent set, not announcement order. Callers cannot
    // modify the registry through it.
    return vus == null ? List.of() : List.copyOf(new LinkedHashSet<>(vus));
  }

  /** Oublie un joueur (idempotent). */
  public void oublier(UUID joueur) {
    if (joueur != null) {
      parJoueur.remove(joueur);
    }
  }

  /** Vide tout le registre. */
  public void toutOublier() {
    parJoueur.clear();
  }

  /** Nombre de joueurs suivis. */
  public int taille() {
    return parJoueur.size();
  }
}
