package fr.bravelin.engine.corpus;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * La nature d'une issue d'envoi au panel, décidée à partir du statut HTTP et du
 * corps de réponse. Décision pure, testable hors Bukkit.
 */
public record IssueEnvoi(IssueEnvoi.Nature nature, String motif) {
    public enum Nature { RECU, QUOTA, REFUS, CLE_REFUSEE, PASSAGER }

    /** La décision d'une réponse du panel. */
    public static IssueEnvoi lire(int statut, String corps) {
        // A 200 with a boolean stored gives RECU when true and QUOTA when false. A missing,
        // non-boolean or unreadable stored gives PASSAGER.
        if (statut == 200) {
            JsonObject o = objet(corps);
            JsonElement stored = o == null ? null : o.get("stored");
            if (stored != null && stored.isJsonPrimitive() && stored.getAsJsonPrimitive().isBoolean()) {
                if (stored.getAsBoolean()) {
                    return new IssueEnvoi(Nature.RECU, "re\u00e7u");
                }
                // Réponse 200 sans stockage : quota du panel.
                return new IssueEnvoi(Nature.QUOTA, motifDe(o, "non stock\u00e9"));
            }
            return new IssueEnvoi(Nature.PASSAGER, "r\u00e9ponse 200 sans \u00ab stored \u00bb");
        }
        // 400 and 413 are refusals of the content.
        if (statut == 400 || statut == 413) {
            // Refus du contenu par le panel.
            return new IssueEnvoi(Nature.REFUS, "HTTP " + statut + " : " + motifDe(objet(corps), "sans motif"));
        }
        if (statut == 401) {
            return new IssueEnvoi(Nature.CLE_REFUSEE, "HTTP 401 : cl\u00e9 refus\u00e9e par le panel");
        }
        // Every other status, including other 2xx and 5xx codes, is treated as passing.
        return new IssueEnvoi(Nature.PASSAGER, "HTTP " + statut);
    }

    /** Une panne d'envoi : classée passager. */
    public static IssueEnvoi panne(String motif) {
        return new IssueEnvoi(Nature.PASSAGER, motif);
    }

    /** Trop gros pour le plafond du panel : refusé avant envoi. */
    public static IssueEnvoi tropGros(long octetsGzip) {
        return new IssueEnvoi(Nature.REFUS, "taille : " + octetsGzip + " octets, refus\u00e9 avant envoi");
    }

    /**
     * Returns null for an empty, unreadable or non-object body; it never throws.
     */
    private static JsonObject objet(String corps) {
        if (corps == null || corps.isEmpty()) {
            return null;
        }
        try {
            JsonElement e = JsonParser.parseString(corps);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /** Le motif n'est retenu que s'il a la forme [A-Za-z0-9_-]{1,32}, sinon le défaut. */
    private static String motifDe(JsonObject o, String defaut) {
        JsonElement m = o == null ? null : o.get("motif");
        if (m == null || !m.isJsonPrimitive()) {
            return defaut;
        }
        // A numeric primitive is read as its text, e.g. 42 becomes "42" and is kept. A value
        // longer than 32 characters falls back to the default.
        String motif = m.getAsString();
        return motif.matches("[A-Za-z0-9_-]{1,32}") ? motif : defaut;
    }
}
