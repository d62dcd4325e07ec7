/*
 * Checks that violations survive a restart and that the stored history is cleaned and decays. A
 * first session records two alerted detections and stops. A second session on the same folder must
 * list both through the logs command. With SQLite, rows are also inserted straight into the
 * database file between sessions to check the purge by age. With MySQL, the test runs only when
 * OBSERVER_TEST_MYSQL is 1. The last test checks that violation levels halve over time.
 */
package fr.bravelin.alertes;

import fr.bravelin.Banc;
import fr.bravelin.data.PlayerData;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Historique en base rechargé au démarrage (SQLite, MySQL), vieilles lignes purgées, décroissance des VL. */
class HistoriqueTest {

    /**
     * Local MySQL database used only by the test enabled through OBSERVER_TEST_MYSQL.
     */
    private static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/observer_test";

    @TempDir
    Path dossier;

    /** Deux violations enregistrées (x3, x4), puis arrêt du serveur. */
    private static void premiereSession(Path dossier, Object... reglages) {
        // With callers passing cooldown 0, four detections give alerts x3 and x4, which are the
        // two rows stored.
        Banc b = Banc.demarrer(dossier, reglages).sol(3);
        b.pitchImpossible(b.joueur("Triche"), 4);
        b.attendre(1);
        b.serveur.arreter();
    }

    /** Après redémarrage, /observer logs Triche lit l'historique rechargé de la base. */
    private static void historiqueRecharge(Path dossier) {
        // Restarts on the same folder with no extra settings, so it reads what the first session
        // left there.
        Banc b = Banc.demarrer(dossier);
        b.serveur.console("observer logs Triche");
        assertTrue(b.console("Triche BadPackets VL 4 (pitch=95.0)"), String.join("\n", b.serveur.lignesConsole()));
        assertTrue(b.console("Triche BadPackets VL 3 (pitch=95.0)"));
        b.serveur.arreter();
    }

    /**
     * Inserts one badpackets row with VL 5 and a random player UUID; the timestamp is in
     * milliseconds.
     */
    private static void inserer(Connection c, String nom, long timestamp) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("INSERT INTO violations "
                + "(player_uuid, player_name, check_type, violations, info, timestamp) VALUES (?, ?, 'badpackets', 5, 'x', ?)")) {
            st.setString(1, UUID.randomUUID().toString());
            st.setString(2, nom);
            st.setLong(3, timestamp);
            st.executeUpdate();
        }
    }

    @Test
    void sqliteRechargeAuRedemarrageEtPurgeLesVieillesLignes() throws SQLException {
        premiereSession(dossier, "alerts.cooldown", 0, "database.cleanup-days", 10);
        // One day is 86,400,000 ms. The row at 20 days is older than the cleanup limit of 10 days,
        // and the row at 5 days is not.
        long jour = 24L * 3600 * 1000;
        // Writes directly into the plugin's SQLite file while no server is running.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dossier.resolve("plugins/Observer/data.db"))) {
            inserer(c, "Ancien", System.currentTimeMillis() - 20 * jour);
            inserer(c, "Recent", System.currentTimeMillis() - 5 * jour);
        }
        historiqueRecharge(dossier);
        // A third start is used only to count what is left in the database; a null check type
        // counts rows of any check.
        Banc lecture = Banc.demarrer(dossier);
        assertEquals(2, lecture.violationsEnBase("Triche", "badpackets"));
        assertEquals(0, lecture.violationsEnBase("Ancien", null), "plus vieille que database.cleanup-days");
        assertEquals(1, lecture.violationsEnBase("Recent", null));
        lecture.serveur.arreter();
    }

    @Test
    @EnabledIfEnvironmentVariable(named = "OBSERVER_TEST_MYSQL", matches = "1")
    void mysqlRechargeAuRedemarrage() throws SQLException {
        try (Connection c = DriverManager.getConnection(MYSQL, "observer", "observer");
             Statement st = c.createStatement()) {
            // Drops the table first, so the count of 2 reflects this run only.
            st.executeUpdate("DROP TABLE IF EXISTS violations");
        }
        premiereSession(dossier, "alerts.cooldown", 0, "database.type", "mysql", "database.host", "127.0.0.1",
                "database.port", 3306, "database.database", "observer_test",
                "database.username", "observer", "database.password", "observer");
        historiqueRecharge(dossier);
        // Counts rows straight in MySQL instead of through the plugin.
        try (Connection c = DriverManager.getConnection(MYSQL, "observer", "observer");
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT COUNT(*) FROM violations WHERE player_name = 'Triche'")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    void vlDecroitParDemiVie() {
        Banc b = Banc.demarrer(dossier, "general.violation-decay.half-life-minutes", 1).sol(3);
        Player triche = b.joueur("Triche");
        PlayerData data = b.plugin().getPlayerDataManager().getData(triche);
        // Half-life in milliseconds, derived from the one-minute setting.
        long demiVie = b.plugin().violationHalfLifeMillis();
        // Huit détections d'il y a deux demi-vies et demie.
        long passe = System.currentTimeMillis() - 150_000;
        for (int i = 0; i < 8; i++) data.addViolation("badpackets", passe, demiVie);
        // The past timestamp does not reduce the count on insertion; it still reads 8 until the
        // timer runs.
        assertEquals(8, data.getViolations("badpackets"));
        // Le timer de 60 s (1200 ticks) applique deux demi-vies : 8 → 2.
        b.serveur.avancer(1200);
        assertEquals(2, data.getViolations("badpackets"));
        b.serveur.arreter();
    }
}
