/*
 * Checks the local telemetry files written by the auto-save. It enables saving every interval of 1
 * and makes a player fail BadPackets four times. The player then leaves, so partial shadow
 * statistics are flushed. It then polls the three files named after the current date: the daily
 * stats JSON, the violations JSONL and the shadow JSONL.
 */
package fr.bravelin.alertes;

import fr.bravelin.Banc;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fichiers de télémétrie locale (violations, statistiques shadow, stats du jour). */
class TelemetrieTest {

    @TempDir
    Path dossier;

    /** Contenu du fichier dès que la sauvegarde auto (un fil à part, en temps réel) y a écrit {@code attendu}. */
    private static String lire(Path fichier, String attendu) throws IOException, InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 s, then reads anyway so a failed assertion shows
        // the file content.
        for (int i = 0; i < 50 && !(Files.exists(fichier) && Files.readString(fichier).contains(attendu)); i++) {
            Thread.sleep(100);
        }
        return Files.readString(fichier);
    }

    @Test
    void fichiersDuJourEcritsParLaSauvegardeAuto() throws IOException, InterruptedException {
        Banc b = Banc.demarrer(dossier, "telemetry.auto-save-interval", 1).sol(3);
        Player triche = b.joueur("Triche");
        b.pitchImpossible(triche, 4);
        // Au départ, les checks vident leurs statistiques shadow.
        b.serveur.quitter(triche);

        Path telemetrie = dossier.resolve("plugins/Observer/telemetry");
        // The local date in ISO form, the same date used in the file names.
        String jour = LocalDate.now().toString();
        // Waits until the stats file holds all four violations, since the save happens on another
        // thread.
        String stats = lire(telemetrie.resolve("stats_" + jour + ".json"), "\"totalViolations\": 4");
        assertTrue(stats.contains("\"totalViolations\": 4") && stats.contains("\"name\": \"Triche\""), stats);
        String violations = lire(telemetrie.resolve("violations_" + jour + ".jsonl"), "Triche");
        // One JSONL line per detection, so exactly four lines for Triche.
        assertEquals(4, violations.lines().filter(l -> l.contains("\"BadPackets\"") && l.contains("Triche")).count(),
                violations);
        String shadow = lire(telemetrie.resolve("shadow_" + jour + ".jsonl"), "Triche");
        // Shadow lines carry a -SHADOW suffix and are marked partial because they were flushed
        // when the player left.
        assertTrue(shadow.lines().anyMatch(l -> l.contains("-SHADOW") && l.contains("\"partielle\":true")
                && l.contains("Triche")), shadow);
        b.serveur.arreter();
    }
}
