// Partie du serveur stand-in (pas Paper) : le scheduler. Les tâches synchrones tournent sur le thread
// principal, tick par tick, quand le serveur avance (avancer() d'un test, ou la boucle à 20 TPS) ;
// les tâches asynchrones sur un pool de vrais threads, leurs délais en ticks de 50 ms.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Ordonnanceur implements BukkitScheduler {
    private static final long MS_PAR_TICK = 50;

    private final AtomicInteger prochainId = new AtomicInteger(1);
    private final Map<Integer, Tache> taches = new ConcurrentHashMap<>();
    private final AtomicInteger asyncEnCours = new AtomicInteger();
    private final Queue<Runnable> duServeur = new ConcurrentLinkedQueue<>();
    private final ScheduledThreadPoolExecutor pool;
    private volatile long tick;
    private volatile Thread principal;

    private final Logger journal;

    Ordonnanceur(Logger journal) {
        this.journal = journal;
        AtomicInteger n = new AtomicInteger();
        pool = new ScheduledThreadPoolExecutor(4, r -> {
            Thread t = new Thread(r, "Ordonnanceur async " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        pool.setRemoveOnCancelPolicy(true);
    }

    private final class Tache implements BukkitTask, Runnable {
        final int id = prochainId.getAndIncrement();
        final Plugin plugin;
        final Runnable travail;
        final boolean async;
        final long periode;
        volatile long prochainTick;
        volatile boolean annulee;
        volatile ScheduledFuture<?> futur;

        Tache(Plugin plugin, Runnable travail, boolean async, long delai, long periode) {
            this.plugin = plugin;
            this.travail = travail;
            this.async = async;
            this.periode = periode;
            this.prochainTick = tick + Math.max(delai, 0);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            annulee = true;
            taches.remove(id);
            ScheduledFuture<?> f = futur;
            if (f != null && f.cancel(false) && periode < 0) asyncEnCours.decrementAndGet();
        }

        /** Une exécution ; une exception est journalisée comme sur un serveur, jamais propagée. */
        @Override
        public void run() {
            try {
                if (!annulee) travail.run();
            } catch (Throwable t) {
                journal.log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " v"
                        + plugin.getDescription().getVersion() + " generated an exception", t);
            } finally {
                if (periode < 0) {
                    taches.remove(id);
                    if (async) asyncEnCours.decrementAndGet();
                }
            }
        }
    }

    private Tache planifier(Plugin plugin, Runnable travail, boolean async, long delai, long periode) {
        if (plugin == null || travail == null) throw new IllegalArgumentException("plugin et tâche requis");
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Tache t = new Tache(plugin, travail, async, delai, periode);
        taches.put(t.id, t);
        if (async) {
            if (periode < 0) {
                asyncEnCours.incrementAndGet();
                t.futur = pool.schedule(t, Math.max(delai, 0) * MS_PAR_TICK, TimeUnit.MILLISECONDS);
            } else {
                t.futur = pool.scheduleAtFixedRate(t, Math.max(delai, 0) * MS_PAR_TICK,
                        Math.max(periode, 1) * MS_PAR_TICK, TimeUnit.MILLISECONDS);
            }
        }
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return planifier(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return planifier(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return planifier(plugin, task, false, delay, Math.max(period, 1));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return planifier(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return planifier(plugin, task, true, delay, Math.max(period, 1));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> futur = new FutureTask<>(task);
        planifier(plugin, futur, false, 0, -1);
        return futur;
    }

    @Override
    public void cancelTask(int taskId) {
        Tache t = taches.get(taskId);
        if (t != null) t.cancel();
    }

    /** Annule les tâches d'un plug-in (quand il est désactivé). */
    void annulerTaches(Plugin plugin) {
        for (Tache t : taches.values()) {
            if (t.plugin == plugin) t.cancel();
        }
    }

    /** Le thread courant devient le thread principal. */
    void prendreThreadPrincipal() {
        principal = Thread.currentThread();
    }

    boolean estThreadPrincipal() {
        return Thread.currentThread() == principal;
    }

    long tickCourant() {
        return tick;
    }

    /** Travail du serveur lui-même (une ligne de la console), fait au début du tick suivant. */
    void executerSurPrincipal(Runnable travail) {
        duServeur.add(travail);
    }

    /**
     * Un tick : exécute, sur le thread courant, le travail du serveur puis les tâches synchrones
     * échues, dans l'ordre de leur échéance.
     */
    void executerTick() {
        long maintenant = ++tick;
        Runnable travail;
        while ((travail = duServeur.poll()) != null) {
            try {
                travail.run();
            } catch (Throwable t) {
                journal.log(Level.SEVERE, "Exception on the server thread", t);
            }
        }
        List<Tache> echues = new ArrayList<>();
        for (Tache t : taches.values()) {
            if (!t.async && !t.annulee && t.prochainTick <= maintenant) echues.add(t);
        }
        echues.sort(Comparator.comparingLong((Tache t) -> t.prochainTick).thenComparingInt(t -> t.id));
        for (Tache t : echues) {
            if (t.annulee) continue;
            if (t.periode > 0) t.prochainTick = maintenant + t.periode;
            t.run();
        }
    }

    /**
     * Attend que les tâches asynchrones ponctuelles déjà demandées (et celles qu'elles demandent à
     * leur tour) soient finies ; les tâches répétées ne comptent pas.
     *
     * @return false si elles tournent encore après {@code delaiMs}
     */
    boolean attendreAsync(long delaiMs) {
        long fin = System.currentTimeMillis() + delaiMs;
        while (asyncEnCours.get() > 0) {
            if (System.currentTimeMillis() > fin) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Annule tout et arrête les threads asynchrones (en leur laissant quelques secondes pour finir). */
    void arreter() {
        for (Tache t : taches.values()) t.cancel();
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
