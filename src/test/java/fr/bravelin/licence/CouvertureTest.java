/*
 * Tests the free-tier coverage cap: 50 distinct players over a rolling 30 days are observed, and
 * any beyond that are not. A player counts as observed when signale sends impossible-pitch packets
 * and their badpackets violation count in the database grows. Activity is read straight from the
 * SQLite table player_activity in data.db. The third test creates and fills that table before the
 * server starts. Each test stores its bench in banc, and @AfterEach stops it.
 */
package fr.bravelin.licence;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** La version gratuite observe 50 joueurs sur 30 jours glissants, et reste FREE. */
class CouvertureTest {

    /**
     * Milliseconds in a day, as a long so that 31 * JOUR (2,678,400,000) does not overflow int.
     */
    private static final long JOUR = 24L * 60 * 60 * 1000;

    @TempDir
    Path dossier;

    /**
     * Set by each test. It stays null if a test fails before starting, hence the null check on
     * teardown.
     */
    private Banc banc;

    @AfterEach
    void arreter() {
        if (banc != null) banc.serveur.arreter();
    }

    /** Trois paquets au pitch impossible : une alerte BadPackets pour un joueur observé ; vrai s'il est signalé. */
    private boolean signale(Player p) {
        // The count taken before sending, so violations recorded earlier for the same player are
        // not mistaken for a new alert.
        int avant = banc.violationsEnBase(p.getName(), "badpackets");
        banc.pitchImpossible(p, 3);
        // Leaves the server time to handle and store the alert before the count is read again.
        banc.attendre(2);
        return banc.violationsEnBase(p.getName(), "badpackets") > avant;
    }

    private int lignesActivite() {
        banc.serveur.attendreAsync();
        // Opens its own JDBC connection to the same data.db file the plugin uses.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dossier.resolve("plugins/Observer/data.db"));
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM player_activity")) {
            // COUNT(*) always returns one row; the 0 is only a fallback.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            // Wraps the checked SQLException so callers can use the helper inside assertions
            // without declaring it.
            throw new IllegalStateException(e);
        }
    }

    /** Un admin qui entre reçoit l'avis de la version gratuite deux secondes plus tard. */
    private String avisAdmin() {
        Player staff = banc.staff();
        // 40 ticks, which is the two seconds of the Javadoc at 20 ticks per second.
        banc.attendre(40);
        // An empty string when no notice came, so the caller's contains check fails and prints it.
        return staff.messagesRecus().stream().filter(m -> m.contains("version gratuite")).findFirst().orElse("");
    }

    @Test
    void cinquanteCouvertsPuisPlusPersonne() {
        banc = Banc.demarrer(dossier).sol(5);
        List<Player> joueurs = new ArrayList<>();
        // 51 distinct names: one more than the cap.
        for (int i = 1; i <= 51; i++) joueurs.add(banc.joueur("J" + i));
        // J1 to J50 join first and take the 50 slots in that order.
        for (Player p : joueurs.subList(0, 50)) assertTrue(signale(p), p.getName() + " couvert et observé");
        Player cinquanteEtUn = joueurs.get(50);
        assertFalse(signale(cinquanteEtUn), "le 51e n'est pas observé");

        // J1 and J51 leave and come back under the same name: coverage sticks in both directions.
        Player premier = joueurs.get(0);
        banc.serveur.quitter(premier);
        banc.serveur.quitter(cinquanteEtUn);
        banc.attendre(1);
        assertTrue(signale(banc.joueur("J1")), "un couvert qui revient le reste");
        assertFalse(signale(banc.joueur("J51")), "un non couvert qui revient ne l'est pas plus");

        String avis = avisAdmin();
        assertTrue(avis.contains("50/50 joueurs couverts (30 derniers jours)"), avis);
        banc.serveur.console("observer stats");
        assertTrue(banc.console("Licence : FREE (50/50 joueurs couverts)"));
    }

    @Test
    void soixanteEntreesDansLeMemeTick() {
        banc = Banc.demarrer(dossier).sol(5);
        List<Player> joueurs = new ArrayList<>();
        for (int i = 1; i <= 60; i++) {
            // All 60 join in one loop with no wait between them, so they arrive in the same tick.
            joueurs.add(banc.serveur.connexions().rejoindre("E" + i, false, ClientVersion.V_1_21_4));
        }
        banc.attendre(2);
        // signale runs one player after another, each waiting its own ticks.
        long observes = joueurs.stream().filter(this::signale).count();
        assertEquals(50, observes, "50 observés sur 60 entrés ensemble");
        // All 60 get an activity row, even the 10 that are not covered.
        assertEquals(60, lignesActivite(), "aucune ligne d'activité perdue");
        banc.serveur.console("observer stats");
        assertTrue(banc.console("Licence : FREE (50/50 joueurs couverts)"));
    }

    @Test
    void lesLignesDePlusDeTrenteJoursNeComptentPlus() throws SQLException, IOException {
        Path donnees = dossier.resolve("plugins/Observer");
        Files.createDirectories(donnees);
        long maintenant = System.currentTimeMillis();
        // The table is created before the start, so the plugin finds existing rows with the uuid,
        // last_seen and covered columns.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + donnees.resolve("data.db"))) {
            try (Statement st = c.createStatement()) {
                st.executeUpdate("CREATE TABLE player_activity (uuid TEXT PRIMARY KEY, last_seen INTEGER NOT NULL,"
                        + " covered INTEGER NOT NULL)");
            }
            try (PreparedStatement st = c.prepareStatement(
                    "INSERT INTO player_activity (uuid, last_seen, covered) VALUES (?, ?, 1)")) {
                // 49 couverts vus il y a 29 jours, 30 vus il y a 31 jours.
                for (int i = 0; i < 79; i++) {
                    st.setString(1, UUID.randomUUID().toString());
                    // Rows with i from 0 to 48 fall 29 days back and stay inside the window. Rows
                    // from 49 to 78 fall 31 days back and drop out, so only 49 of 50 slots are
                    // taken.
                    st.setLong(2, maintenant - (i < 49 ? 29 : 31) * JOUR);
                    st.executeUpdate();
                }
            }
        }
        // Un jeton en cache qui n'en est pas un : averti, et la version reste gratuite.
        Files.writeString(donnees.resolve("license.token"), "pas un jeton");
        banc = Banc.demarrer(dossier).sol(5);
        assertTrue(banc.console("non valide : version gratuite (50 joueurs couverts sur 30 jours)"));

        // Dernier takes the 50th slot (49 + 1), and Refuse would be the 51st.
        assertTrue(signale(banc.joueur("Dernier")), "les lignes de plus de 30 jours ne comptent plus : une place reste");
        assertFalse(signale(banc.joueur("Refuse")), "les 49 lignes récentes comptent");
        String avis = avisAdmin();
        assertTrue(avis.contains("50/50 joueurs couverts"), avis);
        banc.serveur.console("observer stats");
        assertTrue(banc.console("Licence : FREE (50/50 joueurs couverts)"));
    }
}
