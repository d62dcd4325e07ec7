package fr.bravelin.managers;

import fr.bravelin.engine.update.AmorcagePacketEvents;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.OptionalLong;
import java.util.logging.Logger;

/**
 * Le fichier témoin du dernier arrêt provoqué faute de PacketEvents : il contient
 * l'horodatage de cet arrêt, en epoch-ms (voir {@link AmorcagePacketEvents}).
 */
public final class TemoinArretPacketEvents {

    private final Path dossier;
    private final Path fichier;
    private final Logger logger;

    public TemoinArretPacketEvents(Path dataFolder, Logger logger) {
        this.dossier = dataFolder;
        this.fichier = dataFolder.resolve(AmorcagePacketEvents.NOM_FICHIER_TEMOIN);
        this.logger = logger;
    }

    public Path fichier() {
        return fichier;
    }

    /** Horodatage du dernier arrêt, vide sans témoin ou si son contenu est illisible. */
    public OptionalLong horodatageDernierArret() {
        try {
            return OptionalLong.of(Long.parseLong(
                    Files.readString(fichier, StandardCharsets.UTF_8).trim()));
        } catch (NoSuchFileException e) {
            return OptionalLong.empty();
        } catch (IOException | NumberFormatException e) {
            logger.warning("Témoin " + fichier + " illisible, ignoré : " + e.getMessage());
            return OptionalLong.empty();
        }
    }

    /**
     * Écrit l'horodatage de l'arrêt. Le dossier du plugin est créé au besoin : à l'amorçage, il
     * n'existe pas encore.
     *
     * @return {@code true} si le témoin a été écrit
     */
    public boolean marquer(long maintenantMs) {
        try {
            Files.createDirectories(dossier);
            Files.writeString(fichier, Long.toString(maintenantMs), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            logger.severe("Témoin " + fichier + " impossible à écrire : " + e.getMessage());
            return false;
        }
    }

    public void effacer() {
        try {
            Files.deleteIfExists(fichier);
        } catch (IOException e) {
            logger.warning("Témoin " + fichier + " impossible à effacer : " + e.getMessage());
        }
    }
}
