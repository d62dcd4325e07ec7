/*
 * Buffers one player's trace frames in memory and appends them as NDJSON lines to a single file. A
 * metadata header line is written before the first frames. Any thread may call record, which holds
 * bufferLock only while appending and trimming. flush drains a copy under that lock and does the
 * file I/O outside it, so recording is not blocked by disk writes. close marks the recorder
 * closed, so later record calls are dropped, and then flushes what is left. The file name is fixed
 * at construction, so every flush of one instance appends to the same file.
 */
package fr.bravelin.record;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import fr.bravelin.engine.replay.TraceFrame;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RollingTraceRecorder implements TraceSink {

    private static final Gson GSON = new GsonBuilder().create();
    /**
     * serializeNulls keeps members whose value is JsonNull. The header therefore always carries
     * "cheatType": null, and null versions or names appear as explicit nulls instead of being
     * omitted.
     */
    private static final Gson GSON_META = new GsonBuilder().serializeNulls().create();

    private final File dir;
    private final File file;
    private final UUID uuid;
    private final String playerName;
    private final String mcVersion;
    private final String clientVersion;
    /**
     * Soft size the buffer is trimmed back to. The hard limit that triggers trimming is three
     * times this value.
     */
    private final int maxBufferedFrames;
    private final boolean onlyWhenMoving;

    private final List<TraceFrame> buffer = new ArrayList<>();

    private final Object bufferLock = new Object();

    /**
     * Guarded by bufferLock. It counts frames discarded by trimming for the life of the recorder.
     */
    private long droppedFrames;
    /**
     * Read and written only inside flush, which is synchronized on the instance, so it needs no
     * volatile.
     */
    private boolean headerWritten;
    /**
     * Volatile so that record's unlocked pre-check sees a close made on another thread.
     */
    private volatile boolean open = true;

    public RollingTraceRecorder(File dir, UUID uuid, String playerName,
                                String mcVersion, String clientVersion,
                                int maxBufferedFrames, boolean onlyWhenMoving) {
        this.dir = dir;
        this.uuid = uuid;
        this.playerName = playerName;
        this.mcVersion = mcVersion;
        this.clientVersion = clientVersion;
        // Zero or negative sizes become 1, so the trim arithmetic below always keeps at least one
        // frame.
        this.maxBufferedFrames = Math.max(1, maxBufferedFrames);
        this.onlyWhenMoving = onlyWhenMoving;
        this.file = new File(dir, uuid + "-" + System.currentTimeMillis() + ".ndjson");
    }

    @Override
    public void record(TraceFrame frame) {
        // Cheap exit without taking the lock. The authoritative check is repeated under the lock
        // below.
        if (!open) {
            return;
        }
        // Frames whose hasPosition() is false are never buffered when this option is on.
        if (onlyWhenMoving && !frame.hasPosition()) {
            return;
        }
        synchronized (bufferLock) {
            // close writes open before its final flush takes bufferLock. A record that gets the
            // lock after that drain sees false here, so no frame is buffered after the last flush.
            if (!open) {
                return;
            }
            buffer.add(frame);
            int hardCap = maxBufferedFrames * 3;
            if (buffer.size() > hardCap) {
                // Example: with maxBufferedFrames 100 the hard cap is 300. The 301st frame
                // triggers dropping 201 of the oldest frames, leaving the newest 100 and adding
                // 201 to droppedFrames.
                int toDrop = buffer.size() - maxBufferedFrames;
                buffer.subList(0, toDrop).clear();
                droppedFrames += toDrop;
            }
        }
    }

    @Override
    public boolean isRecording() {
        return open;
    }

    /**
     * Synchronized on the instance, so two flushes, or a flush and close, never interleave their
     * writes or their header checks. An empty buffer returns early and creates no file.
     */
    public synchronized void flush() throws IOException {
        List<TraceFrame> drained;
        synchronized (bufferLock) {
            if (buffer.isEmpty()) {
                return;
            }
            // The frames are removed from the buffer before any I/O. If directory creation or the
            // write then throws, these frames are not retried by a later flush.
            drained = new ArrayList<>(buffer);
            buffer.clear();
        }
        // mkdirs returns false if another thread created the directory first, so isDirectory is
        // checked again before failing.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Impossible de créer " + dir);
        }
        boolean headerInFile = false;
        try (BufferedWriter writer = Files.newBufferedWriter(
                file.toPath(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            // The flag is set only once the writer has closed with the header in the file. An
            // empty buffer returns before this point, so no file is created.
            if (!headerWritten) {
                writer.write(GSON_META.toJson(metaHeader()));
                writer.newLine();
                headerInFile = true;
            }
            for (TraceFrame frame : drained) {
                writer.write(ligne(frame));
                writer.newLine();
            }
        }
        if (headerInFile) {
            headerWritten = true;
        }
    }

    /** La ligne NDJSON d'une frame, sans fin de ligne. */
    public static String ligne(TraceFrame frame) {
        // The default Gson instance produces compact output, so each frame is one line with no
        // embedded newline, and null fields are omitted.
        return GSON.toJson(frame);
    }

    /**
     * After close, the recorder accepts no frames. A second close finds the buffer empty and
     * returns without writing.
     */
    public synchronized void close() throws IOException {
        open = false;
        flush();
    }

    /**
     * Frames from this recorder are always labelled "legit-auto", with a null cheatType.
     */
    private JsonObject metaHeader() {
        JsonObject meta = new JsonObject();
        meta.addProperty("fmt", "1");
        meta.addProperty("mcVersion", mcVersion);
        meta.addProperty("clientVersion", clientVersion);
        meta.addProperty("label", "legit-auto");
        meta.add("cheatType", JsonNull.INSTANCE);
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

    public int getBufferedFrameCount() {
        synchronized (bufferLock) {
            return buffer.size();
        }
    }

    public long getDroppedFrames() {
        synchronized (bufferLock) {
            return droppedFrames;
        }
    }
}
