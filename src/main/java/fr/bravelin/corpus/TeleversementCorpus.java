package fr.bravelin.corpus;

import fr.bravelin.engine.corpus.CorpsTeleversement;
import fr.bravelin.engine.corpus.IssueEnvoi;
import fr.bravelin.engine.corpus.PlanEnvoi;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Téléversement du corpus : draine le {@link SpoolCorpus} vers l'API du panel et applique le {@link PlanEnvoi}
 * à chaque réponse. L'état publié se lit par {@link #etat()}.
 *
 * Une tâche répétée toutes les 5 s sur un planificateur d'un seul fil, un seul POST à la fois.
 */
public final class TeleversementCorpus {

    private static final String CHEMIN = "/api/corpus/segments";

    static final String NOM_FIL = "Observer-corpus-envoi";

    /** Cadence d'un tic du fil — chaque envoi est un POST synchrone. */
    static final long TIC_MS = 5_000L;

    /** Délais : connexion courte, réponse large de 30 s. */
    private static final Duration DELAI_CONNEXION = Duration.ofSeconds(5);
    private static final Duration DELAI_REPONSE = Duration.ofSeconds(30);

    /** Grâce d'un arrêt, borne de {@link #arreter()}. */
    private static final long GRACE_ARRET_MS = 2_000L;

    private final SpoolCorpus spool;
    private final Supplier<String> cle;
    private final LongSupplier horloge;
    private final Consumer<String> journal;
    private final URI adresse;

    private final Duration delaiConnexion;
    private final Duration delaiReponse;

    private final PlanEnvoi plan = new PlanEnvoi();

    /** La dernière clé lue : un changement entre deux tics est signalé au plan. */
    private String derniereCle;

    private HttpClient client;

    /** L'état publié, lu sans verrou. */
    private volatile PlanEnvoi.Etat etat = PlanEnvoi.Etat.ACTIF;

    /** Levé quand un lot n'a pas pu partir faute de clé. */
    private volatile boolean sansCle;

    private volatile boolean arrete;

    /** {@code base} : l'adresse du panel, le chemin s'y ajoute. */
    public TeleversementCorpus(SpoolCorpus spool, Supplier<String> cle, LongSupplier horloge, Consumer<String> journal, String base) {
        this(spool, cle, horloge, journal, base, DELAI_CONNEXION, DELAI_REPONSE);
    }

    /** Variante à base d'adresse et délais choisis. */
    TeleversementCorpus(
            SpoolCorpus spool,
            Supplier<String> cle,
            LongSupplier horloge,
            Consumer<String> journal,
            String base,
            Duration delaiConnexion,
            Duration delaiReponse) {
        this.delaiConnexion = delaiConnexion;
        this.delaiReponse = delaiReponse;
        this.spool = spool;
        this.cle = cle;
        this.horloge = horloge;
        this.journal = journal;
        // URI.create throws IllegalArgumentException when base plus CHEMIN is not a valid URI, so
        // a bad base fails at construction.
        this.adresse = URI.create(base + CHEMIN);
    }

    private ScheduledExecutorService fil;

    /** Démarre le drainage. */
    public void demarrer() {
        demarrer(TIC_MS);
    }

