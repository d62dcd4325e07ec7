package fr.bravelin.corpus;

import fr.bravelin.engine.corpus.EnTeteSegment;
import fr.bravelin.engine.corpus.NomSegment;

import java.nio.file.Path;

/**
 * Un segment en attente d'envoi : son fichier, son nom, son en-tête et sa
 * taille en octets.
 */
public record SegmentEnAttente(Path fichier, NomSegment nom, EnTeteSegment enTete, long octets) {
}
