package fr.bravelin.engine.replay.flashback;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lit les enregistrements Flashback pour en extraire les mouvements d'entités.
 *
 * <p>Une archive {@code .zip} contient {@code metadata.json} (dont la table
 * {@code chunks}, qui fixe l'ordre de rejeu) et les chunks eux-mêmes.
 *
 * <h2>Disposition d'un chunk</h2>
 * <pre>
 *   [magic en Int32 BE]
 *   [table des actions]   ← VarInt n puis n chaînes (VarInt longueur + UTF-8)
 *   [Int32 BE longueur]   ← suivi d'un bloc de cette longueur, sauté
 *   [corps des actions]   ← chaque action en [VarInt id][Int32 BE taille][charge]
 * </pre>
 * La table des actions est locale au chunk : l'identifiant d'une action est
 * son rang dans cette table.
 */
public final class FlashbackReader {

    public static final int MAGIC = -679417724;

    public static final String ACTION_NEXT_TICK = "flashback:action/next_tick";
    public static final String ACTION_MOVE_ENTITIES = "flashback:action/move_entities";
    public static final String ACTION_JOUEUR_LOCAL = "flashback:action/accurate_player_position_optional";
    /** Suffixe des actions déclarées optionnelles. */
    public static final String SUFFIXE_OPTIONNEL = "_optional";
    public static final String ACTION_CREER_JOUEUR_LOCAL = "flashback:action/create_local_player";
    public static final int ENTITE_INCONNUE = -1;

    private FlashbackReader() {}

    /** Métadonnées portées par {@code metadata.json}, chunks dans l'ordre de rejeu. */
    public record Meta(String nom, String versionString, int protocolVersion,
                       int totalTicks, List<String> chunks) {}

    /** Un échantillon de position dans un flux de mouvement. */
    public record Echantillon(
        int tick, int entityId,
        double x, double y, double z,
        float yaw, float pitch, float headYaw,
        boolean auSol) {}

    /** Bilan d'une lecture. */
    public record Bilan(
        Meta meta,
        int ticks,
        int echantillons,
        int actionsSautees,
        /** Identifiant du joueur local — {@value #ENTITE_INCONNUE} si non corroboré. */
        int joueurLocalId) {}

    /**
     * Reçoit chaque échantillon lu, dans l'ordre des chunks ; le lecteur ne conserve pas les
     * échantillons.
     */
    public interface Visiteur {
        void echantillon(Echantillon ech);
    }

    /**
     * Lit un replay.
     *
     * <p>Échoue bruyamment si une action déborde de son chunk, ou si la charge d'une action
     * décodée n'a pas été consommée exactement sur la taille déclarée.
     */
    public static Bilan lire(Path zip, Visiteur visiteur) throws IOException {
        // Each chunk entry is loaded fully into memory. Every offset used below is relative to the
        // start of that chunk.
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            Meta meta = lireMeta(archive);

            int ticks = 0;
            int echantillons = 0;
            int actionsSautees = 0;
            int joueurLocalId = ENTITE_INCONNUE;
            // Entités vues bouger, pour corroborer l'identifiant du joueur local.
            Set<Integer> entitesVues = new HashSet<>();

            // Chunks are read in the sorted manifest order, and the tick counter carries across
            // them. A sample's tick therefore counts every next_tick from the start of the
            // recording, not from the start of its chunk.
            for (String nomChunk : meta.chunks()) {
                ZipEntry entree = archive.getEntry(nomChunk);
                if (entree == null) {
                    throw new IllegalStateException(
                        "chunk annoncé par le manifeste et absent de l'archive : " + nomChunk);
                }

                Curseur c = new Curseur(octets(archive, entree), nomChunk);
                List<String> actions = lireEntete(c);
                // Bloc précédé de sa longueur, non exploité ici : on le saute.
                c.sauter(c.int32());

                while (c.reste() > 0) {
                    int id = c.varint();
                    int taille = c.int32();
                    // The bound is the chunk length, so a payload may end exactly on the last
                    // byte. A negative size is caught by the taille < 0 test.
                    int finCharge = c.position() + taille;
                    if (taille < 0 || finCharge > c.longueur()) {
                        throw new IllegalStateException(c.ou()
                            + " : action de taille " + taille
                            + " qui déborde du chunk — le cadrage est faux,"
                            + " tout ce qui suit serait du bruit");
                    }
                    // An id outside the table maps to "?". That falls to the default branch, where
                    // it is only counted as skipped.
                    String nom = (id >= 0 && id < actions.size()) ? actions.get(id) : "?";

                    boolean decodee = true;
                    switch (nom) {
                        // Samples decoded before the first next_tick carry tick 0.
                        case ACTION_NEXT_TICK -> ticks++;

                        case ACTION_MOVE_ENTITIES ->
                            echantillons += lireMouvements(c, ticks, visiteur, entitesVues);

                        case ACTION_JOUEUR_LOCAL ->
                            echantillons += lireJoueurLocal(c, ticks, visiteur);

                        case ACTION_CREER_JOUEUR_LOCAL -> {
                            // If several creation actions appear, the last one wins. Its id is
                            // kept only if it is corroborated at the end.
                            joueurLocalId = lireCreationJoueur(c);
                            // Pas d'échantillon : la charge n'est qu'identification.
                            decodee = false;
                        }

                        default -> {
                            // Action non décodée : sa charge est sautée.
                            actionsSautees++;
                            decodee = false;
                        }
                    }

                    // Le décodage doit avoir consommé exactement la charge déclarée.
                    if (decodee && c.position() != finCharge) {
                        // The consumed count is the position minus the payload start. For example,
                        // start 20, size 30 and position 46 report 26 bytes.
                        throw new IllegalStateException(c.ou()
                            + " : « " + nom + " » lue sur "
                            + (c.position() - (finCharge - taille))
                            + " octets alors que le mod en déclare " + taille
                            + " — la disposition des champs est fausse");
                    }
                    // On se recale sur la fin de charge.
                    c.aller(finCharge);
                }
            }

            // Corroboration only uses entities seen in move_entities. Positions from the accurate
            // player action never add to that set.
            return new Bilan(meta, ticks, echantillons, actionsSautees,
                corroborer(joueurLocalId, entitesVues));
        }
    }

    /** Magic + table des actions. */
    private static List<String> lireEntete(Curseur c) {
        int magic = c.int32();
        if (magic != MAGIC) {
            throw new IllegalStateException(c.ou()
                + " : magic " + magic + " au lieu de " + MAGIC
                + " — ce n'est pas un chunk Flashback, ou le format a changé");
        }
        // An empty table (n = 0) is accepted. Every action id then maps to "?" and is skipped.
        int n = c.varint();
        List<String> actions = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            actions.add(c.chaine());
        }
        return actions;
    }

    /** Lit les mouvements d'entités, dimension par dimension. */
    private static int lireMouvements(Curseur c, int tick, Visiteur visiteur, Set<Integer> vues) {
        int lus = 0;
        int nDimensions = c.varint();
        for (int d = 0; d < nDimensions; d++) {
            // The key is dropped, so samples from all dimensions share one stream and entity ids
            // are not qualified by dimension.
            c.chaine(); // clé de la dimension
            int nEntites = c.varint();
            for (int e = 0; e < nEntites; e++) {
                // Java evaluates arguments left to right, so fields are read as id, x, y, z, yaw,
                // pitch, headYaw, then one byte where any non-zero value means on ground.
                Echantillon ech = new Echantillon(
                    tick,
                    c.varint(),
                    c.doubleBE(), c.doubleBE(), c.doubleBE(),
                    c.floatBE(), c.floatBE(), c.floatBE(),
                    c.octet() != 0);
                vues.add(ech.entityId());
                // A null visitor is allowed; samples are then only counted.
                if (visiteur != null) {
                    visiteur.echantillon(ech);
                }
                lus++;
            }
        }
        return lus;
    }

    /**
     * Lit les positions du joueur local : un identifiant puis n positions avec rotation, sans
     * orientation de tête ni contact au sol.
     */
    private static int lireJoueurLocal(Curseur c, int tick, Visiteur visiteur) {
        int entityId = c.varint();
        int n = c.varint();
        for (int i = 0; i < n; i++) {
            // headYaw is NaN to mark it absent, and auSol is always false, since the payload
            // carries neither.
            Echantillon ech = new Echantillon(tick, entityId,
                c.doubleBE(), c.doubleBE(), c.doubleBE(),
                c.floatBE(), c.floatBE(),
                Float.NaN, false);
            if (visiteur != null) {
                visiteur.echantillon(ech);
            }
        }
        return n;
    }

    /** Lit la charge de l'action d'identification et rend l'identifiant du joueur local. */
    private static int lireCreationJoueur(Curseur c) {
        // 16 + 24 + 12 = 52 bytes are skipped, then the id is read as a plain Int32, not a VarInt.
        // int32() bounds-checks, so a payload shorter than 56 bytes fails here.
        c.sauter(16); // UUID
        c.sauter(24); // position (3 doubles)
        c.sauter(12);
        return c.int32(); // identifiant de l'entité
    }

    /** L'identifiant n'est admis que si ce même enregistrement fait bouger l'entité qu'il désigne. */
    private static int corroborer(int identifie, Set<Integer> vues) {
        return vues.contains(identifie) ? identifie : ENTITE_INCONNUE;
    }

    private static Meta lireMeta(ZipFile archive) throws IOException {
        ZipEntry entree = archive.getEntry("metadata.json");
        if (entree == null) {
            throw new IllegalStateException("metadata.json absent : ce n'est pas un replay Flashback");
        }
        JsonObject json;
        try (InputStream in = archive.getInputStream(entree)) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                .getAsJsonObject();
        }

        List<String> chunks = new ArrayList<>();
        // Only the keys of chunks are used. Without that key the list is empty and lire returns a
        // tally of zeros.
        if (json.has("chunks")) {
            chunks.addAll(json.getAsJsonObject("chunks").keySet());
            // Tri sur l'indice numérique du nom, pas lexicographique (c10 après c2).
            chunks.sort(FlashbackReader::comparerChunks);
        }
        // Missing fields default to an empty string or 0.
        return new Meta(
            json.has("name") ? json.get("name").getAsString() : "",
            json.has("version_string") ? json.get("version_string").getAsString() : "",
            json.has("protocol_version") ? json.get("protocol_version").getAsInt() : 0,
            json.has("total_ticks") ? json.get("total_ticks").getAsInt() : 0,
            List.copyOf(chunks));
    }

    private static int comparerChunks(String a, String b) {
        return Integer.compare(indice(a), indice(b));
    }

    /** Rend l'indice numérique d'un nom {@code c<N>.bin} ; un nom sans chiffre classe en queue. */
    private static int indice(String nom) {
        // "c10.bin" gives 10 and "c2.bin" gives 2, so c2 sorts before c10. Only the first run of
        // digits counts, and ties keep manifest order because List.sort is stable.
        int debut = 0;
        while (debut < nom.length() && !Character.isDigit(nom.charAt(debut))) {
            debut++;
        }
        int fin = debut;
        while (fin < nom.length() && Character.isDigit(nom.charAt(fin))) {
            fin++;
        }
        return debut == fin ? Integer.MAX_VALUE : Integer.parseInt(nom.substring(debut, fin));
    }

    private static byte[] octets(ZipFile archive, ZipEntry entree) throws IOException {
        try (InputStream in = archive.getInputStream(entree)) {
            // getSize() returns -1 when the size is unknown. The 1024 floor covers that case, and
            // the buffer still grows past it.
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                Math.max(1024, (int) entree.getSize()));
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    // ─── Curseur sur un flux big-endian ───

    private static final class Curseur {
        private final byte[] octets;
        private final String nom;
        private int p;

        Curseur(byte[] octets, String nom) {
            this.octets = octets;
            this.nom = nom;
        }

        int position() { return p; }
        int longueur() { return octets.length; }
        int reste() { return octets.length - p; }
        String ou() { return nom + "@" + p; }
        void aller(int position) { this.p = position; }
        /**
         * No bounds check here; the next primitive read reports the overrun.
         */
        void sauter(int n) { this.p += n; }

        int octet() {
            exiger(1);
            return octets[p++] & 0xff;
        }

        int int32() {
            exiger(4);
            return (octets[p++] & 0xff) << 24
                | (octets[p++] & 0xff) << 16
                | (octets[p++] & 0xff) << 8
                | (octets[p++] & 0xff);
        }

        long int64() {
            // Each half is masked to 32 unsigned bits. Without the mask, a negative low word would
            // sign-extend over the high word.
            return ((long) int32() & 0xffff_ffffL) << 32
                | ((long) int32() & 0xffff_ffffL);
        }

        double doubleBE() {
            return Double.longBitsToDouble(int64());
        }

        float floatBE() {
            return Float.intBitsToFloat(int32());
        }

        /** VarInt Minecraft : 7 bits utiles par octet, bit haut = suite. */
        int varint() {
            int valeur = 0;
            // A VarInt takes at most five bytes. For example, 0xAC 0x02 gives 0x2C + (0x02 << 7) =
            // 300. Bits shifted past 32 on the fifth byte are lost.
            for (int decalage = 0; decalage < 35; decalage += 7) {
                int b = octet();
                valeur |= (b & 0x7f) << decalage;
                if ((b & 0x80) == 0) {
                    return valeur;
                }
            }
            // Plus de cinq octets : le flux a dérapé, ce n'est pas un VarInt.
            throw new IllegalStateException(ou() + " : varint sans fin — flux désaligné");
        }

        /** Chaîne : VarInt de longueur en octets, puis l'UTF-8. */
        String chaine() {
            int n = varint();
            exiger(n);
            String s = new String(octets, p, n, StandardCharsets.UTF_8);
            p += n;
            return s;
        }

        private void exiger(int n) {
            // Every primitive read passes through here, so a misframed stream fails with the chunk
            // name and offset instead of an array index error.
            if (p + n > octets.length) {
                throw new IllegalStateException(ou()
                    + " : lecture de " + n + " octets au-delà de la fin du chunk"
                    + " — flux désaligné");
            }
        }
    }

    /** Variante sans exception contrôlée. */
    public static Bilan lireSansControle(Path zip, Visiteur visiteur) {
        try {
            return lire(zip, visiteur);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
