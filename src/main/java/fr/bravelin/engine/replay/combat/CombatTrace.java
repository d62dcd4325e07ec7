/*
 * Reads and writes a combat capture as NDJSON, where the first non-blank line holds metadata and
 * each following line is one event handled by CombatEvent.fromJson. fromNdjson collects events
 * until the first line that fails to parse, then builds the record from the header fields, turning
 * absent or JSON-null fields into null. toNdjsonLines does the reverse: it writes a header with a
 * fixed mode of "combat", then writes each event through writeTo.
 */
package fr.bravelin.engine.replay.combat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import fr.bravelin.engine.replay.LignesNdjson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Capture combat rejouable de bout en bout, au format NDJSON : une ligne
 * d'en-tête méta suivie d'un objet JSON par {@link CombatEvent}.
 */
public record CombatTrace(
        String fmt,
        String mcVersion,
        String clientVersion,
        String label,        // null si absent
        String cheatType,    // null si absent
        String uuid,
        String name,
        List<CombatEvent> events
) {

    /**
     * serializeNulls keeps a null label or cheatType as an explicit JSON null key in the header
     * instead of dropping it; asStringOrNull reads both forms back as null.
     */
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .create();

    public static CombatTrace fromNdjson(File file) throws IOException {
        List<String> lines = LignesNdjson.lire(file);
        String metaLine = null;
        List<CombatEvent> events = new ArrayList<>();
        // Premier non-vide = méta, les suivants = événements. Le premier
        // événement illisible termine la lecture.
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (metaLine == null) {
                metaLine = trimmed;
                continue;
            }
            try {
                // Any RuntimeException here, including a line that is valid JSON but not an
                // object, ends reading: the events read so far are kept and all later lines are
                // skipped, even valid ones.
                events.add(CombatEvent.fromJson(JsonParser.parseString(trimmed).getAsJsonObject()));
            } catch (RuntimeException troncature) {
                break;
            }
        }
        // Only a file with no non-blank line reaches this; a present header with no readable
        // events still gives a trace with an empty event list.
        if (metaLine == null) {
            throw new IOException("Fichier NDJSON vide (aucun en-t\u00eate m\u00e9ta): " + file);
        }
        JsonObject meta;
        try {
            // getAsJsonObject throws IllegalStateException when the header is a JSON array or
            // primitive, so that case is caught alongside parse errors.
            meta = JsonParser.parseString(metaLine).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            // Un en-tête illisible est remonté en IOException.
            throw new IOException("En-t\u00eate m\u00e9ta NDJSON illisible: " + file, e);
        }
        return new CombatTrace(
                asStringOrNull(meta.get("fmt")),
                asStringOrNull(meta.get("mcVersion")),
                asStringOrNull(meta.get("clientVersion")),
                asStringOrNull(meta.get("label")),
                asStringOrNull(meta.get("cheatType")),
                asStringOrNull(meta.get("uuid")),
                asStringOrNull(meta.get("name")),
                events
        );
    }

    /**
     * Sérialise la trace : en-tête méta (avec {@code mode:"combat"}) puis un
     * JSON compact par événement.
     */
    public List<String> toNdjsonLines() {
        // Capacity is events plus one to hold the header line.
        List<String> lines = new ArrayList<>(events.size() + 1);
        JsonObject meta = new JsonObject();
        meta.addProperty("fmt", fmt);
        meta.addProperty("mcVersion", mcVersion);
        meta.addProperty("clientVersion", clientVersion);
        // fromNdjson does not read mode back.
        meta.addProperty("mode", "combat");
        meta.addProperty("label", label);
        meta.addProperty("cheatType", cheatType);
        meta.addProperty("uuid", uuid);
        meta.addProperty("name", name);
        lines.add(GSON.toJson(meta));
        for (CombatEvent event : events) {
            JsonObject o = new JsonObject();
            event.writeTo(o);
            lines.add(GSON.toJson(o));
        }
        return lines;
    }

    private static String asStringOrNull(JsonElement element) {
        // A missing key and an explicit JSON null both give null; a number comes back as its text.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
