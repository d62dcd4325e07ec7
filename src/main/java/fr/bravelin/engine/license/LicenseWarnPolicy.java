package fr.bravelin.engine.license;

/**
 * Décision pure du warn de perte de licence : bruyant quand un token CACHÉ lu du disque ne résout pas LICENSED
 * (corrompu / signature invalide), mais SILENCIEUX pour le free jamais licencié (aucun token → pas de warn).
 */
public final class LicenseWarnPolicy {

  private LicenseWarnPolicy() {}

  /**
   * @param cachedTokenPresent un token a-t-il été lu du disque
   * @param resolved           l'état résolu
   * @return vrai ssi le warn doit être loggué
   */
  public static boolean shouldWarn(boolean cachedTokenPresent, LicenseState resolved) {
    // Only a cached token that fails to resolve warns. No token stays silent, and a LICENSED
    // result never warns.
    return cachedTokenPresent && resolved == LicenseState.FREE;
  }
}
