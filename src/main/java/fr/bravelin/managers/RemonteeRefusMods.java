package fr.bravelin.managers;

import fr.bravelin.Observer;

import java.util.Map;

import org.bukkit.Bukkit;

/**
 * Remonte périodiquement vers la télémétrie les refus comptés par la gate
 * des mods, avec le début et la fin de la fenêtre couverte.
 */
public final class RemonteeRefusMods {

    /** 6000 ticks, soit 5 minutes. */
    private static final long PERIODE_TICKS = 6000L;

    private final Observer plugin;
    private int tache = -1;
    private volatile long debutFenetre = System.currentTimeMillis();

    public RemonteeRefusMods(Observer plugin) {
        this.plugin = plugin;
    }

    /** Démarre la remontée périodique asynchrone. Idempotent. */
    public void demarrer() {
        if (tache != -1) return;
        // La première fenêtre commence au démarrage de la remontée.
        debutFenetre = System.currentTimeMillis();
        tache = Bukkit.getScheduler()
                .runTaskTimerAsynchronously(plugin,
                        this::remonter, PERIODE_TICKS, PERIODE_TICKS)
                .getTaskId();
    }

    /** Arrête la remontée. */
    public void arreter() {
        if (tache != -1) {
            Bukkit.getScheduler().cancelTask(tache);
            tache = -1;
        }
    }

    private void remonter() {
        long fin = System.currentTimeMillis();
        long debut = debutFenetre;
        // La fenêtre suivante commence à la fin de celle-ci.
        debutFenetre = fin;
        Map<String, Long> comptes = plugin.getModGate().extraireRefus();
        if (comptes.isEmpty()) return; // rien à remonter
        // Sans gestionnaire de télémétrie (telemetry.enabled: false), rien n'est envoyé.
        TelemetryManager telemetrie = plugin.getTelemetryManager();
        if (telemetrie != null) telemetrie.envoyerRefusMods(comptes, debut, fin);
    }
}
