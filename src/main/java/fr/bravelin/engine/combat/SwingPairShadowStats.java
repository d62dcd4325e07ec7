package fr.bravelin.engine.combat;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Ombre de l'appariement attaque/swing : compte attaques, swings, flags et annonces de
 * plateforme sur une fenêtre de {@value #WINDOW_MILLIS} ms. Elle ne sanctionne rien ; sa
 * seule sortie est le bilan {@link Summary}.
 */
public final class SwingPairShadowStats {

    public static final long WINDOW_MILLIS = 600_000L;

    /** Début de la fenêtre courante ; négatif tant que rien n'a été compté. */
    private long windowStartMillis = -1L;

    private int attaquesVues;
    private int swingsVus;
    private int plateformeInconnue;
    private int plateformeInopposable;
    private int flags;

    /** Compte une attaque déjà jugée. */
    public void onAttaque(boolean flagged, long nowMillis) {
        // Any event, of any kind, opens the window if it is not yet open.
        armer(nowMillis);
        attaquesVues++;
        // Attack flags and swing flags are added into one total; the summary cannot tell them
        // apart.
        if (flagged) flags++;
    }

    /** Compte un swing du bras principal déjà jugé. */
    public void onSwing(boolean flagged, long nowMillis) {
        armer(nowMillis);
        swingsVus++;
        if (flagged) flags++;
    }

    /**
     * Compte une annonce de plateforme : inconnue si elle n'a jamais été figée, inopposable
     * sinon.
     */
    public void onPlateforme(boolean jamaisFigee, long nowMillis) {
        armer(nowMillis);
        // Platform announcements never touch flags.
        if (jamaisFigee) plateformeInconnue++;
        else plateformeInopposable++;
    }

    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    public boolean windowElapsed(long nowMillis) {
        // Inclusive: exactly 600 000 ms after the start the window is elapsed.
        return windowStartMillis >= 0L && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    /** Bilan clos d'une fenêtre. */
    public record Summary(int attaquesVues, int swingsVus, int plateformeInconnue,
                          int plateformeInopposable, int flags, long fenetreMillis) {

        public double swingsParAttaque() {
            // Example: 10 attacks and 12 swings give 1.2; -1 means no attack in the window.
            return attaquesVues == 0 ? -1.0 : (double) swingsVus / attaquesVues;
        }

        public String text() {
            // Locale.ROOT keeps '.' as the decimal separator.
            return String.format(Locale.ROOT,
                    "attaquesVues=%d swingsVus=%d swingsParAttaque=%.3f flags=%d plateformeInconnue=%d plateformeInopposable=%d fenetreMillis=%d",
                    attaquesVues, swingsVus, swingsParAttaque(), flags,
                    plateformeInconnue, plateformeInopposable, fenetreMillis);
        }

        /** Export en valeurs, dans un ordre stable. */
        public Map<String, Object> valeurs() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("attaquesVues", attaquesVues);
            m.put("swingsVus", swingsVus);
            m.put("swingsParAttaque", swingsParAttaque());
            m.put("flags", flags);
            m.put("plateformeInconnue", plateformeInconnue);
            m.put("plateformeInopposable", plateformeInopposable);
            m.put("fenetreMillis", fenetreMillis);
            return m;
        }
    }

    /** Produit le bilan puis remet les compteurs à zéro ; la fenêtre suivante commence à {@code nowMillis}. */
    public Summary summaryAndReset(long nowMillis) {
        // Read before the reset below overwrites it.
        long debut = windowStartMillis;
        Summary resume = new Summary(attaquesVues, swingsVus, plateformeInconnue,
                plateformeInopposable, flags,
                debut < 0L ? 0L : Math.max(0L, nowMillis - debut));
        // The next window opens now, even if nothing arrives in it.
        windowStartMillis = nowMillis;
        attaquesVues = 0;
        swingsVus = 0;
        plateformeInconnue = 0;
        plateformeInopposable = 0;
        flags = 0;
        return resume;
    }

    private void armer(long nowMillis) {
        if (windowStartMillis < 0L) windowStartMillis = nowMillis;
    }
}
