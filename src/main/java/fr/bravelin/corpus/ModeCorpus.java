/*
 * Records, for each player, a movement recorder and a combat recorder into a local spool capped by
 * a disk budget, and can upload closed segments. demarrer reads the config, builds the CorpusLocal
 * and one daemon executor that first inventories the spool and recovers orphans, then runs
 * CorpusLocal.cycle every second. Upload starts only when coupure returns null. attacher and the
 * detacher methods swap recorders on PlayerData, and closing a detached recorder is queued on that
 * same single thread. arreter runs in a fixed order: interrupt upload, drain the executor, close
 * the remaining recorders on the caller, then stop upload.
 */
package fr.bravelin.corpus;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;

import fr.bravelin.Observer;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.corpus.PlanEnvoi;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Mode corpus : enregistre pour chaque joueur un ruban mouvement et un ruban
 * combat ({@link EnregistreurCorpus}) dans un spool local borné par un budget
 * disque, et téléverse les segments fermés au panel
 * ({@link TeleversementCorpus}) sauf si le téléversement est coupé.
 */
public final class ModeCorpus {

    /**
     * Initial delay and the gap between the end of one cycle and the start of the next, because
     * the cycle is scheduled with a fixed delay.
     */
    private static final long TIC_MS = 1000L;
    /**
     * Longest wait in arreter for the executor to finish its queued tasks before the remaining
     * recorders are closed on the calling thread.
     */
    private static final long GRACE_ARRET_MS = 5_000L;

    private final Observer plugin;
    private final Supplier<String> clePanel;
    // Écrit à l'allumage, lu depuis plusieurs fils.
    private volatile CorpusLocal local;
    /**
     * Set in demarrer and read only by etat, to print the segment length and the disk budget.
     */
    private CorpusLocal.Reglages reglages;
    /**
     * Null before demarrer and after arreter; enAsynchrone reads it once, so a concurrent arreter
     * cannot make it null between the check and the use.
     */
    private ScheduledExecutorService fil;
    // Null si le téléversement est coupé ou arrêté.
    private volatile TeleversementCorpus televersement;
    // Motif de la coupure, ou null si rien ne s'oppose au téléversement.
    private volatile String coupure;

    /**
     * Nothing is opened here: the key supplier is only handed to the upload in demarrer, which
     * reads it there.
     */
    public ModeCorpus(Observer plugin, Supplier<String> clePanel) {
        this.plugin = plugin;
        this.clePanel = clePanel;
    }

    /**
     * Motif de coupure du téléversement, ou null si l'envoi et la liaison au
     * panel sont tous deux permis.
     */
    static String coupure(boolean upload, boolean liaisonAutorisee) {
        // The upload switch is checked first, so coupure(false, false) gives the upload motive,
        // not the remote one.
        if (!upload) {
            return "corpus.upload: false";
        }
        // With upload on, coupure(true, true) returns null and coupure(true, false) returns the
        // remote motive.
        return liaisonAutorisee ? null : "remote.enabled: false";
    }

    public boolean actif() {
        // Becomes true once demarrer passes the enabled check; arreter does not clear local.
        return local != null;
    }

    /** Le spool réel, si le mode tourne. */
    public SpoolCorpus spool() {
        // local is read once, so the null check and the call see the same instance.
        CorpusLocal l = local;
        return l != null ? l.spool() : null;
    }

