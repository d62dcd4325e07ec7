/*
 * Drives the /observer command against real BadPackets detections, typed both by players and by
 * the console. Each helper sends one command, waits, and returns only the console lines or
 * messages that appeared after it. Tests assert on those slices and on violation counts read from
 * the database. Each test starts its own bench, and the @AfterEach hook stops whichever bench the
 * field holds last.
 */
package fr.bravelin.commande;

import fr.bravelin.Banc;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** La commande /observer, tapée par un joueur ou par la console, sur des détections réelles. */
class CommandeObserverTest {

    @TempDir
    Path dossier;

    private Banc banc;

    @AfterEach
    void arreter() {
        // Null when a test failed before demarrer ran. A test that restarts the server overwrites
        // the field, so only the latest bench is stopped here.
        if (banc != null) banc.serveur.arreter();
    }

    /** Alertes immédiates, une par détection : chaque paquet faux devient une ligne et une violation en base. */
    private Banc demarrer(Object... reglages) {
        // The cooldown and summary-window zeros come first. Settings passed in by the caller are
        // appended after them.
        Object[] tous = Stream.concat(Stream.of("alerts.cooldown", 0, "alerts.summary-window", 0),
                Stream.of(reglages)).toArray();
        banc = Banc.demarrer(dossier, tous).sol(5);
        return banc;
    }

    /** Un tricheur envoie {@code n} paquets de mouvement au pitch impossible (BadPackets). */
    private void tricher(Player p, int n) {
        banc.pitchImpossible(p, n);
        banc.attendre(2);
    }

    /** Lignes écrites à la console par cette commande. */
    private List<String> console(String commande) {
        // The console log only grows, so the size before the command marks where its output
        // starts. subList returns just the new lines.
        int avant = banc.serveur.lignesConsole().size();
        banc.serveur.console(commande);
        banc.attendre(2);
        List<String> lignes = banc.serveur.lignesConsole();
        return lignes.subList(avant, lignes.size());
    }

    /** Messages reçus par le joueur pour cette commande. */
    private List<String> taper(Player p, String commande) {
        // Same slicing as console, applied to the player's received messages. It is valid because
        // the list only grows while the command runs.
        int avant = p.messagesRecus().size();
        banc.serveur.commande(p, commande);
        banc.attendre(2);
        List<String> recus = p.messagesRecus();
        return recus.subList(avant, recus.size());
    }

    private static boolean contient(List<String> lignes, String texte) {
        // Substring match, so a message prefix or trailing details do not break the assertions.
        return lignes.stream().anyMatch(l -> l.contains(texte));
    }

    @Test
    void aideSelonLesPermissionsEtRefus() {
        demarrer();
        // The console's help lists purge but leaves out alerts, which the console cannot use.
        List<String> aide = console("observer");
        assertTrue(contient(aide, "/observer purge"), String.join("\n", aide));
        assertFalse(contient(aide, "/observer alerts"), "la console n'a pas d'alertes");
        assertTrue(contient(taper(banc.staff(), "observer help"), "/observer alerts"));

        Player curieux = banc.joueur("Curieux");
        for (String c : List.of("observer", "observer reload", "observer logs", "observer purge all",
                "observer record Curieux test")) {
            // Each refused command yields exactly one message, the permission refusal, whatever
            // the subcommand.
            assertEquals(List.of("[Observer] Vous n'avez pas la permission."), taper(curieux, c), c);
        }
        // observer.alerts on its own opens stats in the help text but not reload, and clear is
        // still refused.
        curieux.setPermission("observer.alerts", true);
        List<String> partielle = taper(curieux, "observer help");
        assertTrue(contient(partielle, "/observer stats") && !contient(partielle, "/observer reload"), partielle.toString());
        assertTrue(contient(taper(curieux, "observer clear"), "pas la permission"));
        assertTrue(contient(console("observer corpus"), "Mode corpus : éteint"));
    }

