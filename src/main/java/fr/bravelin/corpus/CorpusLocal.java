package fr.bravelin.corpus;

import fr.bravelin.engine.corpus.Ruban;
import fr.bravelin.engine.replay.TraceFrame;
import fr.bravelin.engine.replay.combat.CombatEvent;
import fr.bravelin.record.RollingTraceRecorder;
import fr.bravelin.record.combat.CombatTraceRecorder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Coordinateur du corpus local : ouvre et ferme les rubans mouvement et combat,
 * les fait avancer à chaque cycle et s'appuie sur le spool pour le stockage.
 */
public final class CorpusLocal
{
    /** Période d'écriture des rubans. */
    public static final long PERIODE_ECRITURE_MS = 30_000L;

    /** Fermetures traitées par cycle. */
    static final int FERMETURES_PAR_TIC = 1;

    private final SpoolCorpus spool;
    private final Reglages reglages;
    private final LongSupplier horloge;
    private final Consumer<String> journal;
    /** Rubans ouverts, suivis par la tâche de cycle. */
    private final Set<EnregistreurCorpus<?>> ouverts = ConcurrentHashMap.newKeySet();

    public CorpusLocal(
        final Path racine,
        final Reglages reglages,
        final LongSupplier horloge,
        final Consumer<String> journal)
    {
        this.spool = new SpoolCorpus(racine, reglages.budgetOctets(), journal);
        this.reglages = reglages;
        this.horloge = horloge;
        this.journal = journal;
    }

    /** Réglages du corpus : durée de segment, budget disque et tailles de tampon. */
    public record Reglages(
        long dureeSegmentMs,
        long budgetOctets,
        int tamponMouvement,
        int tamponCombat)
    {
        public static final int TAMPON_MOUVEMENT = 4_000;
        public static final int TAMPON_COMBAT = 8_000;

        public static Reglages depuis(final int segmentMinutes, final int diskMaxMb)
        {
            // Values below 1 become 1. depuis(0, 0) gives 60_000 ms and 1_048_576 bytes. depuis(5,
            // 200) gives 300_000 ms and 209_715_200 bytes.
            return new Reglages(
                Math.max(1, segmentMinutes) * 60_000L,
                Math.max(1, diskMaxMb) * 1024L * 1024L,
                TAMPON_MOUVEMENT,
                TAMPON_COMBAT);
        }
    }

    public SpoolCorpus spool()
    {
        return this.spool;
    }

    public int rubansOuverts()
    {
        return this.ouverts.size();
    }

    /** Ouvre le ruban de la voie mouvement. */
    public RubanMouvementCorpus ouvrirMouvement(
        final UUID joueur,
        final String mcVersion,
        final String clientVersion,
        final Supplier<String> plateforme)
    {
        // Every opening draws a fresh session id, so reopening for the same player starts a new
        // session.
        EnregistreurCorpus<TraceFrame> enregistreur = new EnregistreurCorpus<>(
            this.spool,
            Ruban.MOUVEMENT,
            joueur.toString(),
            nouvelleSession(),
            mcVersion,
            clientVersion,
            RollingTraceRecorder::ligne,
            plateforme,
            this.reglages.tamponMouvement(),
            this.reglages.dureeSegmentMs(),
            PERIODE_ECRITURE_MS,
            this.horloge.getAsLong());
        // Registered so cycle() and arreter() can reach it.
        this.ouverts.add(enregistreur);
        return new RubanMouvementCorpus(enregistreur);
    }

    /** Ouvre le ruban de la voie combat. */
    public RubanCombatCorpus ouvrirCombat(
        final UUID joueur,
        final String mcVersion,
        final String clientVersion,
        final Supplier<String> plateforme)
    {
        EnregistreurCorpus<CombatEvent> enregistreur = new EnregistreurCorpus<>(
            this.spool,
            Ruban.COMBAT,
            joueur.toString(),
            nouvelleSession(),
            mcVersion,
            clientVersion,
            CombatTraceRecorder::ligne,
            plateforme,
            this.reglages.tamponCombat(),
            this.reglages.dureeSegmentMs(),
            PERIODE_ECRITURE_MS,
            this.horloge.getAsLong());
        this.ouverts.add(enregistreur);
        return new RubanCombatCorpus(enregistreur);
    }

    /** Fermeture synchrone d'un ruban mouvement. */
    public void fermer(final RubanMouvementCorpus ruban)
    {
        this.fermer(ruban.enregistreur());
    }

    /** Fermeture synchrone d'un ruban combat. */
    public void fermer(final RubanCombatCorpus ruban)
    {
        this.fermer(ruban.enregistreur());
    }

    /** Fait avancer chaque ruban ouvert, avec au plus une fermeture par cycle,
     *  et retire les rubans terminés. */
    public void cycle()
    {
        long maintenant = this.horloge.getAsLong();
        int fermeturesRestantes = FERMETURES_PAR_TIC;
        // The concurrent set's iterator allows removal during the loop. A ruban opened meanwhile
        // may or may not be visited this cycle.
        for (var enregistreur : this.ouverts)
        {
            try
            {
                // A closing is allowed only while the per-cycle budget remains, and a true return
                // spends it. At most FERMETURES_PAR_TIC rubans close per cycle.
                if (enregistreur.cycle(maintenant, fermeturesRestantes > 0))
                {
                    fermeturesRestantes--;
                }
            }
            catch (IOException | RuntimeException e)
            {
                // The failure is logged and the loop continues. The ruban stays tracked until
                // termine() reports it finished.
                this.signalerPanne(e);
            }
            if (enregistreur.termine())
            {
                this.ouverts.remove(enregistreur);
            }
        }
    }

    /**
     * Arrêt : fermeture synchrone de tous les rubans ouverts.
     * @return nombre de rubans fermés.
     */
    public int arreter()
    {
        int fermees = 0;
        // fermer() removes from this same set during the loop, which the concurrent set allows.
        for (var enregistreur : this.ouverts)
        {
            this.fermer(enregistreur);
            // Counts every attempt, including closings that failed and were only logged.
            fermees++;
        }
        return fermees;
    }

    /** Récupère les sessions laissées en cours par un arrêt brutal.
     *  @return nombre de dossiers récupérés. */
    public int recupererOrphelins()
    {
        return this.spool.recupererOrphelins();
    }

    private void fermer(final EnregistreurCorpus<?> enregistreur)
    {
        try
        {
            enregistreur.fermer(this.horloge.getAsLong());
        }
        catch (IOException | RuntimeException e)
        {
            this.signalerPanne(e);
        }
        finally
        {
            // Removed even when closing threw, so neither cycle() nor arreter() visits this ruban
            // again.
            this.ouverts.remove(enregistreur);
        }
    }

    private void signalerPanne(final Exception e)
    {
        this.journal.accept("Corpus : écriture impossible, un ruban est arrêté jusqu'à la"
            + " reconnexion du joueur — " + e.getClass().getSimpleName()
            + " : " + e.getMessage());
    }

    private static String nouvelleSession()
    {
        // 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
