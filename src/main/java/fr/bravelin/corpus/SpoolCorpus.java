package fr.bravelin.corpus;

import fr.bravelin.engine.corpus.BudgetDisque;
import fr.bravelin.engine.corpus.EnTeteSegment;
import fr.bravelin.engine.corpus.NomSegment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

/**
 * Spool disque de segments gzip — de la fermeture d'un segment au dépôt panel qui le confirme.
 *
 * Trois dossiers sous la racine du corpus :
 *
 * <ul>
 * <li>{@code encours/} — les segments ouverts ({@code .ndjson.gz.tmp}) et les
 *     réécritures de fermeture en cours ({@code .fermeture.tmp}) ;</li>
 * <li>{@code attente/} — les segments fermés, dans l'ordre chronologique de leur
 *     nom : l'ordre d'envoi ;</li>
 * <li>{@code rejet/} — les segments refusés par le panel ou au contenu
 *     illisible, gardés sur le disque pour diagnostic et candidats à
 *     l'éviction.</li>
 * </ul>
 *
 * <p>Un segment fermé n'apparaît dans {@code attente/} qu'une fois entièrement
 * écrit : la réécriture se fait d'abord sous {@code .tmp}, puis le fichier est
 * déplacé.
 *
 * <p>Le budget disque porte sur {@code rejet/} et {@code attente/} ensemble ;
 * les segments évincés sont perdus pour le corpus.
 */
public final class SpoolCorpus {

    static final String DOSSIER_EN_COURS = "encours";
    static final String DOSSIER_ATTENTE  = "attente";
    static final String DOSSIER_REJET    = "rejet";

    private final Path enCours;
    private final Path attente;
    private final Path rejet;
    private final long budgetOctets;
    private final Consumer<String> journal;

    /**
     * Temporaires d'{@code encours/} encore ouverts par cette instance : la
     * récupération des orphelins les laisse en place.
     * Enregistré par {@link #ouvrir}, oublié à la clôture ou à l'abandon.
     */
    private final Set<Path> vivants = ConcurrentHashMap.newKeySet();

    public SpoolCorpus(Path racine, long budgetOctets, Consumer<String> journal) {
        this.enCours = racine.resolve(DOSSIER_EN_COURS);
        this.attente = racine.resolve(DOSSIER_ATTENTE);
        this.rejet = racine.resolve(DOSSIER_REJET);
        this.budgetOctets = budgetOctets;
        this.journal = journal;
    }

    public Path dossierAttente() { return attente; }

    public Path dossierRejet() { return rejet; }

    /**
     * Ouvre un segment dans {@code encours/} selon l'en-tête provisoire —
     * l'en-tête définitif n'est connu qu'à la clôture.
     */
    EcritureSegment ouvrir(EnTeteSegment provisoire) throws IOException {
        Path temporaire = enCours.resolve(provisoire.nom().temporaire());
        // Registered before the file is created, so that a concurrent recupererOrphelins, which
        // does not take this lock, never takes a temporary that is still being opened for an
        // orphan. If the opening fails, the registration is dropped again.
        vivants.add(temporaire);
        try {
            return EcritureSegment.ouvrir(enCours, provisoire);
        } catch (IOException e) {
            vivants.remove(temporaire);
            throw e;
        }
    }

    /** Oublie un temporaire dont l'écriture a été abandonnée. */
    void abandonner(Path temporaire) {
        // Only the registration is dropped. The file stays on disk and is left to
        // recupererOrphelins.
        vivants.remove(temporaire);
    }

    /**
     * Ferme un segment ouvert : le réécrit sous son en-tête définitif, le
     * dépose dans {@code attente/} puis supprime le temporaire.
     */
    synchronized SegmentEnAttente clore(Path temporaire, EnTeteSegment definitif) throws IOException {
        try {
            return deposer(temporaire, definitif);
        } finally {
            // The temporary is forgotten even when the closure fails. It then stays in encours/,
            // and the next recupererOrphelins can recover it.
            vivants.remove(temporaire);
        }
    }

