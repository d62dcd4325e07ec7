package fr.bravelin.corpus;

/**
 * Instantané de l'état du spool de segments : attente, rejets, évictions,
 * orphelins récupérés, dernier envoi et dernier refus.
 */
public record EtatSpool(
        int enAttente,
        long octetsEnAttente,
        int rejetes,
        long octetsRejetes,
        long evictions,
        long octetsEvinces,
        long orphelinsRecuperes,
        long dernierEnvoiMs,
        long dernierRefusMs,
        String dernierRefusMotif) {

    /**
     * All counters at zero and no refusal reason; times of 0 are shown as "none since startup".
     */
    static final EtatSpool VIDE = new EtatSpool(0, 0L, 0, 0L, 0L, 0L, 0L, 0L, 0L, null);
}
