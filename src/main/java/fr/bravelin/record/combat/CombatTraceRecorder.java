/*
 * Buffers one player's combat events in memory and appends them as NDJSON lines to a single file.
 * A metadata header marked with mode "combat" is written before the first events. record holds
 * bufferLock only while appending and trimming. flush drains a copy under that lock and writes
 * outside it, while flush and close synchronize on the instance. Once close has set open to false,
 * record ignores events, and the final flush writes whatever remains. Unlike the frame recorder,
 * the label and cheatType come from the caller, and no event is filtered out.
 */
package fr.bravelin.record.combat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import fr.bravelin.engine.replay.combat.CombatEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CombatTraceRecorder implements CombatEventSink {

    private static final Gson GSON = new GsonBuilder().create();
    /**
     * addProperty with a null String stores JsonNull. serializeNulls keeps a null label or
     * cheatType as an explicit null in the header.
     */
    private static final Gson GSON_META = new GsonBuilder().serializeNulls().create();

    private final File dir;
    private final File file;
    private final UUID uuid;
    private final String playerName;
    private final String mcVersion;
    private final String clientVersion;
    private final String label;
    private final String cheatType;
    private final int maxBufferedEvents;

    private final List<CombatEvent> buffer = new ArrayList<>();

    private final Object bufferLock = new Object();

    /**
     * Guarded by bufferLock. It counts events discarded by trimming.
     */
    private long droppedEvents;
    private boolean headerWritten;
    private volatile boolean open = true;

    public CombatTraceRecorder(File dir, UUID uuid, String playerName,
                               String mcVersion, String clientVersion,
                               String label, String cheatType,
                               int maxBufferedEvents) {
        this.dir = dir;
        this.uuid = uuid;
        this.playerName = playerName;
        this.mcVersion = mcVersion;
        this.clientVersion = clientVersion;
        this.label = label;
        this.cheatType = cheatType;
        // Values below 1 are raised to 1, so trimming always keeps at least one event.
        this.maxBufferedEvents = Math.max(1, maxBufferedEvents);
        this.file = new File(dir, uuid + "-" + System.currentTimeMillis() + ".ndjson");
    }

    @Override
    public void record(CombatEvent event) {
        if (!open) {
            return;
        }
        synchronized (bufferLock) {
            // Re-checked under the lock. An event that gets the lock after close's final drain is
            // therefore never buffered.
            if (!open) {
                return;
            }
            buffer.add(event);
            int hardCap = maxBufferedEvents * 3;
            if (buffer.size() > hardCap) {
                // Example: with maxBufferedEvents 50 the hard cap is 150. The 151st event drops
                // the 101 oldest events and keeps the newest 50.
                int toDrop = buffer.size() - maxBufferedEvents;
                buffer.subList(0, toDrop).clear();
                droppedEvents += toDrop;
            }
        }
    }

    @Override
    public boolean isRecording() {
        return open;
    }

    public synchronized void flush() throws IOException {
        List<CombatEvent> drained;
        synchronized (bufferLock) {
            if (buffer.isEmpty()) {
                return;
            }
            // The events are taken out of the buffer before writing. If the write fails, this
            // batch is not written by a later flush.
            drained = new ArrayList<>(buffer);
            buffer.clear();
        }
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Impossible de créer " + dir);
        }
        boolean headerInFile = false;
        try (BufferedWriter writer = Files.newBufferedWriter(
                file.toPath(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            // The header goes into the file only on the first flush that actually writes events.
            // An instance that never receives events creates no file.
            if (!headerWritten) {
                writer.write(GSON_META.toJson(metaHeader()));
                writer.newLine();
                headerInFile = true;
            }
            for (CombatEvent event : drained) {
                writer.write(ligne(event));
                writer.newLine();
            }
        }
        if (headerInFile) {
            headerWritten = true;
        }
    }

    /** La ligne NDJSON d'un événement, sans fin de ligne. */
    public static String ligne(CombatEvent event) {
        // Each event fills a fresh JsonObject through writeTo. The compact output keeps it on one
        // line, and null members are dropped.
        JsonObject o = new JsonObject();
        event.writeTo(o);
        return GSON.toJson(o);
    }

    /**
     * Sets open before flushing, so record rejects events from then on. A repeated close finds
     * nothing to write.
     */
    public synchronized void close() throws IOException {
        open = false;
        flush();
    }

    private JsonObject metaHeader() {
        JsonObject meta = new JsonObject();
        meta.addProperty("fmt", "1");
        meta.addProperty("mcVersion", mcVersion);
        meta.addProperty("clientVersion", clientVersion);
        // The "mode" key tells these files apart from frame traces, whose header has no such key.
        meta.addProperty("mode", "combat");
        meta.addProperty("label", label);
        meta.addProperty("cheatType", cheatType);
        meta.addProperty("uuid", uuid.toString());
        meta.addProperty("name", playerName);
        return meta;
    }

    public File getFile() {
        return file;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getBufferedEventCount() {
        synchronized (bufferLock) {
            return buffer.size();
        }
    }

    public long getDroppedEvents() {
        synchronized (bufferLock) {
            return droppedEvents;
        }
    }
}
