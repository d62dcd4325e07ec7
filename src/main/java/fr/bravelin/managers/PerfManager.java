package fr.bravelin.managers;

import fr.bravelin.Observer;
import fr.bravelin.engine.perf.Agregat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;

/**
 * Analyse de performance d'Observer.
 *
 * <p>Deux signaux, chacun dans un {@link Agregat} (fenêtre glissante {@value FENETRE_TICKS} ticks) :
 * <ul>
 *   <li><b>Période de tick</b> — temps écoulé entre deux ticks serveur successifs.</li>
 *   <li><b>Coût du plugin</b> — travail d'Observer sur le thread principal, cumulé via
 *       {@link #ajouterCoutMainThread(long)} et relevé à chaque tick.</li>
 * </ul>
 *
 * <p>Une tâche asynchrone, toutes les {@value PERIODE_TICKS} ticks, résume puis vide les deux fenêtres et envoie
 * p50/p95/max à la télémétrie, avec le nombre de joueurs et la mémoire.
 */
public class PerfManager {

    /** Fenêtre glissante : ~5 min de jeu. */
    private static final int FENETRE_TICKS = 6_000;
    /** Agrégation + envoi toutes les 5 min. */
    private static final long PERIODE_TICKS = 6_000L;

    private final Observer plugin;
    /**
     * Both signals keep windows of the same size, so their summaries cover the same stretch of
     * ticks.
     */
    private final Agregat periodeTick = new Agregat(FENETRE_TICKS);
    private final Agregat coutPlugin = new Agregat(FENETRE_TICKS);
    /** Nanos cumulés sur le thread principal depuis la dernière mesure. */
    private final AtomicLong nanosDuTick = new AtomicLong();
    /** Joueurs en ligne — lu dans le tick, consommé dans la tâche async. */
    private volatile int joueurs;
    /** Instant du tick précédent ; 0 = pas encore de mesure. */
    private long dernierTickNanos;
    /**
     * -1 means "not scheduled". This lets arreter run safely before demarrer and more than once.
     */
    private int tacheMesure = -1;
    private int tacheEnvoi = -1;

    public PerfManager(Observer plugin) {
        this.plugin = plugin;
    }

    /** L'analyse est activée par défaut ; {@code perf.enabled: false} la coupe. */
    private boolean actif() {
        return plugin.getConfig().getBoolean("perf.enabled", true);
    }

    /** Lance la mesure à chaque tick et l'envoi périodique, si l'analyse est activée. */
    public void demarrer() {
        if (!actif()) {
            plugin.debug("Analyse de performance désactivée (perf.enabled: false).");
            return;
        }
        // A delay of 1 and a period of 1 run mesurerTick on the main thread once per tick.
        tacheMesure = Bukkit.getScheduler().runTaskTimer(plugin, this::mesurerTick, 1L, 1L).getTaskId();
        // The first send comes one full period after start, so the window has had time to fill.
        tacheEnvoi = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::envoyer, PERIODE_TICKS, PERIODE_TICKS).getTaskId();
    }

    public void arreter() {
        if (tacheMesure != -1) { Bukkit.getScheduler().cancelTask(tacheMesure); tacheMesure = -1; }
        if (tacheEnvoi != -1) { Bukkit.getScheduler().cancelTask(tacheEnvoi); tacheEnvoi = -1; }
    }

    /** Ajoute {@code nanos} de travail d'Observer sur le thread principal, relevés au tick suivant. */
    public void ajouterCoutMainThread(long nanos) {
        // getAndSet in mesurerTick reads and resets in one atomic step, so nanos added meanwhile
        // are neither lost nor counted twice.
        nanosDuTick.addAndGet(nanos);
    }

    /** Chaque tick : enregistre la période depuis le tick précédent et le coût cumulé du plugin (en µs). */
    private synchronized void mesurerTick() {
        long maintenant = System.nanoTime();
        // The first tick has no predecessor, so only the plugin cost is recorded for it.
        if (dernierTickNanos != 0L) {
            // Stored in microseconds: a 50 ms tick period is recorded as 50_000.
            periodeTick.enregistrer((maintenant - dernierTickNanos) / 1000L);
        }
        dernierTickNanos = maintenant;
        // Integer division truncates: under 1000 ns of work in a tick is recorded as 0.
        coutPlugin.enregistrer(nanosDuTick.getAndSet(0L) / 1000L);
        // Written here on the main thread and read by the async task; volatile makes the latest
        // value visible there.
        joueurs = Bukkit.getOnlinePlayers().size();
    }

    /** Async : résume et vide les fenêtres, puis envoie le résumé ; rien n'est envoyé sans mesure de tick. */
    private void envoyer() {
        Agregat.Resume tick;
        Agregat.Resume cout;
        synchronized (this) {
            tick = periodeTick.resume();
            cout = coutPlugin.resume();
            periodeTick.vider();
            coutPlugin.vider();
        }
        // Both windows are emptied even when nothing is sent, so the next period starts fresh.
        if (tick == null) return;

        Runtime rt = Runtime.getRuntime();
        Map<String, Object> corps = new LinkedHashMap<>();
        // Statistiques brutes de la fenêtre (JSON camelCase).
        corps.put("tickP50Micros", tick.p50());
        corps.put("tickP95Micros", tick.p95());
        corps.put("tickMaxMicros", tick.max());
        corps.put("ticksMesures", tick.retenues());
        corps.put("ticksTotal", tick.total());
        if (cout != null) {
            corps.put("pluginP50Micros", cout.p50());
            corps.put("pluginP95Micros", cout.p95());
            corps.put("pluginMaxMicros", cout.max());
        }
        corps.put("joueurs", joueurs);
        // Bytes to MiB by integer division: 1_610_612_736 bytes gives 1536.
        corps.put("memoireUtiliseeMo", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
        corps.put("memoireMaxMo", rt.maxMemory() / (1024 * 1024));
        corps.put("versionPlugin", plugin.getDescription().getVersion());

        plugin.debug("[Perf] fenêtre : tick p50={} p95={} max={} µs · Observer p50={} p95={} µs · {}/{} ticks · {} joueurs",
                tick.p50(), tick.p95(), tick.max(),
                cout == null ? "—" : cout.p50(), cout == null ? "—" : cout.p95(),
                tick.retenues(), tick.total(), joueurs);

        // Called from the async task, never from the main thread. Sans gestionnaire de
        // télémétrie (telemetry.enabled: false), rien n'est envoyé.
        TelemetryManager telemetrie = plugin.getTelemetryManager();
        if (telemetrie != null) telemetrie.envoyerPerf(corps);
    }
}