    /**
     * Corps de {@link #clore(Path, EnTeteSegment)} : réécriture du
     * temporaire sous son en-tête définitif (sans ses lignes de pertes),
     * dépôt dans {@code attente/} et application du budget.
     */
    private SegmentEnAttente deposer(Path temporaire, EnTeteSegment definitif) throws IOException {
        // The new deposit and the budget below have to work on an inventory taken from disk.
        inventorier();
        NomSegment nom = definitif.nom();
        Path fermeture = enCours.resolve(nom.temporaireDeFermeture());
        try {
            // The definitive header is written first. parcourir then copies only the body: the
            // provisional first line and the loss lines are never copied.
            try (OutputStream gzip = new BufferedOutputStream(EcritureSegment.gzip(Files.newOutputStream(fermeture), false),16384)) {
                gzip.write(definitif.versJson().getBytes(StandardCharsets.UTF_8));
                gzip.write('\n');
                parcourir(temporaire, gzip);
            }
            Files.createDirectories(attente);
            Path destination = attente.resolve(nom.fichier());
            deplacer(fermeture, destination);
            long octets = Files.size(destination);
            enAttente.poser(nom, octets);
            // The temporary is deleted only after the move and the inventory update. After a crash
            // between these steps, recuperer finds the file already in attente/ and only deletes
            // the temporary.
            Files.deleteIfExists(temporaire);
            appliquerBudget();
            return new SegmentEnAttente(destination, nom, definitif, octets);
        } catch (IOException e) {
            // The temporary itself is kept, so the segment can still be recovered later.
            supprimerSansBruit(fermeture);
            throw e;
        } finally {
            // This runs even after a failure, since inventorier or an earlier step may already
            // have changed the inventory.
            publier();
        }
    }

    /**
     * Recueille les {@code .tmp} d'{@code encours/} ayant échappé à
     * {@link #clore} après un arrêt brutal. Les temporaires encore ouverts par
     * cette instance sont ignorés ; les {@code .fermeture.tmp} sont effacés ;
     * un {@code .ndjson.gz.tmp} à l'en-tête exploitable est refermé (fin = sa
     * dernière modification) et remis en {@code attente/}. Une erreur d'E/S
     * laisse le fichier en place pour le prochain démarrage.
     */
    public synchronized int recupererOrphelins() {
        if (!Files.isDirectory(enCours)) {
            return 0;
        }
        List<Path> fichiers = new ArrayList<>();
        try (DirectoryStream<Path> flux = Files.newDirectoryStream(enCours)) {
            flux.forEach(fichiers::add);
        } catch (IOException e) {
            journal.accept("Corpus : dossier des segments en cours illisible (" + e.getMessage() + ").");
            return 0;
        }
        // Sorting by name makes recovery follow a fixed order rather than the directory's listing
        // order.
        fichiers.sort((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()));
        int recuperes = 0;
        for (Path fichier : fichiers) {
            String nomFichier = fichier.getFileName().toString();
            if (vivants.contains(fichier)) {
                continue; // encore ouvert par cette instance
            }
            if (nomFichier.endsWith(".fermeture.tmp")) {
                supprimerSansBruit(fichier); // reste d'une réécriture de fermeture jamais menée à son terme
                continue;
            }
            if (nomFichier.endsWith(".ndjson.gz.tmp") && recuperer(fichier)) {
                recuperes++;
            }
        }
        if (recuperes > 0) {
            orphelinsRecuperes += recuperes;
            journal.accept("Corpus : " + recuperes + " segment(s) resté(s) ouvert(s) après un arrêt brutal, refermé(s) et remis en attente.");
            publier();
        }
        return recuperes;
    }

    /**
     * Referme un {@code .ndjson.gz.tmp} resté ouvert et le dépose dans
     * {@code attente/} ; {@code true} si le segment a été remis en attente.
     */
    private boolean recuperer(Path temporaire) {
        try {
            Parcours parcours = parcourir(temporaire, null);
            if (parcours.premiereLigne == null) {
                // With no complete line there is no header to build a closed segment from.
                supprimerSansBruit(temporaire); // aucune ligne complète
                return false;
            }
            final EnTeteSegment provisoire;
            try {
                provisoire = EnTeteSegment.depuisJson(parcours.premiereLigne);
            } catch (IllegalArgumentException e) {
                journal.accept("Corpus : temporaire à l'en-tête inexploitable, effacé — "
                    + temporaire.getFileName() + " (" + e.getMessage() + ").");
                supprimerSansBruit(temporaire);
                return false;
            }
            // The closure had already put the segment in attente/ but stopped before deleting the
            // temporary. Depositing it again would overwrite the closed segment.
            if (Files.exists(attente.resolve(provisoire.nom().fichier()))) {
                supprimerSansBruit(temporaire); // reliquat d'une clôture entre le dépôt et la suppression du temporaire
                return false;
            }
            // Pertes de l'en-tête provisoire plus celles des lignes de pertes du corps.
            long pertes = provisoire.dropped() + parcours.pertes;
            // The end never comes before the start. For example, with debut 1000 and a
            // modification time of 900, fin is 1000.
            long fin = Math.max(provisoire.debut(), Files.getLastModifiedTime(temporaire).toMillis());
            // deposer is called directly rather than clore. The lock is already held through
            // recupererOrphelins, and this file is not in vivants.
            deposer(temporaire, provisoire.ferme(fin, pertes, provisoire.plateforme(), null));
            return true;
        } catch (IOException e) {
            // Le segment reste en encours/ pour le prochain démarrage.
            journal.accept("Corpus : temporaire d'un arrêt brutal impossible à refermer pour l'instant, laissé en place pour le prochain démarrage — "
                + temporaire.getFileName() + " (" + e.getClass().getSimpleName() + " : " + e.getMessage() + ").");
            return false;
        }
    }

