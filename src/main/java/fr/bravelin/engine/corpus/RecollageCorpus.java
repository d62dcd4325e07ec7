/*
 * Groups segments by the (ruban, session) pair, in first-seen order thanks to the LinkedHashMap.
 * Each group is sorted by seq and then by origine, and the four checks run on that sorted list. A
 * group becomes a retained Session or an Ecart, and both keep an immutable copy of the sorted
 * segments. Each check returns null when it finds nothing, or else a readable detail. Both result
 * lists are finally ordered by start time, then ruban label, then session id.
 */
package fr.bravelin.engine.corpus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Le re-collage hors ligne des segments d'un corpus : les segments sont regroupés par ruban et
 * session, rangés par rang, et chaque session est retenue ou écartée avec sa cause (incohérence,
 * doublons, rangs manquants, pertes).
 */
public final class RecollageCorpus {

    private RecollageCorpus() {}

    /** Un segment : son origine et son en-tête. */
    public record Segment(String origine, EnTeteSegment enTete) {}

    /** Les causes d'écart, chacune avec un libellé lisible. */
    public enum Motif {
        PERTES("lignes perdues à l'enregistrement (dropped > 0)"),
        SEQ_MANQUANT("segment manquant (seq)"),
        DOUBLON("même rang présent deux fois"),
        INCOHERENTE("segments incohérents entre eux"),
        LIGNE_ILLISIBLE("ligne illisible dans un segment");

        private final String libelle;

        Motif(String libelle) {
            this.libelle = libelle;
        }

        public String libelle() {
            return libelle;
        }
    }

    /** Une session retenue, ses segments en rang croissant. */
    public record Session(Ruban ruban, String session, String joueur,
                          List<Segment> segments, boolean close) {

        public long debut() {
            return segments.get(0).enTete().debut();
        }

        public long fin() {
            return segments.get(segments.size() - 1).enTete().fin();
        }

        public long dureeMs() {
            return Math.max(0L, fin() - debut());
        }
    }

    /** Une session écartée, ses segments et la cause retenue. */
    public record Ecart(Ruban ruban, String session, String joueur, Motif motif, String detail,
                        List<Segment> segments) {}

    public record Resultat(List<Session> retenues, List<Ecart> ecartees) {}

    private record Cle(Ruban ruban, String session) {}

    /**
     * An empty collection yields two empty lists. A group is only created when a segment is added
     * to it, so every group is non-empty and the get(0) calls below are safe to make.
     */
    public static Resultat recoller(Collection<Segment> segments) {
        Map<Cle, List<Segment>> parSession = new LinkedHashMap<>();
        for (Segment segment : segments) {
            EnTeteSegment e = segment.enTete();
            parSession.computeIfAbsent(new Cle(e.ruban(), e.session()), c -> new ArrayList<>())
                    .add(segment);
        }
        List<Session> retenues = new ArrayList<>();
        List<Ecart> ecartees = new ArrayList<>();
        for (var entree : parSession.entrySet()) {
            List<Segment> rangs = new ArrayList<>(entree.getValue());
            // Sorting by seq puts equal ranks next to each other, which doublons depends on. The
            // origine tie-break makes the order of duplicates stable from one run to the next.
            rangs.sort(Comparator.<Segment>comparingInt(s -> s.enTete().seq())
                    .thenComparing(Segment::origine));
            Cle cle = entree.getKey();
            // The player is read from the lowest-ranked segment, and incoherence compares every
            // other segment against that same uuid.
            String joueur = rangs.get(0).enTete().uuid();
            Motif motif = null;
            String detail = null;
            // Une seule cause est retenue, dans cet ordre : incohérence, doublons, rangs
            // manquants, pertes.
            String incoherence = incoherence(rangs);
            String doublons = doublons(rangs);
            String manquants = manquants(rangs);
            String pertes = pertes(rangs);
            if (incoherence != null) {
                motif = Motif.INCOHERENTE; detail = incoherence;
            } else if (doublons != null) {
                motif = Motif.DOUBLON; detail = doublons;
            } else if (manquants != null) {
                motif = Motif.SEQ_MANQUANT; detail = manquants;
            } else if (pertes != null) {
                motif = Motif.PERTES; detail = pertes;
            }
            if (motif != null) {
                ecartees.add(new Ecart(cle.ruban(), cle.session(), joueur, motif, detail,
                        List.copyOf(rangs)));
            } else {
                // A session is closed only if its highest-ranked segment has dernier equal to
                // TRUE. A null value counts as not closed.
                boolean close = Boolean.TRUE.equals(rangs.get(rangs.size() - 1).enTete().dernier());
                retenues.add(new Session(cle.ruban(), cle.session(), joueur, List.copyOf(rangs),
                        close));
            }
        }
        retenues.sort(Comparator.comparingLong(Session::debut)
                .thenComparing(s -> s.ruban().libelle())
                .thenComparing(Session::session));
        // An Ecart is ordered by the debut of its lowest-ranked segment, which is not necessarily
        // its earliest debut.
        ecartees.sort(Comparator.<Ecart>comparingLong(e -> e.segments().get(0).enTete().debut())
                        .thenComparing(e -> e.ruban().libelle())
                        .thenComparing(Ecart::session));
        return new Resultat(List.copyOf(retenues), List.copyOf(ecartees));
    }

