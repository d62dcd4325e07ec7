package fr.bravelin.engine.combat;

/**
 * Appariement attaque/swing du bras principal. Une attaque reste en attente jusqu'au
 * swing suivant ; une seconde attaque sans swing intermédiaire, ou un swing arrivé à un
 * tick postérieur à l'attaque en attente, flagge avec le tick de cette attaque pour preuve.
 */
public final class SwingPairDetector {

    private boolean hasPending;
    private long pendingAttackTick;

    /**
     * Observe une attaque au tick {@code tick}. Si une attaque était déjà en attente sans
     * swing, le verdict flagge et porte le tick de l'attaque précédente.
     */
    public SwingPairVerdict onAttack(long tick) {
        // Read the pending state before it is overwritten below.
        boolean flagged = hasPending;
        // The evidence is the earlier unswung attack; with nothing pending, the current tick
        // stands in.
        long evidenceTick = hasPending ? pendingAttackTick : tick;
        hasPending = true;
        pendingAttackTick = tick;
        return new SwingPairVerdict(flagged, evidenceTick, tick);
    }

    /**
     * Observe un swing du bras principal. Sans attaque en attente, rien n'est flaggé ;
     * sinon l'attaque est consommée et le verdict flagge si le swing arrive à un tick
     * postérieur à celui de l'attaque.
     */
    public SwingPairVerdict onMainHandSwing(long tick) {
        if (!hasPending) {
            // A swing with no pending attack is neither flagged nor remembered.
            return new SwingPairVerdict(false, tick, tick);
        }
        long attackTick = pendingAttackTick;
        hasPending = false;
        // A swing on the same tick as the attack passes: attack at 10, swing at 10 is fine, swing
        // at 11 flags.
        boolean flagged = tick > attackTick;
        return new SwingPairVerdict(flagged, attackTick, tick);
    }
}