    /**
     * (Ré)établit l'inventaire en mémoire du spool en listant
     * {@code attente/} et {@code rejet/}, puis applique le budget.
     */
    public synchronized void etablirInventaire() {
        // Emptying first means a file that has disappeared from disk leaves the inventory when it
        // is rebuilt.
        enAttente.vider();
        rejetes.vider();
        lister(attente, enAttente);
        lister(rejet, rejetes);
        inventorie = true;
        appliquerBudget();
        publier();
    }

    /** Établit l'inventaire à sa première utilisation seulement. */
    private void inventorier() {
        if (!inventorie) {
            etablirInventaire();
        }
    }

    /**
     * Jusqu'à {@code max} segments valables d'{@code attente/}, dans l'ordre
     * d'envoi, chacun relu (en-tête). Un segment à l'en-tête inexploitable
     * est mis au rejet ; un fichier disparu est retiré de l'inventaire ; un
     * échec d'E/S le laisse en place, et l'appel s'arrête après
     * {@link #LECTURES_VAINES_PAR_APPEL} échecs.
     */
    public synchronized List<SegmentEnAttente> plusAnciens(int max) {
        inventorier();
        List<SegmentEnAttente> segments = new ArrayList<>();
        List<NomSegment> disparus = new ArrayList<>();
        Map<NomSegment, String> corrompus = new LinkedHashMap<>();
        int vaines = 0; // lectures vaines de cet appel
        // The TreeMap is walked oldest first. retirer and mettreAuRejet both change these pieces,
        // so missing and corrupt segments are only collected here and handled after the loop,
        // which avoids a ConcurrentModificationException.
        for (Map.Entry<NomSegment, Long> piece : enAttente.pieces.entrySet()) {
            if (segments.size() >= max || vaines >= this.LECTURES_VAINES_PAR_APPEL) {
                break;
            }
            NomSegment nom = piece.getKey();
            Path fichier = attente.resolve(nom.fichier());
            try {
                EnTeteSegment enTete = EnTeteSegment.depuisJson(premiereLigne(fichier));
                // A header whose name disagrees with the file name is handled like unreadable
                // content and goes to rejet.
                if (!enTete.nom().equals(nom)) {
                    throw new IllegalArgumentException("l'en-tête contredit le nom du fichier");
                }
                segments.add(new SegmentEnAttente(fichier, nom, enTete, piece.getValue()));
            } catch (IllegalArgumentException e) {
                corrompus.put(nom, e.getMessage());
            } catch (NoSuchFileException e) {
                disparus.add(nom);
            } catch (IOException e) {
                vaines++;
                // The flag is never reset, so this message appears at most once in the life of the
                // instance.
                if (!this.lectureVaineDite) {
                    this.lectureVaineDite = true;
                    journal.accept("Corpus : segment impossible à lire pour l'instant, laissé en attente — "
                        + fichier.getFileName() + " (" + e.getClass().getSimpleName() + "). Ce message n'est pas répété.");
                }
            }
        }
        disparus.forEach(enAttente::retirer);
        corrompus.forEach((nom, motif) -> {
            journal.accept("Corpus : segment au contenu illisible mis au rejet — " + nom.fichier() + " (" + motif + ").");
            mettreAuRejet(nom);
        });
        if (!disparus.isEmpty() || !corrompus.isEmpty()) {
            publier();
        }
        return segments;
    }

