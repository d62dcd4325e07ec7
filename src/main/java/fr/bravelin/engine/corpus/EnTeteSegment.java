/*
 * Segment header record with its JSON form. versJson writes one header line, and depuisJson reads
 * such a line back so a segment on disk can be identified without its content. ferme derives the
 * closed header from the open one, and nom derives the file name from the fields that ferme keeps.
 */
package fr.bravelin.engine.corpus;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * L'en-tête de segment, avec sa forme JSON : {@code cheatType} y figure en
 * {@code null} explicite. Le décodage l'inverse, pour lire un segment sur disque
 * sans son contenu.
 */
public record EnTeteSegment(String mcVersion, String clientVersion, Ruban ruban,
                            String uuid, String session, int seq,
                            long debut, long fin, long dropped,
                            String plateforme, Boolean dernier) {

    /** Le format de segment. */
    public static final String FMT = "1";

    /** Le label du corpus. */
    public static final String LABEL = "corpus";

    /** Plateforme non classifiée. */
    public static final String PLATEFORME_INCONNUE = "UNKNOWN";

    /** La forme JSON de l'en-tête. */
    public String versJson() {
        JsonObject o = new JsonObject();
        o.addProperty("fmt", FMT);
        o.addProperty("mcVersion", mcVersion);
        o.addProperty("clientVersion", clientVersion);
        // Only COMBAT writes "mode". On decoding, a missing mode or any other value gives
        // MOUVEMENT, so both rubans survive a round trip.
        if (ruban == Ruban.COMBAT) {
            // Absence = mouvement.
            o.addProperty("mode", "combat");
        }
        o.addProperty("label", LABEL);
        // Always written as an explicit JSON null, never omitted. Decoding does not read it back.
        o.add("cheatType", JsonNull.INSTANCE);
        o.addProperty("uuid", uuid);
        o.addProperty("session", session);
        o.addProperty("seq", seq);
        o.addProperty("debut", debut);
        o.addProperty("fin", fin);
        o.addProperty("dropped", dropped);
        o.addProperty("plateforme", plateforme);
        // Omitted when null. Decoding turns an absent field or a JSON null back into null, so
        // true, false and null all survive a round trip.
        if (dernier != null) {
            o.addProperty("dernier", dernier);
        }
        return o.toString();
    }

    /** Le décodage d'une ligne d'en-tête. */
    public static EnTeteSegment depuisJson(String ligne) {
        JsonObject o;
        try {
            // getAsJsonObject throws IllegalStateException on valid JSON that is not an object,
            // such as "[1]". That is why both exceptions are caught and rewrapped as
            // IllegalArgumentException.
            o = JsonParser.parseString(ligne).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IllegalArgumentException("en-t\u00eate de segment illisible", e);
        }
        // mcVersion, clientVersion, mode and plateforme are optional and may come back null. uuid,
        // session, seq, debut, fin and dropped are required. Any RuntimeException is rewrapped
        // with its message, whether it comes from exige or from a bad conversion such as
        // "seq":"x".
        try {
            JsonElement dernier = o.get("dernier");
            return new EnTeteSegment(
                    texte(o.get("mcVersion")),
                    texte(o.get("clientVersion")),
                    "combat".equals(texte(o.get("mode"))) ? Ruban.COMBAT : Ruban.MOUVEMENT,
                    exige(o, "uuid").getAsString(),
                    exige(o, "session").getAsString(),
                    exige(o, "seq").getAsInt(),
                    exige(o, "debut").getAsLong(),
                    exige(o, "fin").getAsLong(),
                    exige(o, "dropped").getAsLong(),
                    texte(o.get("plateforme")),
                    dernier == null || dernier.isJsonNull() ? null : dernier.getAsBoolean());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("en-t\u00eate de segment incomplet : " + e.getMessage(), e);
        }
    }

    /** L'en-tête du même segment après fermeture. */
    public EnTeteSegment ferme(long fin, long dropped, String plateforme, Boolean dernier) {
        // The versions, ruban, uuid, session, seq and debut are kept, so nom() gives the same name
        // before and after closing.
        return new EnTeteSegment(mcVersion, clientVersion, ruban, uuid, session,
                seq, debut, fin, dropped, plateforme, dernier);
    }

    /** Le nom de fichier de ce segment. */
    public NomSegment nom() {
        return new NomSegment(debut, ruban, session, seq);
    }

    private static JsonElement exige(JsonObject o, String champ) {
        JsonElement e = o.get(champ);
        // An absent field and an explicit JSON null are treated alike.
        if (e == null || e.isJsonNull()) {
            throw new IllegalArgumentException("champ \u00ab " + champ + " \u00bb absent");
        }
        return e;
    }

    /** Texte facultatif : absent ou {@code null} ⇒ {@code null}. */
    private static String texte(JsonElement e) {
        // A JSON number comes back as its text. An object or array throws, which depuisJson
        // rewraps.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
