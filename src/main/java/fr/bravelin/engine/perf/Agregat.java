package fr.bravelin.engine.perf;

import java.util.Arrays;

/**
 * Agrégat sur fenêtre glissante : max, moyenne, p50 et p95 sur les N dernières mesures.
 *
 * <p>N'est pas thread-safe.
 */
public final class Agregat {

    private final long[] anneau;
    private int prochain;
    private int remplis;
    private long totalEnregistre;

    public Agregat(int capacite) {
        if (capacite <= 0) {
            throw new IllegalArgumentException("capacité nulle : l'agrégat ne mesurerait rien");
        }
        this.anneau = new long[capacite];
    }

    /** Enregistre une mesure ; remplace la plus ancienne une fois la fenêtre pleine. */
    public void enregistrer(long valeur) {
        // Once the window is full, prochain always points at the oldest value, which is
        // overwritten next.
        anneau[prochain] = valeur;
        prochain = (prochain + 1) % anneau.length;
        if (remplis < anneau.length) {
            remplis++;
        }
        totalEnregistre++;
    }

    /** Mesures enregistrées depuis le dernier vidage, au-delà même de la fenêtre glissante. */
    public long totalEnregistre() {
        return totalEnregistre;
    }

    /** Mesures encore retenues dans la fenêtre glissante. */
    public int retenues() {
        return remplis;
    }

    /**
     * Also clears totalEnregistre; zeroing the array is not needed for reading, since resume reads
     * only the first remplis slots.
     */
    public void vider() {
        prochain = 0;
        remplis = 0;
        totalEnregistre = 0;
        Arrays.fill(anneau, 0L);
    }

    /** {@code null} tant qu'aucune mesure n'a été enregistrée. */
    public Resume resume() {
        if (remplis == 0) {
            return null;
        }
        // Before wrapping, the first remplis slots are exactly the recorded values; after
        // wrapping, remplis equals the capacity.
        long[] copie = Arrays.copyOf(anneau, remplis);
        Arrays.sort(copie);
        long somme = 0;
        for (long v : copie) {
            somme += v;
        }
        // The mean is integer division, e.g. values 1 and 2 give 1.
        return new Resume(
            remplis,
            totalEnregistre,
            somme / remplis,
            percentile(copie, 50),
            percentile(copie, 95),
            copie[copie.length - 1]
        );
    }

    /** Rang le plus proche (nearest-rank), sans interpolation. */
    private static long percentile(long[] trie, int p) {
        // Example with 4 sorted values: p50 gives ceil(2.0)-1 = index 1, the second smallest; p95
        // gives ceil(3.8)-1 = index 3, the max.
        int index = Math.min(trie.length - 1, Math.max(0, (int) Math.ceil(p / 100.0 * trie.length) - 1));
        return trie[index];
    }

    /** Vue instantanée d'un agrégat. */
    public record Resume(int retenues, long total, long moyenne, long p50, long p95, long max) {}
}
