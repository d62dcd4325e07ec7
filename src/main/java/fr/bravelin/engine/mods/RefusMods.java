package fr.bravelin.engine.mods;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

/**
 * Les refus comptés mod par mod depuis la dernière lecture, puis remis à zéro à la lecture.
 *
 * <p>Le compte se fait sans verrou : la lecture met une nouvelle carte en service par un échange
 * atomique et lit la précédente. Les mods distincts d'une période s'arrêtent à {@link #MODS_MAX}.
 */
public final class RefusMods {
    public RefusMods() {}

    /** Au-delà, un nouveau mod de la période est ignoré plutôt que d'emplir la mémoire. */
    public static final int MODS_MAX = 200;

    private final AtomicReference<ConcurrentHashMap<String, LongAdder>> courant =
            new AtomicReference<>(new ConcurrentHashMap<>());

    /** Compte un refus pour chacun des mods donnés. */
    public void compter(Collection<String> mods) {
        if (mods == null) {
            return;
        }
        // The map is read once, so every mod of one call is counted in the same period.
        ConcurrentHashMap<String, LongAdder> carte = courant.get();
        for (String mod : mods) {
            if (mod == null || mod.isBlank()) {
                continue;
            }
            // les noms trop longs sont tronqués à 128 caractères
            String nom = mod.length() > 128 ? mod.substring(0, 128) : mod;
            LongAdder compteur = carte.get(nom);
            if (compteur == null) {
                // The bound applies only to new names. A mod already in the map is still counted
                // when the map is full.
                if (carte.size() >= MODS_MAX) {
                    continue; // carte pleine : le nouveau mod est ignoré
                }
                // computeIfAbsent makes two threads adding the same new name share a single
                // counter.
                compteur = carte.computeIfAbsent(nom, k -> new LongAdder());
            }
            compteur.increment();
        }
    }

    /**
     * Rend les refus comptés depuis la dernière lecture et remet le compte à zéro. Le
     * remplacement et la lecture de la carte sont un échange atomique ; seuls les comptes non
     * nuls sont rendus, triés par nom de mod.
     */
    public Map<String, Long> extraire() {
        ConcurrentHashMap<String, LongAdder> ancienne = courant.getAndSet(new ConcurrentHashMap<>());
        // The TreeMap gives the ordering by mod name.
        Map<String, Long> out = new TreeMap<>();
        ancienne.forEach((mod, n) -> {
            long v = n.sum();
            // A counter can read zero if it was created but not yet incremented when the map was
            // read.
            if (v > 0) {
                out.put(mod, v);
            }
        });
        return out;
    }
}
