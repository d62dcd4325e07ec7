package fr.bravelin.engine.consultation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Recherche (grep) dans les lignes d'un journal pour la consultation administrateur. Les lignes renvoyées sont
 * débarrassées de toute adresse IP apparente.
 */
public final class JournalRecherche {

    private JournalRecherche() {
    }

    /** Masque remplaçant toute adresse dans les lignes renvoyées. */
    public static final String MASQUE = "[ip-retirée]";

    /** Une adresse IPv4, avec ou sans :port. Les lookarounds excluent les chiffres et points adjacents, pour ne pas
     * mordre une version comme 1.2.3.4.5. */
    private static final Pattern IPV4 = Pattern.compile(
            "(?<![\\d.])\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(?::\\d{1,5})?(?![\\d.])");
    /** Une adresse IPv6 : soit de quatre à huit groupes séparés par ":", soit une forme abrégée contenant "::".
     * Un horaire "12:00:00" (trois groupes, sans "::") reste intact. */
    private static final Pattern IPV6 = Pattern.compile(
            "(?<![0-9A-Za-z:.])(?:(?:[0-9A-Fa-f]{1,4}:){3,7}[0-9A-Fa-f]{1,4}"
                    + "|[0-9A-Fa-f]{0,4}::[0-9A-Fa-f:.]{0,45})(?![0-9A-Za-z])");

    /**
     * Retire toute adresse apparente d'une ligne de journal, par remplacement. Une ligne nulle donne une chaîne vide.
     */
    public static String sansAdresses(String ligne) {
        if (ligne == null) {
            return "";
        }
        // IPv6 d'abord (préfixe ou complète), puis IPv4 résiduelles.
        String sansV6 = IPV6.matcher(ligne).replaceAll(MASQUE);
        return IPV4.matcher(sansV6).replaceAll(MASQUE);
    }

    /** Résultat d'une recherche : les lignes (les plus récentes, dans l'ordre du fichier) et un drapeau de tronquage. */
    public record Resultat(List<String> lignes, boolean tronque) {
    }

    /**
     * Cherche {@code terme} (littéral, sensible à la casse) dans {@code lignes} en parcourant du plus récent
     * au plus ancien, puis renvoie les correspondances dans l'ordre chronologique du fichier. Le scan s'arrête dès que
     * maxLignes lignes ou maxCaracteres caractères sont atteints et signale alors le tronquage. Une liste nulle ou un
     * terme vide/nul donne un résultat vide non tronqué.
     *
     * @param lignes        les lignes du journal, ancien à récent
     * @param terme         le motif littéral, sensible à la casse
     * @param maxLignes     nombre maximal de lignes renvoyées
     * @param maxCaracteres budget de caractères total des lignes renvoyées
     */
    public static Resultat chercher(List<String> lignes, String terme, int maxLignes, int maxCaracteres) {
        if (lignes == null || terme == null || terme.isEmpty()) {
            return new Resultat(List.of(), false);
        }
        List<String> retenues = new ArrayList<>();
        int caracteres = 0;
        boolean tronque = false;
        for (int i = lignes.size() - 1; i >= 0; i--) {
            String ligne = lignes.get(i);
            // Null lines are skipped, and the term is matched on the raw line before masking.
            if (ligne == null || !ligne.contains(terme)) {
                continue;
            }
            // The line limit is only checked when one more match turns up. With maxLignes 2, three
            // matches keep the two most recent and set tronque, while exactly two matches leave
            // tronque false. A maxLignes of 0 or less truncates on the first match.
            if (retenues.size() >= maxLignes) {
                tronque = true;
                break;
            }
            String propre = sansAdresses(ligne);
            // The character budget counts masked lengths, so a line whose address shrinks to the
            // mask can fit where the raw line would not. The first line that doesn't fit stops the
            // scan, even if shorter older lines would fit.
            if (caracteres + propre.length() > maxCaracteres) {
                tronque = true;
                break;
            }
            caracteres += propre.length();
            retenues.add(propre);
        }
        // Parcouru du récent à l'ancien : on renverse pour l'ordre chronologique du fichier.
        Collections.reverse(retenues);
        // The returned list is an immutable copy.
        return new Resultat(List.copyOf(retenues), tronque);
    }
}