    @Test
    void alertesLogsStatsEtClear() {
        demarrer();
        Player staff = banc.staff();
        Player triche = banc.joueur("Triche");
        Player autre = banc.joueur("Autre");
        tricher(triche, 3);
        assertTrue(Banc.recu(staff, "Triche"));

        // The same command toggles alerts: the first call turns them off and the second turns them
        // back on.
        assertEquals(List.of("[Observer] Alertes désactivées."), taper(staff, "observer alerts"));
        int avant = staff.messagesRecus().size();
        tricher(autre, 3);
        // An unchanged message count while Autre cheats shows that muted staff receive nothing.
        assertEquals(avant, staff.messagesRecus().size(), "alertes coupées");
        assertEquals(List.of("[Observer] Alertes activées."), taper(staff, "observer alerts"));
        assertTrue(contient(console("observer alerts"), "Réservé aux joueurs"));

        List<String> logs = taper(staff, "observer logs Triche");
        // Three bad packets give VL 3. The pitch in the info comes from pitchImpossible, and "0s"
        // means the detection is from the current instant.
        assertTrue(contient(logs, "Triche BadPackets VL 3 (pitch=95.0) il y a 0s"), logs.toString());
        assertTrue(contient(console("observer logs"), "Autre BadPackets VL 3"));
        assertTrue(contient(console("observer logs Personne"), "Joueur introuvable : Personne."));

        List<String> stats = console("observer stats");
        // Two cheaters give two detections in memory. The licence line counts 3 players covered:
        // Staff, Triche and Autre.
        for (String l : List.of("Détections en mémoire : 2", "Dernière heure : 2", "Joueurs signalés : 2",
                "Licence : FREE (3/50 joueurs couverts)")) {
            assertTrue(contient(stats, l), l + " dans " + stats);
        }

        // Clearing one player removes both the in-memory detections and the stored rows. Autre
        // keeps one stored violation until the global clear.
        assertTrue(contient(taper(staff, "observer clear Triche"), "Détections de Triche effacées."));
        assertTrue(contient(console("observer logs Triche"), "Aucune détection."));
        assertEquals(0, banc.violationsEnBase("Triche", null));
        assertEquals(1, banc.violationsEnBase("Autre", null));
        assertTrue(contient(console("observer clear"), "Toutes les détections sont effacées, en mémoire et en base."));
        assertTrue(contient(console("observer stats"), "Détections en mémoire : 0"));
        assertEquals(0, banc.violationsEnBase("Autre", null));
    }

    @Test
    void purgeEnLigneParEmetteur() {
        demarrer();
        Player staff = banc.staff();
        Player triche = banc.joueur("Triche");
        Player autre = banc.joueur("Autre");
        tricher(triche, 5);
        tricher(autre, 3);
        assertEquals(3, banc.violationsEnBase("Triche", "badpackets"));

        List<String> apercu = console("observer purge player Triche");
        // A purge is only previewed at first. Nothing is deleted until the same sender confirms
        // within 30 s.
        assertTrue(contient(apercu, "3 violation(s) seront supprimées"), apercu.toString());
        assertTrue(contient(apercu, "/observer purge confirm dans les 30 s pour confirmer."));
        List<String> faite = console("observer purge confirm");
        assertTrue(contient(faite, "Purge faite (joueur " + triche.getUniqueId()
                + ", tous les checks"), faite.toString());
        // The purge reports stored rows, in-memory detections and players affected separately.
        assertTrue(contient(faite, ": 3 violation(s) supprimées en base, 3 détection(s) oubliées, 1 joueur(s) abaissés"));
        assertEquals(0, banc.violationsEnBase("Triche", null));
        assertTrue(contient(console("observer logs Triche"), "Aucune détection."));
        assertEquals(1, banc.violationsEnBase("Autre", null));

        // Une purge préparée par le staff n'est confirmable que par lui.
        assertTrue(contient(taper(staff, "observer purge check badpackets"),
                "1 violation(s) seront supprimées (tous les joueurs, check BadPackets"));
        // The console finds nothing pending because the pending purge belongs to the staff member
        // who prepared it.
        assertTrue(contient(console("observer purge confirm"), "Aucune purge en attente."));
        // After a cancel, a confirm by the same sender also finds nothing, and Autre's row stays
        // in the database.
        assertEquals(List.of("[Observer] Purge annulée."), taper(staff, "observer purge cancel"));
        assertEquals(List.of("[Observer] Aucune purge en attente."), taper(staff, "observer purge confirm"));
        assertEquals(1, banc.violationsEnBase("Autre", null));
    }

    @Test
    void purgeHorsLigneDepuisLaBase() throws SQLException {
        demarrer();
        Player triche = banc.joueur("Triche");
        tricher(triche, 4);
        String uuid = triche.getUniqueId().toString();
        // The server is stopped so the SQLite file can be written directly before restarting.
        banc.serveur.arreter();
        // Un autre compte a porté le même nom.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dossier.resolve("plugins/Observer/data.db"));
             PreparedStatement st = c.prepareStatement("INSERT INTO violations (player_uuid, player_name, check_type,"
                     + " violations, info, timestamp) VALUES (?, 'triche', 'reach', 4, 'dist=4.2', ?)")) {
            st.setString(1, "00000000-0000-0000-0000-00000000abcd");
            // The timestamp is set one minute in the past so the row counts as a recent detection.
            st.setLong(2, System.currentTimeMillis() - 60_000);
            st.executeUpdate();
        }

        // A second bench on the same folder reloads detections from the database, as the next
        // assertion shows.
        demarrer();
        assertTrue(contient(console("observer logs Triche"), "Triche BadPackets VL 4 (pitch=95.0)"), "rechargé de la base");
        // A name shared by several accounts is refused, and the error asks for a specific player.
        // Passing the UUID works around it.
        assertTrue(contient(console("observer purge player Triche"), "Plusieurs joueurs ont porté le nom Triche : "));
        assertTrue(contient(console("observer purge player Inconnu"), "Aucun joueur connu sous le nom Inconnu."));
        assertTrue(contient(console("observer purge check vitesse"), "Check inconnu : vitesse."));
        assertTrue(contient(console("observer purge player"), "Usage : /observer purge all"));

