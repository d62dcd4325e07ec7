/*
 * Parses a sync body with Gson into directives and an optional cursor. One malformed directive
 * fails the whole parse.
 */
package fr.bravelin.engine.sync;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public record PurgeSyncResponse(List<PurgeDirective> directives, String cursor) {

    private static final Gson GSON = new Gson();

    public static PurgeSyncResponse parse(String json) {
        JsonObject root = GSON.fromJson(json, JsonObject.class);
        // Gson yields null for empty input, which becomes an empty response.
        if (root == null) return new PurgeSyncResponse(List.of(), null);

        List<PurgeDirective> directives = new ArrayList<>();
        JsonElement arr = root.get("directives");
        // A missing or non-array directives field is read as no directives.
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement el : (JsonArray) arr) {
                // A non-object element, or one without createdAt, throws here.
                directives.add(PurgeDirective.fromJson(el.getAsJsonObject()));
            }
        }

        JsonElement cursorEl = root.get("cursor");
        String cursor = cursorEl != null && !cursorEl.isJsonNull() ? cursorEl.getAsString() : null;
        return new PurgeSyncResponse(directives, cursor);
    }
}
