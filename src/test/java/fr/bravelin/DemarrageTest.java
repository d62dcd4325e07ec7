/*
 * Starts a server in a temporary folder, then checks in order the ready line on the console, the
 * three files created under the data folder, the answer to the stats command, and the line written
 * on shutdown.
 */
package fr.bravelin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServeurStandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Le serveur charge Observer, qui démarre et s'arrête proprement. */
class DemarrageTest {

    @TempDir
    Path dossier;

    @Test
    void demarreEtArrete() {
        ServeurStandIn serveur = ServeurStandIn.demarrer(dossier);
        Path donnees = dossier.resolve("plugins/Observer");
        // The protection count is matched with \d+, so any number passes; on failure the whole
        // console is shown.
        assertTrue(serveur.lignesConsole().stream()
                .anyMatch(l -> l.matches(".*Observer est prêt v1\\.0\\.0 — \\d+ protections actives.*")),
                String.join("\n", serveur.lignesConsole()));
        assertTrue(Files.exists(donnees.resolve("config.yml")));
        assertTrue(Files.exists(donnees.resolve("messages.yml")));
        assertTrue(Files.exists(donnees.resolve("data.db")));
        serveur.console("observer stats");
        assertTrue(serveur.lignesConsole().stream().anyMatch(l -> l.contains("Statistiques d'Observer")));
        // The shutdown line is only written while stopping, so it can be looked for only after
        // arreter.
        serveur.arreter();
        assertTrue(serveur.lignesConsole().stream().anyMatch(l -> l.contains("Observer arrêté — données sauvegardées.")));
    }
}
