package fr.bravelin.engine.replay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Un enregistrement de replay complet : métadonnées de provenance (versions serveur et client, label,
 * type de triche) et la suite de frames.
 */
public record Trace(
    /** Version du format NDJSON, ou null pour une trace JSON. */
    String fmt,
    String mcVersion,
    String clientVersion,
    String label,
    String cheatType,
    List<TraceFrame> frames
) {

    /**
     * toJson and fromJson map record fields by name; a missing field reads back as null.
     */
    private static final Gson GSON = new GsonBuilder().create();

    public String toJson() {
        return GSON.toJson(this);
    }

    public static Trace fromJson(String json) {
        return GSON.fromJson(json, Trace.class);
    }

    /**
     * Lit une trace au format NDJSON : première ligne non vide = en-tête méta, chaque ligne suivante = un
     * {@link TraceFrame}.
     *
     * <p>Une ligne illisible (par exemple tronquée) arrête la lecture ; les frames déjà lues sont conservées.
     * Un fichier sans en-tête ou un en-tête illisible lève une {@link IOException}.
     */
    public static Trace fromNdjson(File file) throws IOException {
        // The whole file is loaded into memory.
        List<String> lines = LignesNdjson.lire(file);
        String metaLine = null;
        List<TraceFrame> frames = new ArrayList<>();
        for (String line : lines) {
            // Blank lines are skipped anywhere, including before the header.
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (metaLine == null) {
                metaLine = trimmed;
                continue;
            }
            try {
                frames.add(GSON.fromJson(trimmed, TraceFrame.class));
            } catch (JsonParseException ligneIllisible) {
                // Any valid line after an unreadable one is dropped as well.
                break;   // ligne tronquée : fin de trace tolérée
            }
        }
        if (metaLine == null) {
            throw new IOException("Fichier NDJSON vide (aucun en-tête méta): " + file);
        }
        JsonObject meta;
        try {
            // getAsJsonObject throws IllegalStateException when the header is valid JSON but not
            // an object, such as an array.
            meta = JsonParser.parseString(metaLine).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException erreur) {
            throw new IOException("En-tête méta NDJSON illisible: " + file, erreur);
        }
        // Header keys that are absent or JSON null give null fields; frames may be empty.
        return new Trace(
            asStringOrNull(meta.get("fmt")),
            asStringOrNull(meta.get("mcVersion")),
            asStringOrNull(meta.get("clientVersion")),
            asStringOrNull(meta.get("label")),
            asStringOrNull(meta.get("cheatType")),
            frames
        );
    }

    /** Valeur texte de l'élément, null s'il est absent ou JSON null. */
    private static String asStringOrNull(JsonElement element) {
        // A number or boolean primitive is returned as its text.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
