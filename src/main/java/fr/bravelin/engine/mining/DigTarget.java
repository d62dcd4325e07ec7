package fr.bravelin.engine.mining;

/**
 * Cible de minage suivie, encodée pour tenir sans allocation : la position du bloc tient en un {@code long} (26 bits X
 * signé, 12 bits Y signé, 26 bits Z signé) et l'instant en {@code long} nanos.
 *
 * @param encodedPos      position du bloc ({@link #encode} / décodage via les utilitaires)
 * @param startNanos      horloge du début du minage (nanos)
 * @param startCombatTick tick de combat au début du minage
 */
public record DigTarget(long encodedPos, long startNanos, long startCombatTick) {

  /** Encode (x, y, z) en une seule valeur; réversible via {@link #decodeX}/{@link #decodeY}/{@link #decodeZ}. */
  public static long encode(int x, int y, int z) {
    // From the high bits: X in bits 38–63, Z in bits 12–37, Y in bits 0–11. Values outside the
    // signed 26- or 12-bit range wrap; Y only round-trips within −2048..2047.
    return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
  }

  public static int decodeX(long encoded) {
    return (int) (encoded >> 38);
  }

  public static int decodeY(long encoded) {
    // A left shift then an arithmetic right shift sign-extends the field: y = −64 is stored as
    // 4032 and decodes back to −64.
    return (int) ((encoded << 52) >> 52);
  }

  public static int decodeZ(long encoded) {
    return (int) ((encoded << 26) >> 38);
  }
}
