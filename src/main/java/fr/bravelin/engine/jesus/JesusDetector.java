package fr.bravelin.engine.jesus;

import fr.bravelin.engine.ThresholdLatch;

/**
 * Détecteur Jesus (déplacement horizontal à hauteur constante au-dessus d'un liquide sans support solide) par tampon +
 * latch. Logique PURE à seuil injecté ; les signaux de base sont fournis par l'appelant.
 *
 * <p>Un tick suspect incrémente le tampon (borné) ; le drapeau monte quand le tampon atteint le seuil. Tout tick non
 * suspect, exempté, non couvert, périmé ou remis à zéro repose le tampon à 0.
 */
public final class JesusDetector {

  private int buffer;
  private final ThresholdLatch latch = new ThresholdLatch();

  /** Traite un tick et renvoie drapeau + tampon (explorable en test). */
  public JesusVerdict onTick(
      boolean covered,
      boolean overLiquidNoSolidSupport,
      boolean horizontallyMoving,
      boolean stableY,
      boolean exempt,
      boolean stale,
      boolean reset,
      int flagThreshold) {
    // A threshold of 0 or below is treated as 1, so at least one suspicious tick is always needed
    // to flag.
    int threshold = Math.max(1, flagThreshold);
    // These four conditions take precedence over the movement signals: an exempt or stale tick
    // resets the buffer even if it looks suspicious.
    if (exempt || !covered || stale || reset) {
      buffer = 0; // donnée non fiable ou joueur exempté : efface le tampon
      return new JesusVerdict(latch.rising(false), buffer);
    }

    boolean suspicious = overLiquidNoSolidSupport && horizontallyMoving && stableY;
    if (suspicious) {
      // Capped at 10000 so a long suspicious streak cannot overflow the int.
      buffer = Math.min(ThresholdLatch.MESURE_MAX, buffer + 1);
      return new JesusVerdict(latch.rising(buffer >= threshold), buffer);
    }
    buffer = 0; // tick normal (support ordinaire)
    return new JesusVerdict(latch.rising(false), buffer);
  }
}