    /**
     * Efface un segment d'{@code attente/} confirmé par le panel et le retire
     * de l'inventaire ; {@code true} si le fichier existait et a été effacé.
     * Un échec d'E/S laisse le segment en place et rend {@code false}.
     */
    public synchronized boolean effacer(SegmentEnAttente segment) {
        inventorier();
        try {
            boolean efface = Files.deleteIfExists(segment.fichier());
            // The segment is removed from the inventory even when the file was already gone, so no
            // ghost entry keeps weighing on the budget.
            enAttente.retirer(segment.nom());
            publier();
            return efface;
        } catch (IOException e) {
            journal.accept("Corpus : effacement impossible — " + segment.fichier().getFileName()
                + " (" + e.getMessage() + ").");
            return false;
        }
    }

    /**
     * Refusé par le panel : le segment passe en {@code rejet/} au lieu de
     * bloquer {@code attente/}. {@code true} si déplacé.
     */
    public synchronized boolean rejeter(SegmentEnAttente segment, String motif, long maintenantMs) {
        inventorier();
        noterRefus(maintenantMs, motif);
        journal.accept("Corpus : segment refusé par le panel, mis au rejet — "
            + segment.fichier().getFileName() + " (" + motif + ").");
        boolean deplace = mettreAuRejet(segment.nom());
        appliquerBudget();
        publier();
        return deplace;
    }

    public void noterEnvoi(long maintenantMs) {
        this.dernierEnvoiMs = maintenantMs;
    }

    public void noterRefus(long maintenantMs, String motif) {
        this.dernierRefusMotif = motif;
        this.dernierRefusMs = maintenantMs;
    }

    /** Dernière pesée publiée — sans E/S ni verrou. */
    public EtatSpool etat() {
        // The volatile field is read once so that counts and sizes come from a single snapshot.
        // The three dernier* fields are read separately and may be from another moment.
        Comptage c = this.comptage;
        return new EtatSpool(
            c.enAttente,
            c.octetsEnAttente,
            c.rejetes,
            c.octetsRejetes,
            c.evictions,
            c.octetsEvinces,
            c.orphelinsRecuperes,
            this.dernierEnvoiMs,
            this.dernierRefusMs,
            this.dernierRefusMotif
        );
    }

    /**
     * Si le poids total d'{@code attente/} et de {@code rejet/} dépasse le
     * budget, efface les segments que {@link BudgetDisque} désigne
     * ({@code rejet/} présenté avant {@code attente/}).
     */
    private void appliquerBudget() {
        // Nothing is evicted while the combined size is at or below the budget.
        if (enAttente.octets + rejetes.octets <= budgetOctets) {
            return;
        }
        record Candidat(Inventaire inventaire, Path fichier, NomSegment nom) {}
        // Keys carry the folder name, such as "rejet/" plus the file name, so a name present in
        // both folders gives two separate candidates. Pieces are listed with rejet/ first, then
        // attente/, each from oldest to newest.
        Map<String, Candidat> parNom = new LinkedHashMap<>();
        List<BudgetDisque.Piece> pieces = new ArrayList<>();
        for (Inventaire inventaire : List.of(rejetes, enAttente)) {
            Path dossier = inventaire == rejetes ? rejet : attente;
            inventaire.pieces.forEach((nom, octets) -> {
                String cle = dossier.getFileName() + "/" + nom.fichier();
                parNom.put(cle, new Candidat(inventaire, dossier.resolve(nom.fichier()), nom));
                pieces.add(new BudgetDisque.Piece(cle, octets));
            });
        }
        int parties = 0;
        long octetsPartis = 0L;
        for (BudgetDisque.Piece piece : BudgetDisque.aEvincer(pieces, budgetOctets)) {
            Candidat candidat = parNom.get(piece.nom());
            try {
                // If the deletion fails, the piece stays in the inventory, so its bytes still
                // count against the budget on the next application.
                Files.deleteIfExists(candidat.fichier());
                candidat.inventaire().retirer(candidat.nom());
                parties++;
                octetsPartis += piece.octets();
            } catch (IOException e) {
                journal.accept("Corpus : éviction impossible — " + piece.nom() + " (" + e.getMessage() + ").");
            }
        }
        if (parties > 0) {
            evictions += parties;
            octetsEvinces += octetsPartis;
            // The integer division rounds down: a budget of 50 000 000 bytes is shown as 47 Mo.
            journal.accept("Corpus : budget disque dépassé (" + (budgetOctets / (1024 * 1024)) + " Mo) — "
                + parties + " segment(s) parmi les plus anciens effacé(s), "
                + octetsPartis
                + " octets PERDUS pour le corpus (" + evictions + " éviction(s) depuis le démarrage).");
        }
    }

