package fr.bravelin.combat;

import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import fr.bravelin.Banc;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction.Action.START_SPRINTING;
import static com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction.Action.STOP_SPRINTING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Les trois checks BadPackets (paquet de mouvement, slot de main, bascules de sprint). */
class BadPacketsTest {

    @TempDir
    static Path dossier;
    static Banc banc;
    static Player staff;

    @BeforeAll
    static void demarrer() {
        banc = Banc.demarrer(dossier, "alerts.min-violations", 1, "alerts.summary-window", 0).sol(4);
        staff = banc.staff();
    }

    @AfterAll
    static void arreter() {
        banc.serveur.arreter();
    }

    /** Vrai si le staff a reçu l'alerte de ce joueur pour ce check. */
    private static boolean alerte(Player p, String cheat) {
        banc.attendre(1);
        return Banc.recu(staff, p.getName() + " a échoué " + cheat);
    }

    @Test
    void pitchHorsBorneSignale() {
        Player p = banc.joueur("Pitch");
        banc.recevoir(p, new WrapperPlayClientPlayerFlying(false, true, true, new Location(0.5, 1, 0.5, 0, 90)));
        assertFalse(alerte(p, "BadPackets"));
        banc.recevoir(p, new WrapperPlayClientPlayerFlying(false, true, true, new Location(0.5, 1, 0.5, 0, 100)));
        assertTrue(alerte(p, "BadPackets x1 (pitch=100.0)"));
        assertEquals(1, banc.violationsEnBase("Pitch", "badpackets"));
    }

    @Test
    void slotHorsHotbarSignaleUneFoisPlateformeFigee() {
        Player p = banc.joueur("Slot");
        // Plateforme encore inconnue : le slot 9 n'est pas jugé.
        banc.recevoir(p, new WrapperPlayClientHeldItemChange(9));
        banc.swing(p);
        banc.recevoir(p, new WrapperPlayClientHeldItemChange(8));
        assertFalse(alerte(p, "BadPackets"));
        banc.recevoir(p, new WrapperPlayClientHeldItemChange(9));
        assertTrue(alerte(p, "BadPackets x1 (held-slot=9)"));
        assertEquals(1, banc.violationsEnBase("Slot", "badpackets_heldslot"));
    }

    @Test
    void basculesDeSprintImpossiblesSignalees() {
        Player legit = banc.joueur("SprintLegit");
        Player triche = banc.joueur("SprintTriche");
        // Plateforme encore inconnue : les doublons ne sont pas jugés.
        for (int i = 0; i < 3; i++) sprint(triche, START_SPRINTING);
        assertFalse(alerte(triche, "BadPackets"));
        banc.swing(legit);
        banc.swing(triche);
        // Client honnête : bascules alternées, et un sprint relancé après chaque téléportation
        // (le serveur a remis son sprint à zéro).
        sprint(legit, START_SPRINTING);
        sprint(legit, STOP_SPRINTING);
        sprint(legit, START_SPRINTING);
        for (int i = 1; i <= 2; i++) {
            legit.teleport(new org.bukkit.Location(banc.serveur.monde(), 0.5 + i, 1, 0.5));
            sprint(legit, START_SPRINTING);
        }
        assertFalse(alerte(legit, "BadPackets"));
        assertEquals(0, banc.violationsEnBase("SprintLegit", "badpackets_sprint"));
        // Triche : START_SPRINTING renvoyé alors que le sprint est déjà actif, puis STOP et START
        // dans un même tick (le sprint relancé à chaque coup pour plus de recul).
        sprint(triche, START_SPRINTING);
        banc.recevoir(triche, new WrapperPlayClientEntityAction(STOP_SPRINTING));
        sprint(triche, START_SPRINTING);
        assertTrue(alerte(triche, "BadPackets x1 (motif=rafale actions=2 incidents=2)"));
        assertEquals(1, banc.violationsEnBase("SprintTriche", "badpackets_sprint"));
    }

    /** Une action de sprint, puis la fin du tick client. */
    private static void sprint(Player p, WrapperPlayClientEntityAction.Action action) {
        banc.recevoir(p, new WrapperPlayClientEntityAction(action));
        banc.bouger(p, p.getLocation().getX(), 1, 0.5, 0, 0, true);
    }
}
