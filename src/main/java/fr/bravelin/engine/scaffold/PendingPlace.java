package fr.bravelin.engine.scaffold;

/**
 * Une pose en attente de résolution, résumée en primitives : position, face
 * cliquée, curseur dans le bloc et indicateur « inside block ».
 */
public record PendingPlace(
    long encodedPos,
    int faceOrdinal,
    double cursorX,
    double cursorY,
    double cursorZ,
    boolean insideBlockPresent,
    boolean insideBlockValue,
    long createdNanos,
    long combatTick
) {
}
