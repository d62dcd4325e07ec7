/*
 * Result of UseCadenceArbiter.juge; evalue is true only when no abstention blocked the judgement.
 */
package fr.bravelin.engine.usecadence;

public record UseCadenceVerdict(boolean flagged, UseCadenceArbiter.Abstention motif, int streakApres) {

    public boolean evalue() {
        return motif == UseCadenceArbiter.Abstention.AUCUNE;
    }
}
