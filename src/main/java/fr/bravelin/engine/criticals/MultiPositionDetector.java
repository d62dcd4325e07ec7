package fr.bravelin.engine.criticals;

import fr.bravelin.engine.ThresholdLatch;

/**
 * Anneau MultiPosition : détecte plusieurs positions distinctes envoyées dans un même tick. Une position distincte
 * de la précédente au même tick, de déplacement horizontal au plus {@code DXZ_MAX_PACKET_JUMP} et d'écart vertical
 * non nul d'au plus {@code DY_MAX_PACKET_JUMP}, est une violation (au plus une par tick). Le buffer monte entre
 * infractions et ne repart à 1 qu'après {@code DECAY_MILLIS} sans violation.
 */
public final class MultiPositionDetector {

    /** Nombre de violations rapprochées à partir duquel on signale. */
    public static final int FLAG_COUNT = 2;
    /** Déplacement horizontal maximal d'une position violante. */
    public static final double DXZ_MAX_PACKET_JUMP = 0.001;
    /** Écart vertical maximal d'une position violante. */
    public static final double DY_MAX_PACKET_JUMP = 0.25;
    /** 30 s sans infraction avant que le buffer ne reparte à 1. */
    public static final long DECAY_MILLIS = 30_000;

    private long currentTick;
    private double lastX;
    private double lastY;
    private double lastZ;
    private boolean hasPositionThisTick;
    private boolean violatedThisTick;
    /** Positions DISTINCTES livrées au tick courant, quel que soit le verdict. */
    private int distinctThisTick;
    private int buffer;
    private long lastViolationMillis;
    private final ThresholdLatch latch = new ThresholdLatch();

    /** Rapport posé à la levée du signal, vidé au premier {@link #pollTickEnd()}. */
    private boolean reportPending;
    private long reportTick;
    private int reportBuffer;
    private int reportDistinctAtFlag;
    private double reportDeltaY;
    private double reportDeltaHorizontal;
    private double reportX;
    private double reportY;
    private double reportZ;
    private long reportMillis;
    /** Derniers écarts observés entre deux positions distinctes d'un même tick. */
    private double sondeDeltaY;
    private double sondeDeltaHorizontal;

    /** Évalue une position ; le verdict est vrai au passage du buffer au seuil. */
    public MultiPositionVerdict onPosition(long tick, double x, double y, double z, long nowMillis, boolean abstain) {
        // Abstention keeps lastViolationMillis and the last probe deltas. A violation within 30 s
        // after an abstention therefore starts again from buffer 0 + 1.
        if (abstain) {
            // Abstention : reset total de l'état du tick, du buffer, du rapport en attente et du latch.
            hasPositionThisTick = false;
            violatedThisTick = false;
            distinctThisTick = 0;
            buffer = 0;
            reportPending = false;
            latch.reset();
            return new MultiPositionVerdict(false, tick, 0, 0);
        }
        // The first position of a tick only becomes the reference and is never a violation.
        if (!hasPositionThisTick || tick != currentTick) {
            currentTick = tick;
            lastX = x;
            lastY = y;
            lastZ = z;
            hasPositionThisTick = true;
            violatedThisTick = false;
            distinctThisTick = 1;
            return new MultiPositionVerdict(false, tick, distinctThisTick, buffer);
        }
        // Position identique à la précédente : ignorée.
        if (x == lastX && y == lastY && z == lastZ) {
            return new MultiPositionVerdict(false, tick, distinctThisTick, buffer);
        }
        // Écarts publiés pour toute position distincte, quel que soit le verdict.
        double observedDeltaY = y - lastY;
        double observedDeltaHorizontal = Math.hypot(x - lastX, z - lastZ);
        sondeDeltaY = observedDeltaY;
        sondeDeltaHorizontal = observedDeltaHorizontal;
        // La position courante devient la référence de la suivante.
        lastX = x;
        lastY = y;
        lastZ = z;
        distinctThisTick++;
        double absDeltaY = Math.abs(observedDeltaY);
        // A violation needs horizontal movement of at most 0.001 and a vertical change above 0 and
        // at most 0.25. For example, y 64.0 → 64.2 at the same x and z is a violation, while a
        // rise of 0.3 is not.
        if (observedDeltaHorizontal > DXZ_MAX_PACKET_JUMP
                || absDeltaY <= 0d || absDeltaY > DY_MAX_PACKET_JUMP) {
            return new MultiPositionVerdict(false, tick, distinctThisTick, buffer);
        }
        // Une seule violation comptée par tick.
        if (violatedThisTick) {
            return new MultiPositionVerdict(false, tick, distinctThisTick, buffer);
        }
        violatedThisTick = true;
        // The buffer rises by at most one per tick, and a gap of exactly 30 000 ms still
        // increments it.
        buffer = nowMillis - lastViolationMillis <= DECAY_MILLIS ? buffer + 1 : 1;
        lastViolationMillis = nowMillis;
        boolean flagged = latch.rising(buffer >= FLAG_COUNT);
        if (flagged) {
            // A later signal before pollTickEnd overwrites the pending report.
            reportPending = true;
            reportTick = tick;
            reportBuffer = buffer;
            reportDistinctAtFlag = distinctThisTick;
            reportDeltaY = observedDeltaY;
            reportDeltaHorizontal = observedDeltaHorizontal;
            reportX = x;
            reportY = y;
            reportZ = z;
            reportMillis = nowMillis;
        }
        return new MultiPositionVerdict(flagged, tick, distinctThisTick, buffer);
    }

    /** Nombre de positions distinctes vues au tick courant. */
    public int distinctThisTick() {
        return distinctThisTick;
    }

    /** Dernier écart vertical observé entre deux positions distinctes d'un même tick. */
    public double sondeDeltaY() {
        return sondeDeltaY;
    }

    public double sondeDeltaHorizontal() {
        return sondeDeltaHorizontal;
    }

    /** Le buffer courant. */
    public int buffer() {
        return buffer;
    }

    /** Le rapport en attente, vidé à la lecture ; null s'il n'y en a pas. */
    public MultiPositionReport pollTickEnd() {
        if (!reportPending) {
            return null;
        }
        reportPending = false;
        // Compte vivant si le tick du signal est toujours en cours, sinon celui figé au signal.
        int reached = hasPositionThisTick && currentTick == reportTick ? distinctThisTick : reportDistinctAtFlag;
        return new MultiPositionReport(reportTick, reached, reportBuffer,
                reportDeltaY, reportDeltaHorizontal, reportX, reportY, reportZ, reportMillis);
    }
}
