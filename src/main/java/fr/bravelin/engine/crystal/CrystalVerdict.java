package fr.bravelin.engine.crystal;

/** Verdict CRYSTALAURA pour une interaction jugée. */
public record CrystalVerdict(boolean flagged, CrystalAbstention motif, int streakApres) {

    /** Verdict évalué (pas d'abstention). */
    public boolean evalue() {
        // This is false for every abstention, and flagged is then also false.
        return motif == CrystalAbstention.AUCUNE;
    }
}
