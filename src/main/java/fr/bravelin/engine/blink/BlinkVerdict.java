package fr.bravelin.engine.blink;

/**
 * Verdict d'une fermeture de fenêtre rendu par {@link BlinkArbiter}. {@code streakApres} est le
 * streak après cette fenêtre ; {@code flagged} est vrai dès qu'il atteint
 * {@link BlinkArbiter#FLAG_STREAK}.
 */
public record BlinkVerdict(boolean flagged, BlinkArbiter.Abstention motif, int streakApres) {

    /**
     * True for short-silence windows too, so evalue() does not mean the streak advanced.
     */
    public boolean evalue() {
        return motif == BlinkArbiter.Abstention.AUCUNE;
    }
}