    /**
     * Publie la pesée courante du spool ; appelé sous le verrou des
     * mutations, pour que compte et poids restent cohérents.
     */
    private void publier() {
        this.comptage = new Comptage(
            enAttente.pieces.size(),
            enAttente.octets,
            rejetes.pieces.size(),
            rejetes.octets,
            evictions,
            octetsEvinces,
            orphelinsRecuperes
        );
    }

    /**
     * Déplace un segment d'{@code attente/} en {@code rejet/}. Si le
     * fichier a déjà disparu, il est seulement retiré de l'inventaire. Un
     * autre échec d'E/S laisse le segment à sa place.
     */
    private boolean mettreAuRejet(NomSegment nom) {
        Path source = attente.resolve(nom.fichier());
        try {
            Files.createDirectories(rejet);
            Path destination = rejet.resolve(nom.fichier());
            deplacer(source, destination);
            long connue = enAttente.retirer(nom);
            // The size known from the inventory is used first. Only a segment missing from the
            // inventory is measured on disk.
            rejetes.poser(nom, connue >= 0 ? connue : Files.size(destination));
            return true;
        } catch (NoSuchFileException e) {
            enAttente.retirer(nom);
            return false;
        } catch (IOException e) {
            journal.accept("Corpus : mise au rejet impossible — " + nom.fichier()
                + " (" + e.getMessage() + ").");
            return false;
        }
    }

    private void lister(Path dossier, Inventaire inventaire) {
        if (!Files.isDirectory(dossier)) {
            return;
        }
        try (DirectoryStream<Path> flux = Files.newDirectoryStream(dossier)) {
            for (Path fichier : flux) {
                // Names that NomSegment.lire rejects with null are not inventoried, so they do not
                // count toward the budget.
                NomSegment nom = NomSegment.lire(fichier.getFileName().toString());
                if (nom != null) {
                    inventaire.poser(nom, Files.size(fichier));
                }
            }
        } catch (IOException e) {
            journal.accept("Corpus : dossier illisible — " + dossier.getFileName()
                + " (" + e.getMessage() + ").");
        }
    }

    /**
     * Résultat de {@link #parcourir} : la première ligne d'un gzip (l'en-tête)
     * et la somme des pertes lues dans ses lignes de pertes. Si une
     * {@code sortie} est donnée, les autres lignes complètes y sont copiées
     * au fil de la lecture. Une fin coupée met fin à la lecture : les lignes
     * complètes déjà lues sont gardées, une dernière ligne incomplète est
     * ignorée.
     */
    private record Parcours(String premiereLigne, long pertes) {}

    private static Parcours parcourir(Path temporaire, OutputStream sortie) throws IOException {
        String premiere = null;
        long pertes = 0L;
        // The buffer is emptied by reset after each line instead of being reallocated.
        ByteArrayOutputStream ligne = new ByteArrayOutputStream(512); // réutilisé d'une ligne à l'autre
        byte[] tampon = new byte[16 * 1024];
        try (InputStream entree = new GZIPInputStream(Files.newInputStream(temporaire), 16 * 1024)) {
            int lus;
            while ((lus = entree.read(tampon)) != -1) {
                for (int i = 0; i < lus; i++) {
                    if (tampon[i] != '\n') {
                        ligne.write(tampon[i]);
                        continue;
                    }
                    // The first line is the header: it is never treated as a loss line and never
                    // copied to sortie.
                    if (premiere == null) {
                        premiere = ligne.toString(StandardCharsets.UTF_8);
                    } else {
                        long perte = lirePerte(ligne);
                        if (perte >= 0L) {
                            pertes += perte;
                        } else if (sortie != null) {
                            ligne.writeTo(sortie);
                            sortie.write('\n');
                        }
                    }
                    ligne.reset();
                }
            }
        } catch (EOFException | ZipException e) {
            // Fin coupée ou gzip abîmé : les lignes complètes déjà lues sont gardées.
        }
        return new Parcours(premiere, pertes);
    }

