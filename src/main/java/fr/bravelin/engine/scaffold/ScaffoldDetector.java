package fr.bravelin.engine.scaffold;

import fr.bravelin.engine.ThresholdLatch;

/**
 * Séries de violations du Scaffold : curseur hors du bloc et curseur hors du
 * plan de la face cliquée.
 */
public final class ScaffoldDetector {

    /** Longueur courante de la série de violations du curseur. */
    private int cursorStreak;

    /** Longueur courante de la série de violations du plan de face. */
    private int faceStreak;

    /** Front montant du seuil de la série du curseur. */
    private final ThresholdLatch cursorLatch = new ThresholdLatch();

    /** Front montant du seuil de la série de face. */
    private final ThresholdLatch faceLatch = new ThresholdLatch();

    /** La série du curseur vient-elle de franchir son seuil. */
    private boolean cursorRising;

    /** La série de face vient-elle de franchir son seuil. */
    private boolean faceRising;

    /** Enregistre une violation du curseur et rend la longueur de la série. */
    public int onCursorViolation() {
        // The streak is capped at 10,000 so a long run cannot overflow, and the threshold
        // condition stays true.
        cursorStreak = Math.min(ThresholdLatch.MESURE_MAX, cursorStreak + 1);
        // With a threshold of 2, the second consecutive violation sets cursorRising. Later
        // violations leave it false until a legit call resets the latch.
        cursorRising = cursorLatch.rising(cursorStreak >= ScaffoldArbiter.CURSOR_FLAG_STREAK);
        return cursorStreak;
    }

    /** La série du curseur vient-elle de franchir son seuil. */
    public boolean cursorRising() {
        // This reflects only the last onCursorViolation call and is cleared by onCursorLegit, so
        // read it right after the violation.
        return cursorRising;
    }

    /** Pose légitime côté curseur : remet la série et son front à zéro. */
    public void onCursorLegit() {
        cursorStreak = 0;
        cursorRising = false;
        cursorLatch.reset();
    }

    /** Enregistre une violation du plan de face et rend la longueur de la série. */
    public int onFaceViolation() {
        faceStreak = Math.min(ThresholdLatch.MESURE_MAX, faceStreak + 1);
        // With a threshold of 3, only the third consecutive face violation sets faceRising.
        faceRising = faceLatch.rising(faceStreak >= ScaffoldArbiter.FACE_FLAG_STREAK);
        return faceStreak;
    }

    /** La série de face vient-elle de franchir son seuil. */
    public boolean faceRising() {
        return faceRising;
    }

    /** Pose légitime côté face : remet la série et son front à zéro. */
    public void onFaceLegit() {
        faceStreak = 0;
        faceRising = false;
        faceLatch.reset();
    }

    /** Remet les deux séries et leurs fronts à zéro. */
    public void reset() {
        onCursorLegit();
        onFaceLegit();
    }

    /** Série courante du curseur. */
    public int cursorStreak() {
        return cursorStreak;
    }

    /** Série courante du plan de face. */
    public int faceStreak() {
        return faceStreak;
    }
}