    /** Allume le mode corpus et attache les joueurs déjà connectés. */
    public void demarrer() {
        // Off by default; returning here leaves local, fil and televersement null, which every
        // other method checks.
        if (!plugin.getConfig().getBoolean("corpus.enabled", false)) {
            return;
        }
        int segmentMinutes = plugin.getConfig().getInt("corpus.segment-minutes", 10);
        int diskMaxMb = plugin.getConfig().getInt("corpus.disk-max-mb", 512);
        // The raw minutes and megabytes go through Reglages.depuis; the log and status lines then
        // read the derived values back, e.g. dureeSegmentMs / 60000 for minutes.
        reglages = CorpusLocal.Reglages.depuis(segmentMinutes, diskMaxMb);
        Path racine = plugin.getDataFolder().toPath().resolve("corpus");
        CorpusLocal l = new CorpusLocal(racine, reglages, System::currentTimeMillis,
                message -> plugin.getLogger().warning(message));
        // Published before the executor exists, so attacher can already open recorders that wait
        // for the first cycle.
        local = l;
        // Fil démon unique, de basse priorité, pour toutes les écritures.
        fil = Executors.newSingleThreadScheduledExecutor(tache -> {
            Thread thread = new Thread(tache, "Observer-corpus");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        // Submitted before the periodic cycle, which waits TIC_MS; with one thread, inventory and
        // orphan recovery finish before any cycle runs.
        fil.execute(() -> sansLever(() -> {
            l.spool().etablirInventaire();
            l.recupererOrphelins();
        }));
        // sansLever catches everything, because a scheduled periodic task that throws stops being
        // run.
        fil.scheduleWithFixedDelay(() -> sansLever(l::cycle), TIC_MS, TIC_MS, TimeUnit.MILLISECONDS);
        // With the defaults (upload true, remote false), upload is cut with the remote motive.
        coupure = coupure(
                plugin.getConfig().getBoolean("corpus.upload", true),
                plugin.getConfig().getBoolean("remote.enabled", false));
        if (coupure == null) {
            // Created only when nothing cuts the upload; otherwise televersement stays null, and
            // etat and arreter test for that.
            televersement = new TeleversementCorpus(l.spool(), clePanel,
                    System::currentTimeMillis,
                    message -> plugin.getLogger().warning(message),
                    plugin.getConfig().getString("remote.panel-url", "https://panel.example"));
            televersement.demarrer();
        }
        // Joueurs déjà connectés (rechargement) : aucun join ne passera pour eux.
        for (Player joueur : Bukkit.getOnlinePlayers()) {
            // getData may return null; attacher ignores a null data.
            attacher(joueur, plugin.getPlayerDataManager().getData(joueur));
        }
        plugin.getLogger().info("Mode corpus allumé : rubans mouvement et combat de tous "
                + "les joueurs, segments de " + reglages.dureeSegmentMs() / 60_000L
                + " min, budget disque de " + reglages.budgetOctets() / (1024 * 1024)
                + " Mo, dans " + racine + ". " + (coupure == null
                ? "Les segments fermés sont téléversés au panel."
                : "Rien n'est téléversé (" + coupure
                        + ") : les segments restent ici."));
    }

    /**
     * Branche les rubans d'un joueur qui n'en a pas encore, mouvement et
     * combat séparément. Un ruban déjà branché est laissé tel quel.
     */
    public void attacher(Player joueur, PlayerData data) {
        CorpusLocal l = local;
        if (l == null || data == null) {
            return;
        }
        // Each slot is checked on its own: any recorder already set, corpus or not, is kept, and
        // only empty slots get a corpus recorder.
        boolean mouvementLibre = data.getTraceRecorder() == null;
        boolean combatLibre = data.getCombatRecorder() == null;
        if (!mouvementLibre && !combatLibre) {
            return;
        }
        // These defaults stay if a PacketEvents lookup throws; the failure is only logged at debug
        // level.
        String mcVersion = "unknown";
        String clientVersion = "unknown";
        try {
            mcVersion = PacketEvents.getAPI().getServerManager().getVersion().getReleaseName();
            ClientVersion version = PacketEvents.getAPI().getPlayerManager().getClientVersion(joueur);
            if (version != null) {
                clientVersion = version.getReleaseName();
            }
        } catch (Exception e) {
            plugin.debug("Corpus : version PacketEvents indisponible pour {} ({})",
                    joueur.getName(), e.getMessage());
        }
        // The lambda re-reads the player's platform on every call, so a platform known later still
        // reaches the headers built after that.
        Supplier<String> plateforme = () -> PlayerData.nomPlateforme(data.getMiningPlatform());
        if (mouvementLibre) {
            data.setTraceRecorder(l.ouvrirMouvement(joueur.getUniqueId(), mcVersion,
                    clientVersion, plateforme));
        }
        if (combatLibre) {
            data.setCombatRecorder(l.ouvrirCombat(joueur.getUniqueId(), mcVersion,
                    clientVersion, plateforme));
        }
    }

    /** Ferme les deux rubans corpus d'un joueur. */
    public void detacher(PlayerData data) {
        // The two are independent: a player with only one corpus recorder has just that one
        // closed.
        detacherMouvement(data);
        detacherCombat(data);
    }

    /**
     * Débranche le ruban mouvement corpus d'un joueur et le ferme sur le fil
     * du mode.
     */
    public void detacherMouvement(PlayerData data) {
        CorpusLocal l = local;
        if (l == null || data == null) {
            return;
        }
        // The pattern test removes only corpus recorders; any other TraceSink in the slot stays in
        // place.
        if (data.getTraceRecorder() instanceof RubanMouvementCorpus ruban) {
            // The slot is cleared on the caller first, so no new frame reaches the recorder while
            // its disk close waits on the executor.
            data.setTraceRecorder(null);
            enAsynchrone(() -> l.fermer(ruban));
        }
    }

    /**
     * Débranche le ruban combat corpus d'un joueur et le ferme sur le fil du
     * mode.
     */
    public void detacherCombat(PlayerData data) {
        CorpusLocal l = local;
        if (l == null || data == null) {
            return;
        }
        // Same steps as detacherMouvement, for the combat slot.
        if (data.getCombatRecorder() instanceof RubanCombatCorpus ruban) {
            data.setCombatRecorder(null);
            enAsynchrone(() -> l.fermer(ruban));
        }
    }

    public void arreter() {
        CorpusLocal l = local;
        if (l == null) {
            return;
        }
        // Le téléversement est interrompu en premier.
        TeleversementCorpus tele = televersement;
        if (tele != null) {
            // Interrupted before the executor is drained, so upload stops reading the spool while
            // the last segments are written.
            tele.interrompre();
        }
        // Le fil a jusqu'à 5 s pour finir ses tâches en cours ; les rubans
        // restants sont ensuite fermés ici.
        if (fil != null) {
            // Queued closes still run after shutdown, but the periodic cycle is not started again.
            fil.shutdown();
            try {
                if (!fil.awaitTermination(GRACE_ARRET_MS, TimeUnit.MILLISECONDS)) {
                    plugin.getLogger().warning("Mode corpus : le fil d'écriture n'a pas"
                            + " fini en 5 s, fermeture des sessions sur place.");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the remaining recorders are still closed below.
                Thread.currentThread().interrupt();
            }
            fil = null;
        }
        // Whatever the executor did not close within the grace period is closed here, on the
        // calling thread; the count is only logged.
        int fermees = l.arreter();
        if (fermees > 0) {
            plugin.getLogger().info("Mode corpus : " + fermees
                    + " ruban(s) fermé(s) à l'arrêt.");
        }
        if (tele != null) {
            // Stopped last, after the local recorders have written and closed their segments.
            tele.arreter();
            televersement = null;
        }
    }

    /** Les lignes d'état du mode corpus. */
    public List<String> etat() {
        CorpusLocal l = local;
        if (l == null) {
            // Off mode: the only argument used is false, which gives a single line.
            return lignesEtat(false, null, 0, EtatSpool.VIDE, null, ZoneId.systemDefault());
        }
        TeleversementCorpus tele = televersement;
        String envoi;
        if (tele == null) {
            envoi = ligneEnvoi(coupure, false, null, 0L, ZoneId.systemDefault());
        } else {
            // An active upload reports whether it lacks a key, plus its current regime, checked
            // against the present time.
            envoi = ligneEnvoi(null, tele.sansCle(), tele.etat(),
                    System.currentTimeMillis(), ZoneId.systemDefault());
        }
        return lignesEtat(true, reglages, l.rubansOuverts(), l.spool().etat(),
                envoi, ZoneId.systemDefault());
    }

    /**
     * La ligne du téléversement : coupé par réglage, en attente de clé,
     * suspendu ou en recul jusqu'à une échéance, ou actif.
     */
    static String ligneEnvoi(String coupure, boolean sansCle, PlanEnvoi.Etat regime,
            long maintenantMs, ZoneId fuseau) {
        String tete = "Téléversement : ";
        if (coupure != null) {
            return tete + "coupé (" + coupure + ") — les segments restent ici,"
                    + " sous le budget disque";
        }
        if (sansCle) {
            return tete + "en attente d'une clé de liaison avec le panel";
        }
        // ACTIF, or a deadline already passed, falls through to "actif": a quota suspension until
        // 1000 read at 2000 shows active.
        if (regime != null && regime.regime() != PlanEnvoi.Regime.ACTIF
                && maintenantMs < regime.jusquA()) {
            String jusquA = instant(regime.jusquA(), fuseau);
            String texte = switch (regime.regime()) {
                case SUSPENDU_QUOTA -> "SUSPENDU jusqu'à " + jusquA
                        + " — quota du panel atteint (" + regime.motif() + ")";
                case SUSPENDU_CLE -> "SUSPENDU jusqu'à " + jusquA + " — " + regime.motif();
                // Any other non-active regime is reported as backoff, with its count of transient
                // failures.
                default -> "en recul jusqu'à " + jusquA + " après "
                        + regime.echecs() + " échec(s) passager(s) — " + regime.motif();
            };
            return tete + texte;
        }
        return tete + "actif";
    }

    static List<String> lignesEtat(boolean actif, CorpusLocal.Reglages reglages, int rubansOuverts,
            EtatSpool etat, String envoi, ZoneId fuseau) {
        List<String> lignes = new ArrayList<>();
        if (!actif) {
            lignes.add("Mode corpus : éteint (corpus.enabled: false). Aucune trace n'est"
                    + " enregistrée par ce mode.");
            return lignes;
        }
        // Integer division: a 90 s segment prints as "1 min".
        lignes.add("Mode corpus : allumé — segments de " + reglages.dureeSegmentMs() / 60_000L
                + " min, budget disque de " + reglages.budgetOctets() / (1024 * 1024) + " Mo");
        lignes.add("Rubans en cours d'enregistrement : " + rubansOuverts);
        lignes.add("Segments en attente : " + etat.enAttente()
                + " (" + taille(etat.octetsEnAttente()) + ")");
        lignes.add("Segments rejetés : " + etat.rejetes()
                + " (" + taille(etat.octetsRejetes()) + ")");
        lignes.add("Évictions par le budget disque : " + etat.evictions()
                + " segment(s), " + taille(etat.octetsEvinces()) + " perdus depuis le démarrage");
        lignes.add("Segments récupérés après un arrêt brutal : " + etat.orphelinsRecuperes());
        lignes.add(envoi);
        // Zero stands for no send yet; any positive time is formatted in the given zone.
        lignes.add("Dernier envoi réussi : " + (etat.dernierEnvoiMs() > 0
                ? instant(etat.dernierEnvoiMs(), fuseau) : "aucun depuis le démarrage"));
        lignes.add("Dernier refus : " + (etat.dernierRefusMs() > 0
                ? instant(etat.dernierRefusMs(), fuseau) + " — " + etat.dernierRefusMotif()
                : "aucun depuis le démarrage"));
        return lignes;
    }

    private static String taille(long octets) {
        // Under 1 MiB the size is whole kilobytes, truncated: 1536 bytes gives "1 ko"; 1572864
        // gives "1.5 Mo".
        if (octets < 1024 * 1024) {
            return (octets / 1024) + " ko";
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale.
        return String.format(Locale.ROOT, "%.1f Mo", octets / (1024.0 * 1024.0));
    }

    private static String instant(long epochMs, ZoneId fuseau) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(fuseau).format(Instant.ofEpochMilli(epochMs));
    }

    private void enAsynchrone(Runnable tache) {
        ScheduledExecutorService f = fil; // lecture unique du champ
        try {
            if (f != null) {
                // With fil null (after arreter), the task is not run here.
                f.execute(() -> sansLever(tache));
            }
        } catch (RejectedExecutionException e) {
            plugin.debug("Corpus : fermeture refusée par le fil, différée à l'arrêt ({})",
                    e.getMessage());
        }
    }

    private void sansLever(Runnable tache) {
        try {
            // Throwable is caught, errors included, so a failed write never reaches the executor
            // or the caller; only its class name and message are logged.
            tache.run();
        } catch (Throwable t) {
            plugin.getLogger().warning("Mode corpus : tâche d'écriture en échec — "
                    + t.getClass().getSimpleName() + " : " + t.getMessage());
        }
    }
}
