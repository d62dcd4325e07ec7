/*
 * Checks how detections become staff alerts under two setups, with sleeps in real time to get past
 * the window and the cooldown. The first uses a one-second summary window with no cooldown, so the
 * first alert is a summary and later repeats are merged. The second sets the window to 0 for one
 * line per alert, with a 250 ms cooldown. It then checks the per-sender toggle and the console
 * copy being turned off through config reload.
 */
package fr.bravelin.alertes;

import fr.bravelin.Banc;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Alertes au staff (résumé ou ligne seule), copie console, VL minimal, cooldown, /observer alerts. */
class AlertesTest {

    @TempDir
    Path dossier;

    /**
     * Counts matching messages rather than testing for one, so a duplicate or extra alert shows
     * up.
     */
    private static long lignes(Player p, String texte) {
        return p.messagesRecus().stream().filter(m -> m.contains(texte)).count();
    }

    @Test
    void resumeParJoueurPuisResumeDesRepetitions() throws InterruptedException {
        // Settings are passed as key/value pairs; the sleep of 1,050 ms later on shows the window
        // is counted in seconds.
        Banc b = Banc.demarrer(dossier, "alerts.summary-window", 1, "alerts.cooldown", 0).sol(3);
        Player staff = b.staff();
        Player triche = b.joueur("Triche");

        b.pitchImpossible(triche, 2);
        assertEquals(0, lignes(staff, "est signalé"), "sous alerts.min-violations (3)");
        b.pitchImpossible(triche, 1);
        // Two detections plus one reach the threshold of 3, so the first alert is already a
        // summary at ×3.
        assertTrue(Banc.recu(staff, "Triche est signalé : BadPackets ×3 (dernier il y a 0 s)"), staff.messagesRecus().toString());
        assertTrue(b.console("[Alert] Triche : BadPackets ×3 (dernier il y a 0 s)"));

        // Les répétitions du même check dans la fenêtre sont absorbées, puis résumées à son échéance.
        b.pitchImpossible(triche, 3);
        // The three extra detections fall inside the window, so no new line is sent yet.
        assertEquals(1, lignes(staff, "est signalé"));
        // Waits past the window in real time, then runs server ticks so the pending summary goes
        // out with the total 3 + 3 = 6.
        Thread.sleep(1_050);
        b.attendre(20);
        assertTrue(Banc.recu(staff, "Triche est signalé : BadPackets ×6"), staff.messagesRecus().toString());
        assertTrue(b.console("[Alert] Triche : BadPackets ×6"));
        // The flagged player never receives his own alert.
        assertFalse(Banc.recu(triche, "est signalé"));
        b.serveur.arreter();
    }

    @Test
    void ligneSeuleCooldownEtBascule() throws InterruptedException {
        // A window of 0 switches to the single-line format, with a 250 ms cooldown between lines.
        Banc b = Banc.demarrer(dossier, "alerts.summary-window", 0, "alerts.cooldown", 250).sol(3);
        Player staff = b.staff();
        Player triche = b.joueur("Triche");

        b.pitchImpossible(triche, 2);
        assertEquals(0, lignes(staff, "a échoué"), "sous alerts.min-violations (3)");
        b.pitchImpossible(triche, 3);
        assertTrue(Banc.recu(staff, "Triche a échoué BadPackets x3 (pitch=95.0)"), staff.messagesRecus().toString());
        assertTrue(b.console("[Alert] Triche failed BadPackets x3 (pitch=95.0)"));
        // x4 et x5 tombent dans le cooldown : ni ligne, ni historique.
        assertEquals(1, lignes(staff, "a échoué"));
        // Only the alerted x3 is stored; x4 and x5, swallowed by the cooldown, leave no row.
        assertEquals(1, b.violationsEnBase("Triche", "badpackets"));
        assertFalse(Banc.recu(triche, "a échoué"));

        // 300 ms is past the 250 ms cooldown, so the next detection, x6, is sent.
        Thread.sleep(300);
        b.pitchImpossible(triche, 1);
        assertTrue(Banc.recu(staff, "BadPackets x6"));

        // /observer alerts coupe puis rétablit les alertes de celui qui la tape, pas la console.
        b.serveur.commande(staff, "observer alerts");
        assertTrue(Banc.recu(staff, "Alertes désactivées."));
        // Each check after a toggle waits out the cooldown first, so a missing line comes from the
        // toggle and not from the cooldown.
        Thread.sleep(300);
        b.pitchImpossible(triche, 1);
        assertTrue(b.console("[Alert] Triche failed BadPackets x7"));
        assertFalse(Banc.recu(staff, "BadPackets x7"));
        b.serveur.commande(staff, "observer alerts");
        assertTrue(Banc.recu(staff, "Alertes activées."));
        Thread.sleep(300);
        b.pitchImpossible(triche, 1);
        assertTrue(Banc.recu(staff, "BadPackets x8"));

        // alerts.console: false coupe la copie console.
        Banc.ecrireConfig(dossier, "alerts.console", false);
        b.serveur.console("observer reload");
        Thread.sleep(300);
        b.pitchImpossible(triche, 1);
        assertTrue(Banc.recu(staff, "BadPackets x9"));
        assertFalse(b.console("BadPackets x9"));
        b.serveur.arreter();
    }
}
