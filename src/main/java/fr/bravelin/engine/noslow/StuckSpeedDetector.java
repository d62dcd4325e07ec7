package fr.bravelin.engine.noslow;

import fr.bravelin.engine.ThresholdLatch;

/**
 * Détecteur NoSlow : récidive de vitesse au-dessus de la borne autorisée tant que l'état bloquant est
 * déclaré de façon stricte. Une exemption, une remise à zéro ou un état non strict remettent les streaks
 * à zéro.
 */
public final class StuckSpeedDetector {

    public static final int FLAG_THRESHOLD = 4;

    /** Ticks d'état bloquant ignorés après une exemption. */
    public static final int EXEMPT_GRACE_TICKS = 20;

    /**
     * Ticks d'analyse consommés sans évaluation à l'entrée en état bloquant (aucun avancement de streak).
     */
    public static final int BURN_IN_TICKS = 1;

    private int inStuckStreak;
    private int suspectStreak;
    private int graceTicks;
    private final ThresholdLatch latch = new ThresholdLatch();

    /**
     * Shorthand with no abstention reason and no stats, so skipped ticks are recorded nowhere.
     */
    public StuckSpeedVerdict onTick(
        boolean strictInStuck,
        double observedSpeed,
        double bound,
        boolean exempt,
        boolean reset,
        int flagThreshold
    ) {
        return onTick(
            strictInStuck,
            observedSpeed,
            bound,
            exempt,
            reset,
            flagThreshold,
            StuckAbstention.AUCUNE,
            null,
            0L
        );
    }

    /**
     * Tick avec seuil injecté, motif d'abstention et statistiques optionnelles.
     *
     * @param motifAdaptateur motif d'abstention fourni par l'appelant ; {@code null} ou
     *     {@link StuckAbstention#AUCUNE} sont comptés comme {@link StuckAbstention#MOTIF_MANQUANT}
     * @param stats statistiques alimentées à chaque tick ; peut être {@code null}
     * @param nowMillis horodatage transmis aux statistiques
     */
    public StuckSpeedVerdict onTick(
        boolean strictInStuck,
        double observedSpeed,
        double bound,
        boolean exempt,
        boolean reset,
        int flagThreshold,
        StuckAbstention motifAdaptateur,
        StuckShadowStats stats,
        long nowMillis
    ) {
        // Exemption wins over reset and strictness. Its 20-tick grace counts down only on later
        // strict, non-reset ticks, and those two do not clear it.
        if (exempt) {
            graceTicks = EXEMPT_GRACE_TICKS;
            inStuckStreak = 0;
            suspectStreak = 0;
            latch.reset();
            return abstenu(motifAdaptateur, stats, nowMillis, bound);
        }
        if (reset || !strictInStuck) {
            inStuckStreak = 0;
            suspectStreak = 0;
            latch.reset();
            return abstenu(motifAdaptateur, stats, nowMillis, bound);
        }
        if (graceTicks > 0) {
            graceTicks--;
            inStuckStreak = 0;
            suspectStreak = 0;
            latch.reset();
            // While grace runs, the caller's reason is replaced by GARDE_EXEMPTION.
            return abstenu(StuckAbstention.GARDE_EXEMPTION, stats, nowMillis, bound);
        }
        // With BURN_IN_TICKS = 1, the first strict tick after any reset is consumed, so a flag at
        // threshold 4 needs at least 5 consecutive strict ticks.
        inStuckStreak++;
        if (inStuckStreak <= BURN_IN_TICKS) {
            return abstenu(StuckAbstention.BURN_IN, stats, nowMillis, bound);
        }
        // An excess of exactly 0.0 counts as within the bound.
        double excess = observedSpeed - bound;
        if (excess > 0.0) {
            suspectStreak++;
        } else {
            suspectStreak = 0;
        }
        // Une vitesse dans la borne remet la récidive à zéro.
        int streak = suspectStreak;
        // Seul le front montant du franchissement du seuil produit un flag.
        boolean flagged = latch.rising(suspectStreak >= flagThreshold);
        // Only evaluated ticks reach onEvaluation and onVerdict; every other path goes through
        // abstenu.
        if (stats != null) {
            stats.onEvaluation(observedSpeed, bound, nowMillis);
            stats.onVerdict(streak, nowMillis);
            if (flagged) {
                stats.onFlag(nowMillis);
            }
        }
        return new StuckSpeedVerdict(true, flagged, streak, excess, bound);
    }

    /**
     * A null or AUCUNE reason is reported as MOTIF_MANQUANT. The result is always a skipped
     * verdict with streak 0.
     */
    private static StuckSpeedVerdict abstenu(StuckAbstention motif, StuckShadowStats stats, long nowMillis, double bound) {
        if (stats != null) {
            stats.onAbstention(
                motif != null && motif != StuckAbstention.AUCUNE ? motif : StuckAbstention.MOTIF_MANQUANT,
                nowMillis
            );
        }
        return StuckSpeedVerdict.skipped(bound);
    }

}
