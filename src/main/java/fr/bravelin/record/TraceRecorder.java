/*
 * Collects trace frames in memory between start and stop, then writes them all at once as one JSON
 * document built by Trace. Every method is synchronized on the instance, so recording and stopping
 * from different threads do not interleave. record keeps frames only while a session is active.
 */
package fr.bravelin.record;

import fr.bravelin.engine.replay.Trace;
import fr.bravelin.engine.replay.TraceFrame;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class TraceRecorder implements TraceSink {

    private final File dir;
    private final List<TraceFrame> frames = new ArrayList<>();
    private String label;
    private String cheatType;
    private String mcVersion;
    private String clientVersion;
    private boolean recording;

    public TraceRecorder(File dir) {
        this.dir = dir;
    }

    public synchronized void start(String label, String cheatType, String mcVersion, String clientVersion) {
        // Any frames left from an earlier session that was not stopped are discarded.
        frames.clear();
        this.label = label;
        this.cheatType = cheatType;
        this.mcVersion = mcVersion;
        this.clientVersion = clientVersion;
        this.recording = true;
    }

    @Override
    public synchronized void record(TraceFrame frame) {
        if (recording) {
            frames.add(frame);
        }
    }

    @Override
    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized File stop() throws IOException {
        recording = false;
        // When no frame was recorded, stop returns null and writes nothing, but recording is still
        // switched off.
        if (frames.isEmpty()) {
            return null;
        }
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Impossible de créer " + dir);
        }
        // Characters other than ASCII letters, digits, '_' and '-' become '_'. For example, "my
        // label!" becomes "my_label_", and a null label becomes "trace".
        String safe = label == null ? "trace" : label.replaceAll("[^a-zA-Z0-9_-]", "_");
        File out = new File(dir, safe + "-" + System.currentTimeMillis() + "-" + frames.size() + "frames.json");
        // Trace receives a copy because frames is cleared afterwards. If the write throws, frames
        // is left intact, so a second stop retries with the same data.
        Trace trace = new Trace("1", mcVersion, clientVersion, label, cheatType, new ArrayList<>(frames));
        Files.writeString(out.toPath(), trace.toJson(), StandardCharsets.UTF_8);
        frames.clear();
        return out;
    }
}
