/*
 * Result of one scaffold check: whether it flagged, which motif applies, and the context values
 * for reporting.
 */
package fr.bravelin.engine.scaffold;

public record ScaffoldVerdict(
        boolean flag,
        Motif motif,
        int streak,
        int distinctPositions,
        double cursorX, double cursorY, double cursorZ,
        int faceOrdinal
) {
    /**
     * NONE is the non-flag result; faceOrdinal -1 marks the absence of a face.
     */
    public static final ScaffoldVerdict NONE =
            new ScaffoldVerdict(false, Motif.NONE, 0, 0, 0, 0, 0, -1);

    public enum Motif {
        NONE,
        RATE,
        CURSOR_RANGE,
        FACE_PLANE
    }
}
