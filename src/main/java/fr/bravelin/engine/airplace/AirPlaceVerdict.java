package fr.bravelin.engine.airplace;

/** Verdict d'une pose rendu par {@link AirPlaceArbiter} ; {@code flagged} est vrai dès que
 *  {@code streakApres} atteint {@link AirPlaceArbiter#FLAG_STREAK}. */
public record AirPlaceVerdict(boolean flagged, AirPlaceAbstention motif, int streakApres) {

    /**
     * True for every unabstained pose, flagged or not.
     */
    public boolean evalue() {
        return motif == AirPlaceAbstention.AUCUNE;
    }
}