    /**
     * There are two checks: a single uuid across the whole session, and dernier allowed only on
     * the last rank. For example, seqs 0, 1, 2 where seq 1 says dernier produce the message that
     * seq 1 claims to be last while seq 2 follows it.
     */
    private static String incoherence(List<Segment> rangs) {
        String joueur = rangs.get(0).enTete().uuid();
        for (Segment s : rangs) {
            if (!joueur.equals(s.enTete().uuid())) {
                return "deux joueurs sous la même session (" + joueur + " et "
                        + s.enTete().uuid() + ")";
            }
        }
        for (int i = 0; i < rangs.size() - 1; i++) {
            if (Boolean.TRUE.equals(rangs.get(i).enTete().dernier())) {
                return "le segment seq " + rangs.get(i).enTete().seq() + " se dit dernier, et seq "
                        + rangs.get(i + 1).enTete().seq() + " le suit";
            }
        }
        return null;
    }

    private static String doublons(List<Segment> rangs) {
        List<Integer> vus = new ArrayList<>();
        // Because the list is sorted, duplicates sit side by side, and vus keeps a tripled rank
        // from being reported twice. For example, seqs 0, 1, 1, 1, 2 give "seq 1 en double".
        for (int i = 1; i < rangs.size(); i++) {
            int seq = rangs.get(i).enTete().seq();
            if (seq == rangs.get(i - 1).enTete().seq() && !vus.contains(seq)) {
                vus.add(seq);
            }
        }
        return vus.isEmpty() ? null : "seq " + liste(vus) + " en double";
    }

    private static String manquants(List<Segment> rangs) {
        // The expected ranks run from 0 up to the highest rank present, so a missing leading 0 is
        // also reported. For example, seqs 0, 2, 5 give "seq 1, 3, 4 absents (rangs attendus : 0 à
        // 5)".
        int max = rangs.get(rangs.size() - 1).enTete().seq();
        List<Integer> absents = new ArrayList<>();
        for (int i = 0, attendu = 0; attendu <= max; attendu++) {
            // The index i moves past every rank below the expected one, so duplicates and earlier
            // ranks are skipped without a second pass.
            while (i < rangs.size() && rangs.get(i).enTete().seq() < attendu) {
                i++;
            }
            if (i >= rangs.size() || rangs.get(i).enTete().seq() != attendu) {
                absents.add(attendu);
            }
        }
        return absents.isEmpty() ? null
                : "seq " + liste(absents) + " absent" + (absents.size() > 1 ? "s" : "")
                + " (rangs attendus : 0 à " + max + ")";
    }

    private static String pertes(List<Segment> rangs) {
        List<String> trous = new ArrayList<>();
        for (Segment s : rangs) {
            // Any nonzero dropped value is listed, one entry per segment, and the entries are
            // joined with " ; ".
            if (s.enTete().dropped() != 0) {
                trous.add("seq " + s.enTete().seq() + " : dropped = " + s.enTete().dropped());
            }
        }
        return trous.isEmpty() ? null : String.join(" ; ", trous);
    }

    private static String liste(List<Integer> rangs) {
        StringBuilder sb = new StringBuilder();
        // At most eight ranks are shown. For example, ten ranks print the first eight followed by
        // "… (10 en tout)".
        int montres = Math.min(rangs.size(), 8);
        for (int i = 0; i < montres; i++) {
            if (i > 0) sb.append(", ");
            sb.append(rangs.get(i));
        }
        if (rangs.size() > montres) {
            sb.append("… (").append(rangs.size()).append(" en tout)");
        }
        return sb.toString();
    }
}
