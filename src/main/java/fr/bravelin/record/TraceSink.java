/*
 * Destination for trace frames; isRecording reports whether record currently keeps them.
 */
package fr.bravelin.record;

import fr.bravelin.engine.replay.TraceFrame;

public interface TraceSink {

    void record(TraceFrame frame);

    boolean isRecording();
}
