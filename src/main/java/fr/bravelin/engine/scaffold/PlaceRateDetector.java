package fr.bravelin.engine.scaffold;

import fr.bravelin.engine.ThresholdLatch;

import java.util.HashSet;
import java.util.Set;

/**
 * Débit de pose du Scaffold : positions distinctes posées par tick de combat.
 */
public final class PlaceRateDetector {

    /**
     * This start value forces the first call into the new-tick branch. Since tickCounted is false
     * there, that branch also resets the series.
     */
    private long currentTick = Long.MIN_VALUE;
    private final Set<Long> positionsThisTick = new HashSet<>();

    /** Le tick courant a-t-il déjà compté dans la série. */
    private boolean tickCounted;

    /** L'abus flagrant a-t-il déjà été signalé ce tick. */
    private boolean blatantCounted;

    /** Nombre de ticks consécutifs en dépassement. */
    private int violatingTickStreak;

    /** Maximum de positions distinctes sur un tick de la série. */
    private int positionsMaxSerie;

    /** Front montant du seuil de série. */
    private final ThresholdLatch rateLatch = new ThresholdLatch();

    /**
     * Enregistre une pose et évalue le débit du tick.
     *
     * <p>À {@link ScaffoldArbiter#BLATANT_DISTINCT_POSITIONS} positions distinctes, signalement
     * immédiat, une fois par tick. À partir de {@link ScaffoldArbiter#FLAG_MIN_DISTINCT_POSITIONS},
     * le tick compte dans la série, qui signale au front montant de
     * {@link ScaffoldArbiter#FLAG_STREAK} ticks consécutifs.
     */
    public ScaffoldVerdict onPlace(long combatTick, long encodedPos) {
        if (combatTick != currentTick) {
            // La série ne continue que si le tick précédent a compté et qu'il
            // précède immédiatement celui-ci.
            if (!tickCounted || combatTick != currentTick + 1) {
                // Example: ticks 10 and 11, both counted, keep the series going. Jumping to 12, or
                // reaching 11 with fewer than 3 positions, starts it over.
                violatingTickStreak = 0;
                positionsMaxSerie = 0;
                rateLatch.reset();
            }
            positionsThisTick.clear();
            tickCounted = false;
            blatantCounted = false;
            currentTick = combatTick;
        }

        // Ensemble plafonné : au-delà du seuil flagrant, le compte exact est inutile.
        if (positionsThisTick.size() < ScaffoldArbiter.MAX_TRACKED_POSITIONS_PER_TICK) {
            // Once 8 positions are held, new ones are dropped and n stays at 8. Repeating a
            // position never raises n.
            positionsThisTick.add(encodedPos);
        }
        int n = positionsThisTick.size();
        positionsMaxSerie = Math.max(positionsMaxSerie, n);

        // n grows by at most one per call, so a tick always passes 3, and is counted in the
        // series, before it reaches 6.
        if (n >= ScaffoldArbiter.BLATANT_DISTINCT_POSITIONS) {
            if (blatantCounted) {
                return ScaffoldVerdict.NONE; // un seul signalement par tick
            }
            blatantCounted = true;
            return new ScaffoldVerdict(true, ScaffoldVerdict.Motif.RATE,
                violatingTickStreak, positionsMaxSerie,
                0.0, 0.0, 0.0, -1);
        }

        if (!tickCounted && n >= ScaffoldArbiter.FLAG_MIN_DISTINCT_POSITIONS) {
            tickCounted = true;
            violatingTickStreak++;
            // With FLAG_STREAK 2, the second consecutive counted tick flags. The latch keeps later
            // ticks of the same series from flagging again until a break resets it.
            if (rateLatch.rising(violatingTickStreak >= ScaffoldArbiter.FLAG_STREAK)) {
                return new ScaffoldVerdict(true, ScaffoldVerdict.Motif.RATE,
                    violatingTickStreak, positionsMaxSerie,
                    0.0, 0.0, 0.0, -1);
            }
        }
        return ScaffoldVerdict.NONE;
    }

    public void reset() {
        currentTick = Long.MIN_VALUE;
        positionsThisTick.clear();
        tickCounted = false;
        blatantCounted = false;
        violatingTickStreak = 0;
        positionsMaxSerie = 0;
        rateLatch.reset();
    }

    // --- Introspection -------------------------------------

    /** Positions distinctes (plafonnées) enregistrées sur le tick courant. */
    public int distinctThisTick() {
        return positionsThisTick.size();
    }

}
