package fr.bravelin.engine.mods;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Analyse PURE, sans état, du payload {@code minecraft:register} (mods.portail — modèle canaux-annoncés) : une liste de
 * canaux séparés par NUL, en UTF-8, par laquelle un client annonce les canaux plugin qu'il parle.
 *
 * <p>Défensive par construction : le payload est PILOTÉ PAR LE CLIENT, donc les segments vides (NUL de tête/fin, NUL
 * consécutifs) sont écartés, chaque nom est tronqué à {@link #LONGUEUR_NOM_MAX} octets, et le nombre de canaux retenus
 * est BORNÉ par {@link #CANAUX_MAX} (les canaux en excès sont ignorés).
 */
public final class RegisterPayload {

  /** Canal {@code register} moderne. */
  public static final String CANAL_REGISTER = "minecraft:register";

  /** Canal {@code register} hérité. */
  public static final String CANAL_REGISTER_LEGACY = "REGISTER";

  /** Plafond de canaux retenus par payload. */
  public static final int CANAUX_MAX = 512;

  /** Longueur max d'un nom de canal (en octets) ; au-delà le nom est tronqué, pas rejeté. */
  public static final int LONGUEUR_NOM_MAX = 128;

  private RegisterPayload() {}

  /** {@code true} si {@code canal} est un des canaux {@code register} connus. */
  public static boolean estCanalRegister(String canal) {
    if (canal == null) {
      return false;
    }
    // canal moderne comparé sans casse ; canal hérité comparé exactement
    return CANAL_REGISTER.equalsIgnoreCase(canal) || CANAL_REGISTER_LEGACY.equals(canal);
  }

  /**
   * Analyse un payload de register en noms de canaux annoncés (dans l'ordre, dédoublonnés). Les segments vides sont
   * ignorés ; chaque nom est tronqué à {@link #LONGUEUR_NOM_MAX} octets puis rogné, et la liste est BORNÉE à
   * {@link #CANAUX_MAX}.
   *
   * @param data payload brut du {@code minecraft:register} (canaux séparés par NUL, UTF-8)
   * @return les canaux annoncés, dans l'ordre, dédoublonnés ({@code List} vide si rien d'utilisable)
   */
  public static List<String> parse(byte[] data) {
    if (data == null || data.length == 0) {
      return List.of();
    }
    Set<String> canaux = new LinkedHashSet<>();
    int debut = 0;
    // <= length : un sentinel pour flusher le canal final ; s'arrête dès CANAUX_MAX atteint.
    for (int i = 0; i <= data.length && canaux.size() < CANAUX_MAX; i++) {
      boolean finDeSegment = (i == data.length) || (data[i] == 0);
      if (finDeSegment) {
        if (i > debut) {
          // tronque un nom démesuré avant décodage pour borner le travail et la taille de l'entrée.
          int longueur = Math.min(i - debut, LONGUEUR_NOM_MAX);
          // Trimming after decoding drops whitespace-only segments. For example, "a\0\0 \0b"
          // yields [a, b].
          String nom = new String(data, debut, longueur, StandardCharsets.UTF_8).trim();
          if (!nom.isEmpty()) {
            // Deduplication is exact and case-sensitive, applied after truncation and trim.
            // CANAUX_MAX counts distinct names, and bytes after the 512th distinct name are never
            // scanned.
            canaux.add(nom);
          }
        }
        debut = i + 1;
      }
    }
    return new ArrayList<>(canaux);
  }
}
