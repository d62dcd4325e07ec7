package fr.bravelin.corpus;

import fr.bravelin.engine.corpus.DecoupageSegment;
import fr.bravelin.engine.corpus.EnTeteSegment;
import fr.bravelin.engine.corpus.Ruban;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Machine d'état d'un ruban, partagée par les deux volets du mode corpus
 * (mouvement et combat) : tampon sur deux faces, écritures espacées,
 * frontière de segment à la durée ou à la taille, perte comptée dans
 * l'en-tête du segment qu'elle touche.
 *
 * <p>{@link #enregistrer} ne fait que pousser dans le tampon sous
 * {@code verrouTampon}, jamais d'I/O. L'écriture tire le contenu du tampon en
 * échangeant les deux faces : la pleine part à l'écriture, la vide prend sa
 * place, et le verrou n'est jamais tenu le temps d'écrire.
 */
final class EnregistreurCorpus<T> {

    private final SpoolCorpus spool;
    private final EnTeteSegment gabarit;
    private final Function<T, String> ligne;
    private final Supplier<String> plateforme;
    private final int tamponCible;
    private final long dureeSegmentMs;
    private final long periodeEcritureMs;

    // Face remplie par les poussées, sous verrouTampon.
    private List<T> tampon = new ArrayList<>();
    // Face sortie à la dernière écriture : rendue vide, prête pour le
    // prochain échange.
    private List<T> reserve = new ArrayList<>();
    private final Object verrouTampon = new Object();
    private long perdusEnTampon; // surplus abandonné quand le tampon déborde
    private volatile boolean ouvert = true; // lu sans verrou par les poussées

    // État du ruban — protégé par le verrou de l'instance.
    private int seq;
    private long debutSegment;
    private long derniereEcriture;
    private long perdusSegment;
    private EcritureSegment courant;
    private boolean termine;

    EnregistreurCorpus(SpoolCorpus spool, Ruban ruban, String uuid, String session,
            String mcVersion, String clientVersion, Function<T, String> ligne,
            Supplier<String> plateforme, int tamponCible,
            long dureeSegmentMs, long periodeEcritureMs, long debutMs) {
        this.spool = spool;
        // Only the identity fields of this template are reused by provisoire(); its sequence,
        // times and platform are placeholders.
        this.gabarit = new EnTeteSegment(mcVersion, clientVersion, ruban, uuid,
                session, 0, debutMs, debutMs, 0L, "UNKNOWN", null);
        this.ligne = ligne;
        this.plateforme = plateforme;
        // Clamped to at least 1, so the overflow threshold is at least 3 and a trim always keeps
        // one element.
        this.tamponCible = Math.max(1, tamponCible);
        this.dureeSegmentMs = dureeSegmentMs;
        this.periodeEcritureMs = periodeEcritureMs;
        this.debutSegment = debutMs;
        this.derniereEcriture = debutMs;
    }

    /** Pousse un élément dans le tampon (chemin chaud). */
    void enregistrer(T element) {
        if (!ouvert) return; // lecture rapide, sans verrou
        synchronized (verrouTampon) {
            // Relu sous le verrou : le vidage final le ferme sous ce même verrou.
            if (!ouvert) return;
            tampon.add(element);
            // Example: with a target of 100, the trim fires at the 301st element, drops the 201
            // oldest and keeps the newest 100.
            if (tampon.size() > tamponCible * 3) {
                // Tampon au-delà de trois fois la cible : les plus anciens
                // éléments sont abandonnés jusqu'à la cible, et comptés comme
                // perdus au prochain vidage.
                int aAbandonner = tampon.size() - tamponCible;
                // Removes from the head of the list, so the oldest elements are dropped first.
                tampon.subList(0, aAbandonner).clear();
                perdusEnTampon += aAbandonner;
            }
        }
    }

    /** Le ruban accepte-t-il encore des éléments ? (faux après le vidage final ou une panne) */
    boolean ouvert() {
        return ouvert;
    }

    /**
     * Synchronized so it sees the flag set by cycle, fermer or tomberEnPanne under the same lock.
     */
    synchronized boolean termine() {
        return termine;
    }

    /**
     * Un tour du ruban : le tampon est écrit quand la période d'écriture est
     * échue, ou quand la durée du segment est écoulée et la coupe autorisée ;
     * le segment est alors fermé si sa durée est écoulée et la coupe
     * autorisée.
     *
     * @return vrai si le segment a été fermé
     */
    synchronized boolean cycle(long maintenantMs, boolean coupeAutorisee) throws IOException {
        if (termine) {
            return false;
        }
        boolean mur = dureeEcoulee(maintenantMs);
        boolean echeanceEcriture = maintenantMs - derniereEcriture >= periodeEcritureMs;
        // With no write due and no allowed cut, the buffer stays untouched.
        if (!echeanceEcriture && !(mur && coupeAutorisee)) {
            return false;
        }
        try {
            // Runs even with an empty buffer so that losses counted by the trim still reach a
            // segment.
            ecrire(vider(false), maintenantMs);
            derniereEcriture = maintenantMs;
            // Re-checked because a size cut inside ecrire resets debutSegment to now.
            if (!dureeEcoulee(maintenantMs)) {
                return false;
            }
            if (courant == null) {
                // Durée écoulée sans segment ouvert : le décompte repart d'ici.
                debutSegment = maintenantMs;
                return false;
            }
            // Coupe interdite : le segment reste ouvert jusqu'à un prochain tour.
            if (!coupeAutorisee) {
                return false;
            }
            fermerSegment(maintenantMs, false);
            return true;
        } catch (IOException e) {
            // The ruban is marked finished and its temporary file dropped before the exception is
            // passed on.
            tomberEnPanne();
            throw e;
        }
    }

    private boolean dureeEcoulee(long maintenantMs) {
        return DecoupageSegment.juge(debutSegment, maintenantMs, dureeSegmentMs, 0L)
                == DecoupageSegment.Motif.DUREE;
    }

    /**
     * Vidage final du ruban : le reste du tampon est écrit, puis le dernier
     * segment est fermé. Si au moins un segment a déjà été fermé et qu'aucun
     * n'est ouvert, un segment vide est ouvert pour porter la fin du ruban.
     */
    synchronized void fermer(long maintenantMs) throws IOException {
        if (termine) {
            return;
        }
        try {
            ecrire(vider(true), maintenantMs);
            // Only once a segment has been closed: a ruban that never wrote anything leaves no
            // file at all.
            if (courant == null && seq > 0) {
                courant = spool.ouvrir(provisoire());
            }
            if (courant != null) {
                fermerSegment(maintenantMs, true);
            }
            termine = true;
        } catch (IOException e) {
            tomberEnPanne();
            throw e;
        }
    }

    private record Lot<T>(List<T> elements, long perdus) {}

    /** Échange les deux faces du tampon : la pleine part, la vide prend sa place. */
    private Lot<T> vider(boolean fermeture) {
        synchronized (verrouTampon) {
            if (fermeture) {
                // Fermé sous le même verrou que la poussée : plus rien
                // n'entre après ce lot.
                ouvert = false;
            }
            Lot<T> lot = new Lot<>(tampon, perdusEnTampon);
            // The reserve is null while a write is in progress or after a failed one; a fresh list
            // covers that case.
            tampon = reserve != null ? reserve : new ArrayList<>();
            reserve = null;
            perdusEnTampon = 0L;
            return lot;
        }
    }

    /**
     * Called with the instance lock held but not verrouTampon, so pushes continue during I/O.
     */
    private void ecrire(Lot<T> lot, long maintenantMs) throws IOException {
        if (lot.perdus() > 0) {
            noterPerte(lot.perdus());
        }
        for (T element : lot.elements()) {
            String json;
            try {
                json = ligne.apply(element);
            } catch (RuntimeException e) {
                // The element is skipped without opening a segment for it, but the loss itself
                // opens one if none is open.
                noterPerte(1); // élément non sérialisable : compté comme perdu, l'écriture continue
                continue;
            }
            if (courant == null) {
                courant = spool.ouvrir(provisoire());
            }
            courant.ligne(json);
            // Checked after each line, so the next element opens a new segment with the next
            // sequence number.
            if (DecoupageSegment.tailleAtteinte(courant.octetsEmis())) {
                fermerSegment(maintenantMs, false);
            }
        }
        if (courant != null) {
            courant.vidanger();
        }
        lot.elements().clear();
        // Safe to reuse because pushers only ever touch the list currently held in tampon.
        reserve = lot.elements(); // vidée : la réserve suivante, sans nouvelle liste
    }

    private void noterPerte(long nombre) throws IOException {
        // Counted for the closing header as well as written into the segment stream.
        perdusSegment += nombre;
        if (courant == null) {
            courant = spool.ouvrir(provisoire());
        }
        courant.perte(nombre);
    }

    /**
     * Start and end both equal debutSegment with zero losses; the real values are set when the
     * segment is closed.
     */
    private EnTeteSegment provisoire() {
        return new EnTeteSegment(gabarit.mcVersion(), gabarit.clientVersion(), gabarit.ruban(),
                gabarit.uuid(), gabarit.session(), seq, debutSegment, debutSegment, 0L,
                plateformeSure(), null);
    }

    private void fermerSegment(long maintenantMs, boolean dernier) throws IOException {
        EnTeteSegment definitif = courant.provisoire().ferme(
                maintenantMs, perdusSegment, plateformeSure(), dernier);
        courant.clore();
        spool.clore(courant.temporaire(), definitif);
        courant = null;
        seq++;
        // The next segment's duration is measured from this closing time.
        debutSegment = maintenantMs;
        perdusSegment = 0L;
    }

    private String plateformeSure() {
        try {
            String nom = plateforme.get();
            return nom != null ? nom : "UNKNOWN";
        } catch (RuntimeException e) {
            return "UNKNOWN";
        }
    }

    /**
     * Called with the instance lock held; the open segment is discarded, not closed.
     */
    private void tomberEnPanne() {
        ouvert = false; // plus de poussée : le ruban n'absorbera plus rien
        termine = true; // plus aucun cycle ni fermeture
        if (courant != null) {
            courant.fermerSansBruit();
            spool.abandonner(courant.temporaire());
            courant = null;
        }
    }
}
