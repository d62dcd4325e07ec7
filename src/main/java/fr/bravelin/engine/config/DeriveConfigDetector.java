package fr.bravelin.engine.config;

import java.util.Map;

/**
 * Détecte une boucle d'application répétée d'un même contenu de configuration. Le détecteur compte les applications
 * CONSÉCUTIVES d'un contenu identique dans une fenêtre temporelle et lève un signal au passage d'un seuil. Il ne fait
 * que signaler l'anomalie, il n'agit pas.
 */
public final class DeriveConfigDetector {

    /** Nombre d'applications consécutives d'un même contenu, dans la fenêtre, à partir duquel on alerte. */
    public static final int SEUIL = 20;
    /** Fenêtre (ms) comptée depuis le début de la série : une série d'applications identiques n'alerte que si elle
     * tient dans cette durée. */
    public static final long FENETRE_MS = 15 * 60_000L;

    /** Verdict d'une application observée. {@code alerte} est vrai UNE SEULE FOIS par série, au passage du seuil. */
    public record DeriveVerdict(boolean alerte, int repetitions, long dureeMillis) {
        public static final DeriveVerdict RIEN = new DeriveVerdict(false, 0, 0);
    }

    private String derniereEmpreinte;
    private int repetitions;
    private long debutSerieMillis;
    private boolean dejaAlerte;

    /**
     * Note une application avec son empreinte et l'instant (ms). Contenu identique au précédent ET dans la fenêtre :
     * la série s'allonge. Contenu différent, ou fenêtre dépassée : le compteur repart à 1. L'alerte n'est émise qu'UNE
     * fois par série (à l'atteinte du seuil), jamais à chaque application suivante.
     */
    public DeriveVerdict noter(String empreinte, long maintenantMillis) {
        // A null fingerprint never matches, so each null call restarts the series at 1 and can
        // never build up to an alert.
        boolean memeContenu = empreinte != null && empreinte.equals(derniereEmpreinte);
        // The window is inclusive and counts from the series start, not from the last call. A
        // series still at 19 repetitions after 15 minutes restarts at 1 on its next call.
        boolean dansLaFenetre = (maintenantMillis - debutSerieMillis) <= FENETRE_MS;
        if (memeContenu && dansLaFenetre) {
            repetitions++;
            // With SEUIL at 20, the alert fires on the 20th identical call, counting the first
            // call as 1. Calls 21 and later return RIEN until the series restarts.
            if (repetitions >= SEUIL && !dejaAlerte) {
                dejaAlerte = true;
                return new DeriveVerdict(true, repetitions, maintenantMillis - debutSerieMillis);
            }
            return DeriveVerdict.RIEN;
        }
        // On a new series the stored fingerprint, counter, start time and alert flag all restart
        // together.
        derniereEmpreinte = empreinte;
        repetitions = 1;
        debutSerieMillis = maintenantMillis;
        dejaAlerte = false;
        return DeriveVerdict.RIEN;
    }

    public int repetitions() {
        return repetitions;
    }

    /** Empreinte d'un ensemble de valeurs appliquées : déterministe (trié), chaîne vide si nul ou vide. */
    public static String empreinteDe(Map<String, Object> applicables) {
        if (applicables == null || applicables.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Entries are sorted by key, so the map's iteration order cannot change the fingerprint.
        // For example, {b=2, a=1} gives "a=1;b=2;".
        applicables.entrySet().stream().sorted(Map.Entry.comparingByKey())
            .forEach(e -> sb.append(e.getKey()).append('=').append(e.getValue()).append(';'));
        return sb.toString();
    }
}
