package fr.bravelin.corpus;

import fr.bravelin.engine.corpus.EnTeteSegment;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

/**
 * Un segment en écriture streaming : flux GZIP niveau 1 vers le nom temporaire,
 * ligne d'en-tête écrite à l'ouverture.
 */
final class EcritureSegment
{
    /** Préfixe d'une ligne de perte. */
    static final String PREFIXE_PERTE = "{\"_corpus\":\"dropped\",\"n\":";

    private final Path temporaire;
    private final EnTeteSegment provisoire;
    private final Compteur compteur;
    private final GZIPOutputStream gzip;

    private int brutDepuisVidange;
    private boolean clos;

    static final int NIVEAU_GZIP = 1;

    private EcritureSegment(final Path temporaire, final EnTeteSegment provisoire) throws IOException
    {
        this.temporaire = temporaire;
        this.provisoire = provisoire;
        // Compteur sits under the GZIP stream, so it counts compressed bytes as they reach the
        // file.
        this.compteur = new Compteur(Files.newOutputStream(temporaire));
        // Sync flush makes each vidanger() emit a complete deflate block, so the temporary file
        // decodes up to the last flush.
        this.gzip = EcritureSegment.gzip(this.compteur, true);
    }

    /**
     * Construit le GZIPOutputStream du segment, le niveau étant posé dans un
     * initialiseur d'instance. En cas d'échec, le flux sous-jacent est fermé.
     */
    static GZIPOutputStream gzip(final OutputStream out, final boolean syncFlush)
        throws IOException
    {
        try
        {
            return new GZIPOutputStream(out, 8192, syncFlush)
            {
                {
                    // def is the protected Deflater of GZIPOutputStream. Setting it here applies
                    // level 1 before any byte is compressed.
                    this.def.setLevel(NIVEAU_GZIP);
                }
            };
        }
        catch (IOException | RuntimeException e)
        {
            try
            {
                // Closing the counter also closes the file stream opened in the constructor.
                out.close();
            }
            catch (IOException suppressed)
            {
                // l'erreur de construction prime.
            }
            throw e;
        }
    }

    /** Amorce un segment : crée le dossier si besoin, ouvre le fichier
     *  temporaire et écrit l'en-tête. En cas d'échec, le segment est fermé. */
    static EcritureSegment ouvrir(final Path dossierEnCours, final EnTeteSegment provisoire)
        throws IOException
    {
        Files.createDirectories(dossierEnCours);
        var temporaire = dossierEnCours.resolve(provisoire.nom().temporaire());
        var ecriture = new EcritureSegment(temporaire, provisoire);
        try
        {
            ecriture.ligne(provisoire.versJson());
            // Flushed at once, so a new segment's file already holds the whole header line.
            ecriture.vidanger();
            return ecriture;
        }
        catch (IOException e)
        {
            // Closes the GZIP stream, or the file stream if that fails, before rethrowing.
            ecriture.fermerSansBruit();
            throw e;
        }
    }

    /** Ajoute une ligne JSON suivie d'un saut de ligne ; vidange dès que
     *  64 Kio bruts se sont accumulés. */
    void ligne(final String json) throws IOException
    {
        var octets = json.getBytes(StandardCharsets.UTF_8);
        this.gzip.write(octets);
        this.gzip.write('\n');
        // Counts uncompressed bytes plus the newline; a 100-byte line adds 101. Every vidanger()
        // resets it, so it stays bounded by the 65,536 threshold plus one line.
        this.brutDepuisVidange += octets.length + 1;
        if (this.brutDepuisVidange >= 65536)
        {
            this.vidanger();
        }
    }

    /** Écrit une ligne de perte portant le nombre d'éléments perdus. */
    void perte(final long nombre) throws IOException
    {
        this.ligne(PREFIXE_PERTE + nombre + "}");
    }

    /** Relit {@code n} d'une ligne de perte ({@code -1} si ce n'en est pas une). */
    static long lirePerte(final String ligne)
    {
        if (!ligne.startsWith(PREFIXE_PERTE) || !ligne.endsWith("}"))
        {
            return -1L;
        }
        try
        {
            // A line ending in "n":12} gives 12. A non-numeric value gives -1.
            return Long.parseLong(ligne.substring(
                PREFIXE_PERTE.length(), ligne.length() - 1));
        }
        catch (final NumberFormatException e)
        {
            return -1L;
        }
    }

    /** Vidange du flux GZIP vers le disque. */
    void vidanger() throws IOException
    {
        this.gzip.flush();
        this.brutDepuisVidange = 0;
    }

    /** Octets émis jusqu'ici sur le disque par ce segment. */
    long octetsEmis()
    {
        return this.compteur.octets;
    }

    Path temporaire()
    {
        return this.temporaire;
    }

    EnTeteSegment provisoire()
    {
        return this.provisoire;
    }

    /** Ferme le flux GZIP ; idempotente. */
    void clore() throws IOException
    {
        if (this.clos)
        {
            return;
        }
        // Set before close(), so a later call never retries a close that threw. fermerSansBruit
        // then closes the file stream itself.
        this.clos = true;
        this.gzip.close();
    }

    /** Fermeture sans exception ; si la clôture GZIP échoue, le flux
     *  sous-jacent est fermé directement. */
    void fermerSansBruit()
    {
        try
        {
            this.clore();
        }
        catch (IOException e)
        {
            try
            {
                this.compteur.close();
            }
            catch (IOException suppressed)
            {
                // fin de chemin d'erreur
            }
        }
    }

    /** Compte les octets effectivement écrits sur le disque (le GZIP s'intercale). */
    private static final class Compteur extends FilterOutputStream
    {
        private long octets;

        Compteur(final OutputStream out)
        {
            super(out);
        }

        @Override
        public void write(final int b) throws IOException
        {
            this.out.write(b);
            this.octets += 1;
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException
        {
            // Overridden because FilterOutputStream's default forwards an array one byte at a
            // time.
            this.out.write(b, off, len);
            this.octets += len;
        }
    }
}
