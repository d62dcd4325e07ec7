package fr.bravelin.engine.corpus;

import com.google.gson.JsonObject;

/**
 * La forme du corps JSON de téléversement d'un segment : une tête JSON dont
 * l'accolade finale est retirée pour ouvrir le champ {@code contenu}, le contenu
 * du segment s'insérant entre cette tête et {@link #FIN}.
 */
public final class CorpsTeleversement {

    /** Clôture du champ {@code contenu} et de l'objet. */
    public static final String FIN = "\"}";

    private CorpsTeleversement() {
    }

    /**
     * La tête du corps, ouverte sur la chaîne {@code contenu} ; {@link #FIN} la clôt.
     */
    public static String debut(EnTeteSegment enTete, String sha256Hex) {
        JsonObject o = new JsonObject();
        o.addProperty("session", enTete.session());
        o.addProperty("ruban", enTete.ruban().libelle());
        o.addProperty("seq", enTete.seq());
        o.addProperty("joueur", enTete.uuid());
        o.addProperty("debut", enTete.debut());
        o.addProperty("fin", enTete.fin());
        o.addProperty("dropped", enTete.dropped());
        // A null dernier is written as false.
        o.addProperty("dernier", Boolean.TRUE.equals(enTete.dernier()));
        o.addProperty("mcVersion", enTete.mcVersion());
        o.addProperty("clientVersion", enTete.clientVersion());
        o.addProperty("plateforme", enTete.plateforme());
        o.addProperty("label", "corpus");
        o.addProperty("sha256", sha256Hex);
        String champs = o.toString();
        // Removes the closing brace from Gson's output and opens the contenu string. Example:
        // {...,"sha256":"h"} becomes {...,"sha256":"h","contenu":". The inserted content must
        // already be a valid JSON string body, and FIN must follow it.
        return champs.substring(0, champs.length() - 1) + ",\"contenu\":\"";
    }

    /** Le plafond côté panel : 1 MiB de gzip, refusé au-delà. */
    public static final long PLAFOND_PANEL_OCTETS = 1_048_576;

    /**
     * {@code true} si le gzip du segment dépasse le plafond par défaut du panel.
     */
    public static boolean tropGros(long octetsGzip) {
        // Strictly greater: exactly 1 MiB is still accepted.
        return octetsGzip > PLAFOND_PANEL_OCTETS;
    }
}
