package fr.bravelin.engine.jesus;

/**
 * Analyse PURE du contenu des cellules observées sous le joueur. Reconnaît {@code surLiquideSansSupport} (un liquide a
 * été vu et aucun support solide) pour le détecteur Jesus.
 */
public final class LiquidSupportScan {

  public enum Cellule {
    VIDE,
    LIQUIDE,
    /** Support physique qui bloque la chute. */
    SUPPORT,
  }

  /**
   * Both flags only ever go from false to true, and nothing here clears them. A support seen
   * before or after any liquid makes surLiquideSansSupport false, whatever the call order.
   */
  private boolean liquide;
  private boolean support;

  /** Enregistre une cellule. */
  public void observer(Cellule cellule) {
    // A null cell throws NullPointerException from the switch.
    switch (cellule) {
      case LIQUIDE -> liquide = true;
      case SUPPORT -> support = true;
      case VIDE -> {}
    }
  }

  /** Vrai si un liquide a été vu et qu'aucun support n'a été rencontré. */
  public boolean surLiquideSansSupport() {
    return liquide && !support;
  }

  /** Vrai si un support solide a été rencontré. */
  public boolean aVuUnSupport() {
    return support;
  }
}
