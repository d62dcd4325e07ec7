package fr.bravelin.engine.license;

/**
 * Notice that marks the free version in-game: it names the covered volume against the limit and invites to upgrade
 * (Premium). The template is provided by the caller and rendered here.
 */
public final class FreeVersionNotice {

  /** Template de repli. */
  public static final String DEFAULT_TEMPLATE =
      "<yellow>\u26a0 Vous utilisez actuellement la <bold>version gratuite</bold> d'Observer \u2014 "
          + "<white>%covered%/%limit%</white> joueurs couverts (30 derniers jours). "
          + "Passez <gold><bold>Premium</bold></gold> pour une couverture illimitée.";

  private FreeVersionNotice() {}

  /** Should be sent only to an online admin while the server runs the free version. */
  public static boolean shouldNotify(LicenseState state, boolean admin, boolean online) {
    // All three must hold, so a licensed server never notifies, whatever the admin flag.
    return state == LicenseState.FREE && admin && online;
  }

  /** Renders the template with the covered volume and the limit. */
  public static String format(String template, int covered, int limit) {
    // Replaces every occurrence. A placeholder absent from the template is simply not rendered.
    // For example, format("%covered%/%limit%", 12, 50) gives "12/50".
    return template.replace("%covered%", String.valueOf(covered)).replace("%limit%", String.valueOf(limit));
  }
}
