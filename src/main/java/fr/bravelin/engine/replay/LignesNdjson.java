package fr.bravelin.engine.replay;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

/**
 * Découpeur de lignes NDJSON <strong>juste face aux coupures</strong>, utilisé
 * pour la lecture des traces ({@link Trace#fromNdjson}).
 *
 * <p>Un crash du client peut arrêter l'écriture d'une trace en cours : le
 * fichier se termine alors sans fin de ligne, voire au milieu d'un bloc gzip.
 * Ce découpeur rend chaque ligne sans mutiler les caractères UTF-8 sur
 * plusieurs octets : les octets d'une ligne sont accumulés puis décodés d'un
 * bloc.</p>
 *
 * <p><strong>Compression facultative :</strong> le NDJSON peut être gzippé
 * ({@code .jsonl.gz}). Ce découpeur détecte donc lui-même l'en-tête gzip aux
 * deux octets magiques {@code 1f&nbsp;8b} et <em>inflate</em> le flux à la
 * volée : le code en aval ne voit jamais la différence.</p>
 */
public final class LignesNdjson {

    /** Fin de ligne POSIX. */
    private static final int SAUT_DE_LIGNE = 0x0A;

    /** Tolère un NDJSON écrit sous Windows : on retire ce CR final. */
    private static final int RETOUR_CHARIOT = 0x0D;

    private LignesNdjson() {
    }

    /**
     * Lit les lignes du fichier NDJSON, brutes : les lignes vides ne sont pas
     * filtrées, à l'appelant de les ignorer si besoin.
     *
     * <p>La compression est détectée par la signature gzip aux deux premiers
     * octets ; le fichier est alors lu par {@code GZIPInputStream}.</p>
     *
     * @param fichier fichier NDJSON (brut ou gzip)
     * @return les lignes, dans l'ordre du fichier
     * @throws IOException si le fichier ne peut être lu
     */
    public static List<String> lire(File fichier) throws IOException {
        try (InputStream brut = new BufferedInputStream(Files.newInputStream(fichier.toPath()))) {
            // The two probe bytes are read and then pushed back, so whichever reader is chosen
            // sees the file from its first byte. BufferedInputStream supports mark, so reset
            // cannot fail here.
            brut.mark(2);
            int premier = brut.read();
            int second = brut.read();
            brut.reset();
            // GZIP_MAGIC is 0x8b1f, stored low byte first, so the file must start 1f then 8b. A
            // file shorter than two bytes reads -1 and is treated as plain text.
            boolean gzip = premier == (GZIPInputStream.GZIP_MAGIC & 0xFF)
                    && second == ((GZIPInputStream.GZIP_MAGIC >> 8) & 0xFF);
            if (!gzip) {
                return lireLignes(brut, false);
            }
            // Entrée gzip tronquée (crash en cours d'écriture) tolérée :
            // le préfixe lisible est rendu, la dernière ligne jetée.
            return lireLignes(new GZIPInputStream(brut), true);
        }
    }

    /**
     * Lines are split on LF only. A cut stream is tolerated only for gzip input, so an
     * EOFException on a plain file still propagates.
     */
    private static List<String> lireLignes(InputStream flux, boolean tolererCoupure) throws IOException {
        List<String> lignes = new ArrayList<>();
        ByteArrayOutputStream courante = new ByteArrayOutputStream();
        byte[] tampon = new byte[8192];
        try {
            int lus;
            while ((lus = flux.read(tampon)) != -1) {
                for (int i = 0; i < lus; i++) {
                    // Whole lines are buffered as bytes, so a multi-byte UTF-8 character that
                    // spans two reads of tampon is decoded intact.
                    if (tampon[i] == SAUT_DE_LIGNE) {
                        lignes.add(finDeLigne(courante));
                        courante.reset();
                    } else {
                        courante.write(tampon[i]);
                    }
                }
            }
        } catch (EOFException | ZipException e) {
            // Flux gzip coupé net au milieu d'un bloc (crash du client) :
            // les lignes déjà relues sont exploitables.
            if (!tolererCoupure) {
                throw e;
            }
            // The unfinished bytes left in courante are dropped, so the cut last line never
            // reaches the caller.
            return lignes;
        }
        // A last line with no trailing LF is kept. A file ending in LF adds no extra empty line.
        if (courante.size() > 0) {
            lignes.add(finDeLigne(courante));
        }
        return lignes;
    }

    private static String finDeLigne(ByteArrayOutputStream octets) {
        byte[] brut = octets.toByteArray();
        int fin = brut.length;
        // Only one CR directly before the LF is removed. A CR anywhere else stays in the text.
        if (fin > 0 && brut[fin - 1] == RETOUR_CHARIOT) {
            fin--;
        }
        return new String(brut, 0, fin, StandardCharsets.UTF_8);
    }
}