    void demarrer(long ticMs) {
        // Fil unique, démon, de priorité minimale.
        fil = Executors.newSingleThreadScheduledExecutor(tache -> {
            Thread thread = new Thread(tache, NOM_FIL);
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY); // un envoi ne vole pas le CPU au tick
            return thread;
        });
        // With a fixed delay, the next tic counts from the end of the previous one, so a slow
        // batch never overlaps the next. The first tic runs one full ticMs after start.
        fil.scheduleWithFixedDelay(this::ticSansLever, ticMs, ticMs, TimeUnit.MILLISECONDS);
    }

    /** Coupe le fil de drainage. */
    public void interrompre() {
        arrete = true;
        ScheduledExecutorService f = fil;
        if (f != null) {
            // shutdownNow interrupts the fil, so a blocked send throws InterruptedException and
            // the segment stays queued.
            f.shutdownNow();
        }
    }

    /** Arrêt complet, borné par {@link #GRACE_ARRET_MS}. */
    public void arreter() {
        interrompre();
        ScheduledExecutorService f = fil;
        // Cleared before waiting, so a second arreter finds no executor to stop.
        fil = null;
        if (f != null) {
            try {
                // The wait is bounded and its result is ignored; the HttpClient is shut down
                // either way.
                f.awaitTermination(GRACE_ARRET_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        HttpClient c = client;
        if (c != null) {
            c.shutdownNow();
        }
    }

    /** État publié du drainage ({@link PlanEnvoi.Etat#ACTIF} avant le premier lot). */
    public PlanEnvoi.Etat etat() {
        return etat;
    }

    public boolean sansCle() {
        return sansCle;
    }

    private void ticSansLever() {
        try {
            // scheduleWithFixedDelay cancels every later run once a run throws, so each Throwable
            // is caught and only logged here. The fil then fires again one tic later.
            tic();
        } catch (Throwable t) {
            // Un raté ne doit jamais tuer le fil : il vit pour le tic suivant.
            journal.accept("Corpus : téléversement en échec — " + t.getClass().getSimpleName() + " : " + t.getMessage());
        }
    }

    /**
     * Un tic de drainage : au plus le nombre de POST permis par le plan, le plan arbitrant chaque réponse. Un spool
     * vide clôt le lot sans envoi.
     */
    void tic() {
        long maintenant = horloge.getAsLong();
        PlanEnvoi.Regime avant = etat.regime();
        if (avant == PlanEnvoi.Regime.SUSPENDU_CLE) {
            // suspendu pour la clé : une clé nouvelle relance le plan
            String courante = cle.get();
            // A key counts as new only when it is non-empty and differs from the last one seen.
            // Recording it here makes the check further down find it equal, so the plan hears of
            // the change once.
            if (courante != null && !courante.isEmpty() && !courante.equals(derniereCle)) {
                derniereCle = courante;
                plan.cleChangee();
            }
        }
        int max = plan.aEnvoyer(maintenant);
        // Returning here skips finDeLot, so etat keeps its last published value until a tic
        // actually opens a batch.
        if (max == 0) {
            return; // rien à envoyer pour l'instant
        }
        if (spool.etat().enAttente() == 0) {
            finDeLot(maintenant); // spool vide : le lot se clôt sans envoi
            return;
        }
        String cleDuLot = cle.get(); // relue par lot : un changement touche le lot suivant
        if (cleDuLot == null || cleDuLot.isEmpty()) {
            // With no key, the batch closes at once and every segment stays in the spool. sansCle
            // goes back to false on the first tic that finds a key.
            sansCle = true;
            finDeLot(maintenant);
            return;
        }
        sansCle = false;
        if (!cleDuLot.equals(derniereCle)) {
            if (derniereCle != null) {
                plan.cleChangee(); // première lecture = amorçage, pas un changement
            }
            derniereCle = cleDuLot;
        }
        for (SegmentEnAttente segment : spool.plusAnciens(max)) {
            // This is checked before each POST so that interrompre stops the batch between
            // segments. A POST already in flight ends through the send exceptions.
            if (arrete || Thread.currentThread().isInterrupted()) {
                break;
            }
            IssueEnvoi issue = envoyer(segment, cleDuLot);
            if (issue == null) {
                continue; // fichier disparu ou illisible, ou arrêt : rien à enregistrer
            }
            // The clock is read after the POST, which may take up to delaiReponse. The plan and
            // spool therefore see when the response arrived, not when the tic began.
            long instant = horloge.getAsLong();
            PlanEnvoi.Suite suite = plan.apres(issue, instant);
            switch (suite.sort()) {
                case EFFACER -> {
                    spool.effacer(segment);
                    spool.noterEnvoi(instant);
                }
                case REJETER -> spool.rejeter(segment, issue.motif(), instant);
                case GARDER -> spool.noterRefus(instant, issue.motif());
                default -> {
                }
            }
            if (suite.journaliser()) {
                journal.accept(annonce(issue));
            }
            if (!suite.continuer()) {
                break;
            }
        }
        // The clock is read again for the same reason: a batch of several POSTs can outlast the
        // tic that started it.
        finDeLot(horloge.getAsLong());
    }

    private void finDeLot(long maintenant) {
        plan.finDeLot(maintenant, spool.etat().enAttente());
        // etat is written only here, so etat() shows the plan as of the last closed batch.
        etat = plan.etat(maintenant);
    }

    /**
     * Une seule alerte de lecture ratée par processus : un segment illisible reste en attente sans que le journal
     * soit noyé.
     */
    private boolean lectureDite;

    /** Un POST d'un segment ; {@code null} quand il n'y a rien à enregistrer. */
    private IssueEnvoi envoyer(SegmentEnAttente segment, String cleDuLot) {
        byte[] gzip;
        try {
            gzip = Files.readAllBytes(segment.fichier());
        } catch (NoSuchFileException e) {
            // A segment whose file vanished is skipped; nothing reaches the plan or the spool for
            // it.
            return null;
        } catch (IOException e) {
            // After the first unreadable segment, later ones return null silently and stay queued.
            if (!arrete && !lectureDite) {
                lectureDite = true;
                journal.accept("Corpus : segment illisible sur ce disque, laissé en attente — "
                        + segment.fichier().getFileName() + " (" + e.getClass().getSimpleName()
                        + "). Ce message n'est pas répété.");
            }
            return null;
        }
        if (CorpsTeleversement.tropGros(gzip.length)) {
            return IssueEnvoi.tropGros(gzip.length); // aucun socket ouvert pour un segment trop gros
        }
        // The body is streamed in three pieces: a JSON prefix, the Base64 of the gzip bytes, and
        // the closing "}. The prefix must therefore end inside an open string value. Standard
        // Base64 uses only letters, digits, +, / and =, and none of these needs JSON escaping. The
        // hash covers the gzip bytes, not their Base64 form.
        byte[] debut = CorpsTeleversement.debut(segment.enTete(), sha256(gzip)).getBytes(StandardCharsets.UTF_8);
        byte[] contenu = Base64.getEncoder().encode(gzip);
        byte[] fin = "\"}".getBytes(StandardCharsets.UTF_8);
        HttpRequest requete = HttpRequest.newBuilder(adresse)
                .header("Authorization", "Bearer " + cleDuLot)
                .header("Content-Type", "application/json")
                .timeout(delaiReponse)
                .POST(HttpRequest.BodyPublishers.concat(
                        HttpRequest.BodyPublishers.ofByteArray(debut),
                        HttpRequest.BodyPublishers.ofByteArray(contenu),
                        HttpRequest.BodyPublishers.ofByteArray(fin)))
                .build();
        try {
            HttpResponse<String> reponse = client().send(requete, HttpResponse.BodyHandlers.ofString());
            return IssueEnvoi.lire(reponse.statusCode(), reponse.body());
        } catch (HttpTimeoutException e) {
            return IssueEnvoi.panne("délai dépassé");
        } catch (IOException e) {
            // un arrêt qui coupe le socket n'est pas une panne : le segment reste
            if (arrete) {
                return null;
            }
            return IssueEnvoi.panne("réseau : " + e.getClass().getSimpleName());
        } catch (InterruptedException e) {
            // arrêt du fil en vol : le segment reste en attente
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private HttpClient client() {
        HttpClient c = client;
        if (c == null) {
            // client créé à la première demande, en HTTP/1.1
            c = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(delaiConnexion)
                    .build();
            client = c;
        }
        return c;
    }

    private static String annonce(IssueEnvoi issue) {
        String suite = switch (issue.nature()) {
            case QUOTA -> "quota du panel atteint pour ce serveur : les segments restent ici, sous le budget disque,"
                    + " et les envois sont suspendus une heure";
            case CLE_REFUSEE -> "le panel refuse la clé de ce serveur : les segments restent ici, sous le budget"
                    + " disque, et les envois sont suspendus (nouvel essai dans une heure, ou dès que la clé change)";
            default -> "envoi impossible pour l'instant : les segments restent ici et repartiront"
                    + " (recul croissant, plafonné à 30 min)";
        };
        return "Corpus : " + suite + " — " + issue.motif()
                + ". Ce message n'est pas répété ; l'état courant se lit par /observer corpus.";
    }

    /** Le condensé : SHA-256 en hex minuscule, sur les octets gzippés postés. */
    private static String sha256(byte[] octets) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(octets));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 est requis par la spec Java
        }
    }
}