    /**
     * Valeur d'une ligne de pertes {@code {"_corpus":"dropped","n":N}} ; sinon {@code -1}.
     * La garde de longueur évite de décoder les lignes d'events ordinaires.
     */
    private static long lirePerte(ByteArrayOutputStream ligne) {
        // The prefix is 25 characters long. A line shorter than that, or longer than 64 bytes,
        // cannot be a loss line.
        if (ligne.size() > 64 || ligne.size() < "{\"_corpus\":\"dropped\",\"n\":".length()) {
            return -1L;
        }
        return EcritureSegment.lirePerte(ligne.toString(StandardCharsets.UTF_8));
    }

    /** 1re ligne d'un gzip en flux, ou {@link IllegalArgumentException} si invalide. */
    private static String premiereLigne(Path gzip) throws IOException {
        try (InputStream brut = Files.newInputStream(gzip);
             BufferedReader lecteur = new BufferedReader(
                 new InputStreamReader(new GZIPInputStream(brut), StandardCharsets.UTF_8))) {
            String ligne = lecteur.readLine();
            if (ligne == null) {
                throw new IllegalArgumentException("segment vide");
            }
            return ligne;
        } catch (EOFException | ZipException e) {
            throw new IllegalArgumentException("gzip invalide ou coupé : " + e.getMessage());
        }
    }

    /** Déplacement atomique si la plateforme le sait, écrasant sinon. */
    private static void deplacer(Path source, Path destination) throws IOException {
        try {
            // The fallback overwrites a destination that already exists.
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void supprimerSansBruit(Path fichier) {
        try {
            Files.deleteIfExists(fichier);
        } catch (IOException e) {
            journal.accept("Corpus : effacement impossible — " + fichier.getFileName()
                + " (" + e.getMessage() + ").");
        }
    }

    /**
     * Inventaire en mémoire d'un dossier : ses segments avec leur taille, et
     * leur poids total.
     */
    static final class Inventaire {

        /** Triés du plus ancien au plus récent. */
        private final TreeMap<NomSegment, Long> pieces = new TreeMap<>(NomSegment.DU_PLUS_ANCIEN);
        private long octets;

        private Inventaire() {
        }

        void poser(NomSegment nom, long taille) {
            Long ancienne = pieces.put(nom, taille);
            // Putting a known name again adjusts the total by the difference. For example, 100
            // then 150 adds 50 in all.
            octets += taille - (ancienne != null ? ancienne : 0L);
        }

        /** Retire la pièce et rend sa taille connue ({@code -1} si inconnue). */
        long retirer(NomSegment nom) {
            // An unknown name returns -1 and leaves octets unchanged.
            Long taille = pieces.remove(nom);
            if (taille == null) {
                return -1L;
            }
            octets -= taille;
            return taille;
        }

        void vider() {
            pieces.clear();
            octets = 0L;
        }
    }

    /**
     * Nombre d'échecs de lecture après lequel {@link #plusAnciens} s'arrête :
     * un disque qui flanche ne doit pas faire relire tout le spool.
     */
    static final int LECTURES_VAINES_PAR_APPEL = 8;

    /**
     * Pesée publiée du spool — voir {@link #publier}.
     */
    private record Comptage(
        int enAttente,
        long octetsEnAttente,
        int rejetes,
        long octetsRejetes,
        long evictions,
        long octetsEvinces,
        long orphelinsRecuperes
    ) {
        /**
         * This is what etat returns before the first publier.
         */
        static final Comptage VIDE = new Comptage(0, 0L, 0, 0L, 0L, 0L, 0L);
    }

    private final Inventaire enAttente = new Inventaire();
    private final Inventaire rejetes = new Inventaire();

    /** Vrai une fois l'inventaire établi à partir du disque. */
    private boolean inventorie;

    /** Vrai une fois un échec de lecture signalé : le message n'est dit qu'une fois. */
    private boolean lectureVaineDite;

    private long evictions;
    private long octetsEvinces;
    private long orphelinsRecuperes;

    /** Dernière pesée publiée, lue sans verrou par {@link #etat}. */
    private volatile Comptage comptage = Comptage.VIDE;

    /**
     * These are written without the lock by noterEnvoi and noterRefus, so they are volatile like
     * comptage.
     */
    private volatile long dernierEnvoiMs;
    private volatile long dernierRefusMs;
    private volatile String dernierRefusMotif;
}
