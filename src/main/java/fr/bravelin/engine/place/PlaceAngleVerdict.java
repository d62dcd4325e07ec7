/*
 * Judgement result; evaluated exactly when its reason is AUCUNE.
 */
package fr.bravelin.engine.place;

public record PlaceAngleVerdict(boolean flagged, PlaceAngleAbstention motif, int streakApres) {
    public boolean evalue() {
        return motif == PlaceAngleAbstention.AUCUNE;
    }
}
