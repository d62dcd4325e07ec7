/*
 * Flags a tick in which attacks reach more than one entity. The first attacked entity is
 * remembered per tick, and the first attack on any other entity in that tick sets the flag, once
 * per tick. When a flagged tick closes, its report waits for pollTickEnd, and a second flagged
 * tick closing before a poll replaces it.
 */
package fr.bravelin.engine.combat;

public final class MultiTargetDetector {

    public static final int MAX_CIBLES_MESUREES = 16;

    private long currentTick;
    private int firstEntityId;
    private boolean hasFirst;

    /**
     * Holds the distinct targets of the current tick, counting the first; at most 16 are kept, so
     * reports cap there.
     */
    private final int[] ciblesDuTick = new int[MAX_CIBLES_MESUREES];
    private int nCibles;

    private MultiTargetReport enAttente;
    private boolean flaggedThisTick;
    private int secondeCible;

    public MultiTargetVerdict onAttack(long tick, int entityId) {
        if (!hasFirst || tick != currentTick) {
            cloreTick();
            currentTick = tick;
            firstEntityId = entityId;
            hasFirst = true;
            flaggedThisTick = false;
            nCibles = 0;
            memoriser(entityId);
            return new MultiTargetVerdict(false, entityId, entityId);
        }

        memoriser(entityId);
        if (entityId != firstEntityId) {
            if (flaggedThisTick) {
                return new MultiTargetVerdict(false, firstEntityId, entityId);
            }
            flaggedThisTick = true;
            secondeCible = entityId;
            return new MultiTargetVerdict(true, firstEntityId, entityId);
        }
        return new MultiTargetVerdict(false, firstEntityId, entityId);
    }

    private void memoriser(int entityId) {
        for (int i = 0; i < nCibles; i++) {
            if (ciblesDuTick[i] == entityId) {
                return;
            }
        }
        if (nCibles < MAX_CIBLES_MESUREES) {
            ciblesDuTick[nCibles++] = entityId;
        }
    }

    private void cloreTick() {
        if (flaggedThisTick) {
            // nCibles includes the first target, so a flagged tick reports at least two.
            enAttente = new MultiTargetReport(currentTick, nCibles, firstEntityId, secondeCible);
        }
        flaggedThisTick = false;
    }

    public MultiTargetReport pollTickEnd() {

        cloreTick();
        MultiTargetReport rapport = enAttente;
        enAttente = null;
        return rapport;
    }
}
