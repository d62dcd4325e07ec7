/*
 * Covers the admin side of the plugin: Observer does not appear in the plugin list, and an
 * unreachable panel becomes a problem shown to admins until a later enrolment attempt succeeds.
 * The second test binds a free local port, closes it so that nothing answers there, then starts a
 * panel on that port and triggers a config poll directly.
 */
package fr.bravelin.demarrage;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import fr.bravelin.Banc;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.panel.PanelStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Observer caché de /pl, les problèmes d'infrastructure montrés aux admins. */
class AdministrationTest {

    @TempDir
    Path dossier;
    @TempDir
    Path dossierPanel;

    @Test
    void observerCacheDePlEtPlugins() {
        Banc banc = Banc.demarrer(dossier);
        Player p = banc.joueur("Curieux");
        banc.serveur.commande(p, "/pl");
        banc.serveur.commande(p, "/plugins");
        List<String> listes = p.messagesRecus().stream().filter(m -> m.contains("Plugins (")).toList();
        assertEquals(2, listes.size(), p.messagesRecus().toString());
        // Both commands list exactly one plugin, packetevents, and never Observer.
        assertTrue(listes.stream().allMatch(m -> m.contains("Plugins (1)") && m.contains("packetevents")
                && !m.contains("Observer")), listes.toString());
        banc.serveur.arreter();
    }

    @Test
    void panelInjoignableMontreAUnAdminPuisEfface() throws IOException {
        int port;
        // Port 0 asks the system for a free port. Closing the socket straight away leaves that
        // port with nothing listening, so enrolment fails.
        try (ServerSocket libre = new ServerSocket(0)) {
            port = libre.getLocalPort();
        }
        Banc banc = Banc.demarrer(dossier, "remote.enabled", true, "remote.panel-url", "http://127.0.0.1:" + port);
        Player admin = banc.staff();
        banc.attendre(20);
        assertTrue(Banc.recu(admin, "Panel injoignable pour l'enrôlement"), admin.messagesRecus().toString());

        // Le panel répond : le nouvel essai d'enrôlement efface le problème.
        PanelStandIn panel = PanelStandIn.demarrer(port, dossierPanel);
        try {
            // The config poll is called directly, so the retry is not left waiting for its
            // schedule.
            banc.declencher(banc.plugin().getRemoteConfigManager(), "pollConfig");
            assertTrue(banc.console("[OK] Problème « enroll-remote » rétabli"));
            // An admin who joins after recovery must not be told of the cleared problem.
            Player autre = banc.entrer("Admin", true, ClientVersion.V_1_21_4);
            banc.attendre(20);
            assertFalse(Banc.recu(autre, "Panel injoignable"), autre.messagesRecus().toString());
        } finally {
            // Both are stopped in finally, so a failed assertion does not leave the panel's port
            // bound.
            banc.serveur.arreter();
            panel.arreter();
        }
    }
}
