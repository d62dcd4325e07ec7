package fr.bravelin.engine.corpus;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Le nommage des segments : {@code {debut:013}-{ruban}-{session}-{seq:05}.ndjson.gz},
 * l'horodatage en tête pour que l'ordre des noms suive l'ordre chronologique. Le
 * segment en cours d'écriture et celui en cours de fermeture portent des noms
 * temporaires sans horodatage.
 */
public record NomSegment(long debut, Ruban ruban, String session, int seq) {

    public static final String SUFFIXE = ".ndjson.gz";
    public static final String SUFFIXE_OUVERT = ".ndjson.gz.tmp";
    public static final String SUFFIXE_FERMETURE = ".fermeture.tmp";

    /** La forme de session acceptée dans un nom de segment. */
    public static final String FORME_SESSION = "[0-9a-zA-Z]{1,64}";

    /** Le numéro de séquence maximal (neuf chiffres). */
    public static final int SEQ_MAX = 999_999_999;

    /**
     * Temporary names have no 13-digit prefix, so lire returns null for them. The 5 to 9 digits
     * for seq allow values above 99 999, up to SEQ_MAX.
     */
    private static final Pattern FORME = Pattern.compile(
            "(\\d{13})-(mouvement|combat)-([0-9a-zA-Z]{1,64})-(\\d{5,9})\\.ndjson\\.gz");

    /** Du plus ancien au plus récent ; session, ruban puis séquence départagent. */
    public static final Comparator<NomSegment> DU_PLUS_ANCIEN =
            Comparator.comparingLong(NomSegment::debut)
                    .thenComparing(NomSegment::session)
                    .thenComparing(n -> n.ruban().libelle())
                    .thenComparingInt(NomSegment::seq);

    public String fichier() {
        // %013d pads debut so the name order matches the numeric order, e.g. 1 becomes
        // 0000000000001. %05d turns seq 42 into 00042; larger values simply take more digits.
        return String.format("%013d-%s-%s-%05d%s", debut, ruban.libelle(), session, seq, SUFFIXE);
    }

    /** Le nom du segment en cours d'écriture. */
    public String temporaire() {
        return String.format("%s-%s-%05d%s", ruban.libelle(), session, seq, SUFFIXE_OUVERT);
    }

    /** Le nom du segment en cours de fermeture. */
    public String temporaireDeFermeture() {
        return String.format("%s-%s-%05d%s", ruban.libelle(), session, seq, SUFFIXE_FERMETURE);
    }

    /** Le nom lu à l'inverse — {@code null} si le fichier n'est pas un segment. */
    public static NomSegment lire(String fichier) {
        Matcher m = FORME.matcher(fichier);
        if (!m.matches()) {
            return null;
        }
        try {
            // Any number parsing failure gives null, the same as a name that does not match.
            return new NomSegment(Long.parseLong(m.group(1)), Ruban.depuisLibelle(m.group(2)),
                    m.group(3),
                    Integer.parseInt(m.group(4)));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