        assertTrue(contient(console("observer purge player " + uuid), "2 violation(s) seront supprimées"));
        assertTrue(contient(console("observer purge confirm"), ": 2 violation(s) supprimées en base, 2 détection(s) oubliées"));
        // The inserted row survives, still counted under its lowercase name, and one detection
        // remains in memory afterwards.
        assertEquals(1, banc.violationsEnBase("triche", null));
        assertTrue(contient(console("observer stats"), "Détections en mémoire : 1"));
    }

    @Test
    void confirmationRefuseeApresTrenteSecondes() throws InterruptedException {
        demarrer();
        tricher(banc.joueur("Triche"), 5);
        assertTrue(contient(console("observer purge player Triche"), "3 violation(s) seront supprimées"));
        // La fenêtre de confirmation se mesure en temps réel.
        Thread.sleep(30_100);
        assertTrue(contient(console("observer purge confirm"), "Purge expirée : préparez-la de nouveau."));
        // The expired confirmation deletes nothing: all 3 rows stay in the database.
        assertEquals(3, banc.violationsEnBase("Triche", null));
    }

    @Test
    void rechargementEnregistrementEtCorpus() throws IOException {
        demarrer("corpus.enabled", true);
        Player triche = banc.joueur("Triche");
        List<String> corpus = console("observer corpus");
        assertTrue(contient(corpus, "Mode corpus : allumé") && contient(corpus, "Rubans en cours d'enregistrement : 2"),
                corpus.toString());

        assertTrue(contient(console("observer record Triche duel killaura"),
                "Enregistrement combat de Triche lancé (label duel, triche killaura)."));
        // Three on-ground moves that step z by 0.1 each give the combat trace content beyond its
        // header.
        for (int i = 0; i < 3; i++) banc.bouger(triche, 0.5, 1, 0.5 + i * 0.1, 0, 0, true);
        assertTrue(contient(console("observer record stop Triche"), "Enregistrement combat de Triche arrêté."));
        try (Stream<Path> fichiers = Files.list(dossier.resolve("plugins/Observer/traces/combat"))) {
            List<String> ruban = Files.readAllLines(fichiers.findFirst().orElseThrow());
            // The first line of the trace is a header that carries the label and cheat type from
            // the command.
            assertTrue(ruban.get(0).contains("\"label\":\"duel\"") && ruban.get(0).contains("\"cheatType\":\"killaura\""));
            assertTrue(ruban.size() > 1, "le ruban porte les mouvements");
        }
        assertTrue(contient(console("observer record Absent duel"), "Joueur hors ligne : Absent."));
        assertTrue(contient(console("observer record Triche"), "Usage : /observer record"));

        // The config on disk is rewritten before reload, so the reload must reread the file for
        // BadPackets to stop counting.
        Banc.ecrireConfig(dossier, "checks.combat.badpackets.enabled", false);
        assertTrue(contient(console("observer reload"), "Configuration rechargée."));
        tricher(triche, 3);
        assertEquals(0, banc.violationsEnBase("Triche", null), "BadPackets coupé par le rechargement");
    }

    @Test
    void completion() {
        demarrer();
        Player staff = banc.staff();
        banc.joueur("Triche");
        Player curieux = banc.joueur("Curieux");
        assertEquals(List.of("help", "reload", "alerts", "logs", "stats", "clear", "purge", "record", "corpus"),
                banc.serveur.completer(staff, "observer "));
        assertEquals(List.of("help"), banc.serveur.completer(curieux, "observer "));
        assertEquals(List.of(), banc.serveur.completer(curieux, "observer purge "));
        assertEquals(List.of("all", "player", "check", "confirm", "cancel"),
                banc.serveur.completer(banc.serveur.getConsoleSender(), "observer purge "));
        // Player names complete from the typed prefix. After a player name, "c" completes to the
        // check keyword.
        assertEquals(List.of("Triche"), banc.serveur.completer(staff, "observer purge player Tr"));
        assertEquals(List.of("check"), banc.serveur.completer(staff, "observer purge player Triche c"));
        List<String> checks = banc.serveur.completer(staff, "observer purge player Triche check kill");
        // Check names are matched on the prefix "kill" without regard to case, as the mixed-case
        // results show.
        assertTrue(checks.containsAll(List.of("KillAura", "killaura_angle", "killaura_multitarget")), checks.toString());
        assertEquals(List.of("stop", "Triche"), banc.serveur.completer(staff, "observer record ").stream()
                .filter(s -> !s.equals("Staff") && !s.equals("Curieux")).toList());
        assertEquals(List.of("Triche"), banc.serveur.completer(staff, "observer record stop T"));
    }
}
