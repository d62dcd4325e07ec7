/*
 * Stores violation records, per-player activity rows with a coverage flag, and key/value
 * synchronisation state in MySQL or SQLite, chosen by configuration read once at construction.
 * connect() must run before the other instance methods: it opens the single JDBC connection and
 * creates every table, and the instance methods use that connection while holding dbLock. Because
 * Java monitors are reentrant, a method such as resolveCoverageAtomic can hold the lock while
 * calling other locked methods and chain read, decision and write without another thread writing
 * in between. The package-private static variants take a Connection and take no lock, so their
 * caller owns that connection and its synchronisation.
 */
package fr.bravelin.managers;

import fr.bravelin.Observer;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.ViolationLog;
import fr.bravelin.engine.license.ActivityRow;
import fr.bravelin.engine.license.CoverageDecision;
import fr.bravelin.engine.sync.PurgeDirective;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

public class DatabaseManager {
    
    private final Observer plugin;
    /**
     * Null until connect() succeeds; connect() replaces it only when it is null or closed, so
     * repeated calls reuse one connection.
     */
    private Connection connection;

    // Toutes les opérations base de données partagent une seule connexion JDBC,
    // protégée par un verrou unique.
    private final Object dbLock = new Object();

    /**
     * Lower-cased at construction, so "MySQL" and "mysql" both select the MySQL URL; any other
     * value opens the SQLite file instead.
     */
    private final String type;
    private final String host;
    /**
     * Used only in the MySQL URL, as are host, database, username and password; the SQLite branch
     * ignores them all.
     */
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    
    public DatabaseManager(Observer plugin) {
        this.plugin = plugin;
        
        // Charger la configuration
        this.type = plugin.getConfig().getString("database.type", "sqlite").toLowerCase();
        this.host = plugin.getConfig().getString("database.host", "localhost");
        this.port = plugin.getConfig().getInt("database.port", 3306);
        this.database = plugin.getConfig().getString("database.database", "observer");
        this.username = plugin.getConfig().getString("database.username", "root");
        this.password = plugin.getConfig().getString("database.password", "");
    }
    
    /**
     * Connexion à la base de données (MySQL ou SQLite)
     */
    public void connect() {
        synchronized (dbLock) {
        try {
            // Returning early keeps an open connection and skips table creation, so calling
            // connect() twice is harmless.
            if (connection != null && !connection.isClosed()) {
                return;
            }
            
            if (type.equals("mysql")) {
                String url = "jdbc:mysql://" + host + ":" + port + "/" + database +
                            "?autoReconnect=true&useSSL=false";
                
                connection = DriverManager.getConnection(url, username, password);
                plugin.getLogger().info("Connecté à MySQL: " + database);
            } else {
                
                // MODE SQLITE par défaut
                File dataFolder = plugin.getDataFolder();
                if (!dataFolder.exists()) {
                    dataFolder.mkdirs();
                }
                
                // The database file sits in the plugin data folder, which is created first because
                // the SQLite driver will not create missing parent directories.
                String url = "jdbc:sqlite:" + dataFolder.getAbsolutePath() + "/data.db";
                connection = DriverManager.getConnection(url);
                plugin.debug("Connecté à SQLite : data.db");
            }
            
            // Tables are created on every new connection; the IF NOT EXISTS clauses keep existing
            // tables and rows untouched.
            createTables();
            
        } catch (SQLException e) {
            // Failures are logged, not thrown, so the field keeps its previous value, null on a
            // first attempt; isConnected() is how callers can tell.
            plugin.getLogger().severe("Erreur de connexion à la base de données: " + e.getMessage());
            e.printStackTrace();
        }
        }
    }
    
    /**
     * Déconnexion de la base de données
     */
    public void disconnect() {
        synchronized (dbLock) {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.debug("Déconnecté de la base de données");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur lors de la déconnexion: " + e.getMessage());
        }
        }
    }
    
    /**
     * Création des tables nécessaires
     */
    private void createTables() {
        synchronized (dbLock) {
        // One statement runs every DDL step in order; an exception stops the remaining steps, so
        // tables after the failing one are not created on that call.
        try (Statement stmt = connection.createStatement()) {
            
            // Table des violations
            String violationsTable = "CREATE TABLE IF NOT EXISTS violations (" +
                "id INTEGER PRIMARY KEY " + (type.equals("mysql") ? "AUTO_INCREMENT" : "AUTOINCREMENT") + ", " +
                "player_uuid VARCHAR(36) NOT NULL, " +
                "player_name VARCHAR(16) NOT NULL, " +
                "check_type VARCHAR(50) NOT NULL, " +
                "violations INTEGER NOT NULL, " +
                "info TEXT, " +
                "timestamp BIGINT NOT NULL, " +
                "INDEX idx_player (player_uuid), " +
                "INDEX idx_check (check_type), " +
                "INDEX idx_timestamp (timestamp)" +
                ")";
            
            if (type.equals("sqlite")) {
                // SQLite needs TEXT/INTEGER types and does not accept inline INDEX clauses, hence
                // a separate definition and the CREATE INDEX statements that follow.
                violationsTable = "CREATE TABLE IF NOT EXISTS violations (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "player_uuid TEXT NOT NULL, " +
                    "player_name TEXT NOT NULL, " +
                    "check_type TEXT NOT NULL, " +
                    "violations INTEGER NOT NULL, " +
                    "info TEXT, " +
                    "timestamp INTEGER NOT NULL" +
                    ")";
            }
            
            stmt.executeUpdate(violationsTable);
            
            // Créer les index pour SQLite (MySQL les crée via la définition CREATE TABLE)
            if (type.equals("sqlite")) {
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_player ON violations(player_uuid)");
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_check ON violations(check_type)");
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_timestamp ON violations(timestamp)");
            }
            
            // Table des statistiques des joueurs
            String playerDataTable = "CREATE TABLE IF NOT EXISTS player_data (" +
                "player_uuid VARCHAR(36) PRIMARY KEY, " +
                "player_name VARCHAR(16) NOT NULL, " +
                "total_violations INTEGER DEFAULT 0, " +
                "last_violation BIGINT DEFAULT 0, " +
                "data TEXT, " +
                "updated_at BIGINT NOT NULL" +
                ")";
            
            if (type.equals("sqlite")) {
                playerDataTable = "CREATE TABLE IF NOT EXISTS player_data (" +
                    "player_uuid TEXT PRIMARY KEY, " +
                    "player_name TEXT NOT NULL, " +
                    "total_violations INTEGER DEFAULT 0, " +
                    "last_violation INTEGER DEFAULT 0, " +
                    "data TEXT, " +
                    "updated_at INTEGER NOT NULL" +
                    ")";
            }
            
            stmt.executeUpdate(playerDataTable);

            // Table d'activité des joueurs : dernière présence et couverture
            String activityTable = "CREATE TABLE IF NOT EXISTS player_activity ("
                    + "uuid VARCHAR(36) PRIMARY KEY, "
                    + "last_seen BIGINT NOT NULL, "
                    + "covered INTEGER NOT NULL, "
                    + "INDEX idx_activity_seen (last_seen))";

            if (type.equals("sqlite")) {
                activityTable = "CREATE TABLE IF NOT EXISTS player_activity ("
                        + "uuid TEXT PRIMARY KEY, "
                        + "last_seen INTEGER NOT NULL, "
                        + "covered INTEGER NOT NULL)";
            }

            stmt.executeUpdate(activityTable);

            if (type.equals("sqlite")) {
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_activity_seen ON player_activity(last_seen)");
            }

            // État clé/valeur de la synchronisation, persisté localement
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS sync_state ("
                    + "state_key VARCHAR(64) PRIMARY KEY, state_value TEXT)");

            plugin.debug("Tables de la base de données créées/vérifiées");
            
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur lors de la création des tables: " + e.getMessage());
            e.printStackTrace();
        }
        }
    }
    
    /**
     * Sauvegarder une violation
     */
    public void saveViolation(ViolationLog log) {
        synchronized (dbLock) {
        String sql = "INSERT INTO violations (player_uuid, player_name, check_type, violations, info, timestamp) " +
                     "VALUES (?, ?, ?, ?, ?, ?)";
        
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // The UUID is stored in its 36-character text form, which matches the VARCHAR(36)
            // column and what the load methods parse back.
            stmt.setString(1, log.getPlayerUuid().toString());
            stmt.setString(2, log.getPlayerName());
            // The check type is stored by its id; the load methods map it back through
            // getCheckTypeById.
            stmt.setString(3, log.getCheckType().getId());
            stmt.setInt(4, log.getViolations());
            stmt.setString(5, log.getInfo());
            stmt.setLong(6, log.getTimestamp());
            
            stmt.executeUpdate();
            
        } catch (SQLException e) {
            // Insert failures are logged and swallowed, so the caller cannot tell whether the row
            // was written.
            plugin.getLogger().warning("Erreur lors de la sauvegarde de violation: " + e.getMessage());
        }
        }
    }
    
    /**
     * Charger toutes les violations récentes (pour le cache initial)
     */
    public List<ViolationLog> loadViolations() {
        List<ViolationLog> logs = new ArrayList<>();
        synchronized (dbLock) {
        // Returns at most the 500 newest rows, newest first; skipped rows can make the list
        // shorter.
        String sql = "SELECT * FROM violations ORDER BY timestamp DESC LIMIT 500";

        try (PreparedStatement stmt = connection.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                // A malformed UUID string raises IllegalArgumentException, which the SQLException
                // handler does not catch, so it leaves the method.
                UUID playerUuid = UUID.fromString(rs.getString("player_uuid"));
                String playerName = rs.getString("player_name");
                String rawCheckType = rs.getString("check_type");
                CheckType checkType = getCheckTypeById(rawCheckType);

                // Rows whose check id no longer matches any CheckType are dropped rather than
                // failing the whole load.
                if (checkType == null) {
                    plugin.debug("Violation ignorée au chargement : check_type inconnu '%s' (joueur %s)",
                                 rawCheckType, playerName);
                    continue;
                }

                int violations = rs.getInt("violations");
                String info = rs.getString("info");
                long timestamp = rs.getLong("timestamp");
                
                // The constructor takes no timestamp, so the stored one is written below into the
                // declared field.
                ViolationLog log = new ViolationLog(playerUuid, playerName, checkType, violations, info);
                
                // Définir le timestamp manuellement
                try {
                    // If the field is absent or rejects the value, the exception is ignored and
                    // the log keeps the timestamp its constructor set.
                    Field field = ViolationLog.class.getDeclaredField("timestamp");
                    field.setAccessible(true);
                    field.set(log, timestamp);
                } catch (Exception e) {
                    // Ignorer si la réflexion échoue
                }
                
                logs.add(log);
            }
            
        } catch (SQLException e) {
            plugin.getLogger().warning("Erreur lors du chargement des violations: " + e.getMessage());
        }
        }
        return logs;
    }
    
    /**
     * Charger les violations d'un joueur spécifique
     */
    public List<ViolationLog> loadPlayerViolations(UUID playerUuid) {
        List<ViolationLog> logs = new ArrayList<>();
        synchronized (dbLock) {
        // Unlike loadViolations there is no row limit, so a player with many rows gets all of
        // them, newest first.
        String sql = "SELECT * FROM violations WHERE player_uuid = ? ORDER BY timestamp DESC";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            
            try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String playerName = rs.getString("player_name");
                String rawCheckType = rs.getString("check_type");
                CheckType checkType = getCheckTypeById(rawCheckType);

                if (checkType == null) {
                    plugin.debug("Violation ignorée au chargement : check_type inconnu '%s' (joueur %s)",
                                 rawCheckType, playerName);
                    continue;
                }

                int violations = rs.getInt("violations");
                String info = rs.getString("info");
                long timestamp = rs.getLong("timestamp");
                
                // The UUID passed in is reused instead of parsing player_uuid again, since the
                // WHERE clause guarantees they match.
                ViolationLog log = new ViolationLog(playerUuid, playerName, checkType, violations, info);
                
                // Définir le timestamp manuellement
                try {
                    Field field = ViolationLog.class.getDeclaredField("timestamp");
                    field.setAccessible(true);
                    field.set(log, timestamp);
                } catch (Exception e) {
                    // Ignorer si la réflexion échoue
                }
                
                logs.add(log);
            }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Erreur lors du chargement des violations du joueur: " + e.getMessage());
        }
        }
        return logs;
    }
    
    /**
     * Nettoyer les anciennes violations (plus de X jours)
     */
    public void cleanOldViolations(int days) {
        synchronized (dbLock) {
            try {
            // The 24L literal forces long arithmetic: for days = 30 the span is 30 × 86,400,000 =
            // 2,592,000,000 ms, which overflows int (limit about 24.8 days). days = 0 sets the
            // cutoff to now.
            long cutoffTime = System.currentTimeMillis() - (days * 24L * 60L * 60L * 1000L);
            String sql = "DELETE FROM violations WHERE timestamp < ?";
            
            int deleted;
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setLong(1, cutoffTime);
                deleted = stmt.executeUpdate();
            }

            // Only non-empty deletions are logged, to avoid a line on every run.
            if (deleted > 0) {
                plugin.getLogger().info("Supprimé " + deleted + " violations anciennes (>" + days + " jours)");
            }

        } catch (SQLException e) {
            plugin.getLogger().warning("Erreur lors du nettoyage des anciennes violations: " + e.getMessage());
        }
        }
    }

    /**
     * Applique une directive de purge aux violations de la connexion courante.
     */
    public int applyPurgeDirective(PurgeDirective directive) throws SQLException {
        synchronized (dbLock) {
            // Delegates to the static variant under the lock so it serialises with every other
            // operation on the shared connection.
            return applyPurgeDirective(connection, directive);
        }
    }

    /**
     * Applique une directive de purge aux violations sur une connexion donnée.
     */
    static int applyPurgeDirective(Connection conn,
                                   PurgeDirective directive) throws SQLException {
        // The WHERE text comes from the directive and its placeholders are filled by
        // bindPurgeParams, so the number of ? marks must equal the size of sqlParams().
        String sql = "DELETE FROM violations WHERE " + directive.sqlWhere();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            bindPurgeParams(stmt, directive);
            return stmt.executeUpdate();
        }
    }

    /**
     * Compte les violations qu'une directive de purge vise, sans rien supprimer.
     */
    public int countPurgeDirective(PurgeDirective directive) throws SQLException {
        synchronized (dbLock) {
            return countPurgeDirective(connection, directive);
        }
    }

    /** Variante sur connexion donnée. */
    static int countPurgeDirective(Connection conn,
                                   PurgeDirective directive) throws SQLException {
        // Uses the same WHERE text and parameters as applyPurgeDirective, so the count matches the
        // rows a purge would delete at that moment.
        String sql = "SELECT COUNT(*) FROM violations WHERE " + directive.sqlWhere();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            bindPurgeParams(stmt, directive);
            try (ResultSet rs = stmt.executeQuery()) {
                // COUNT(*) always returns one row; the 0 fallback only covers an empty result.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Binds parameters by position: a Long goes through setLong, anything else is cast to String,
     * so another type throws ClassCastException. For example, ["abc", 5L] becomes setString(1,
     * "abc") and setLong(2, 5); JDBC indexes start at 1, hence i + 1.
     */
    private static void bindPurgeParams(PreparedStatement stmt,
                                        PurgeDirective directive) throws SQLException {
        List<Object> params = directive.sqlParams();
        for (int i = 0; i < params.size(); i++) {
            Object p = params.get(i);
            if (p instanceof Long l) {
                stmt.setLong(i + 1, l);
            } else {
                stmt.setString(i + 1, (String) p);
            }
        }
    }

    /**
     * UUID distincts des joueurs portant ce nom (sans tenir compte de la casse)
     * dans la table des violations.
     */
    public List<String> findPlayerUuidsByName(String playerName) throws SQLException {
        synchronized (dbLock) {
            return findPlayerUuidsByName(connection, playerName);
        }
    }

    /**
     * Both sides are lower-cased, so "Steve" matches stored "steve"; DISTINCT collapses repeated
     * rows, and a name used by several UUIDs returns all of them, or an empty list if none match.
     */
    static List<String> findPlayerUuidsByName(Connection conn, String playerName) throws SQLException {
        List<String> uuids = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT DISTINCT player_uuid FROM violations WHERE LOWER(player_name) = LOWER(?)")) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    uuids.add(rs.getString(1));
                }
            }
        }
        return uuids;
    }

    /** Valeur d'un état de synchronisation persisté localement, ou null s'il est absent. */
    public String getSyncState(String key) throws SQLException {
        synchronized (dbLock) {
            // Runs the static reader on the shared connection under the lock.
            return readSyncState(connection, key);
        }
    }

    /** Persiste (insère ou remplace) un état de synchronisation local. */
    public void setSyncState(String key, String value) throws SQLException {
        synchronized (dbLock) {
            // Runs the static writer on the shared connection under the lock.
            writeSyncState(connection, key, value);
        }
    }

    /** Crée la table sync_state si besoin. */
    static void createSyncStateTable(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS sync_state ("
                    + "state_key VARCHAR(64) PRIMARY KEY, state_value TEXT)");
        }
    }

    static String readSyncState(Connection conn, String key) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT state_value FROM sync_state WHERE state_key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // Null means no row, but a row stored with a null value also yields null, so the
                // two cases look the same to callers.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * The key is deleted before the insert because state_key is the primary key; inserting an
     * existing key directly would fail.
     */
    static void writeSyncState(Connection conn, String key, String value) throws SQLException {
        // Écriture portable (DELETE + INSERT) valable sur SQLite et MySQL sans
        // dépendre de leurs syntaxes d'upsert divergentes.
        try (PreparedStatement del = conn.prepareStatement(
                "DELETE FROM sync_state WHERE state_key = ?")) {
            del.setString(1, key);
            del.executeUpdate();
        }
        try (PreparedStatement ins = conn.prepareStatement(
                "INSERT INTO sync_state (state_key, state_value) VALUES (?, ?)")) {
            ins.setString(1, key);
            ins.setString(2, value);
            ins.executeUpdate();
        }
    }

    /**
     * Supprime les activités antérieures à la fenêtre, puis charge celles qui
     * restent dans la fenêtre.
     */
    public List<ActivityRow> loadActivityWindow(long sinceMillis) throws SQLException {
        // The purge runs in the connection's current auto-commit mode, so it is not part of any
        // later coverage transaction.
        synchronized (dbLock) {
            try (PreparedStatement purge = connection.prepareStatement(
                    "DELETE FROM player_activity WHERE last_seen < ?")) {
                purge.setLong(1, sinceMillis);
                // Rows older than sinceMillis are removed for good, so this read also shrinks the
                // table.
                purge.executeUpdate();
            }
            List<ActivityRow> rows = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT uuid, last_seen, covered FROM player_activity WHERE last_seen >= ?")) {
                ps.setLong(1, sinceMillis);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        rows.add(new ActivityRow(
                                UUID.fromString(rs.getString("uuid")),
                                rs.getLong("last_seen"),
                                rs.getInt("covered") == 1));
                    }
                }
            }
            return rows;
        }
    }

    /** Applique une décision de couverture : purges puis upsert, dans une transaction unique. */
    public void applyCoverageDecision(CoverageDecision decision) throws SQLException {
        synchronized (dbLock) {
            // The previous auto-commit mode is saved so the finally block can restore it, leaving
            // the shared connection as it was for later callers.
            boolean previousAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // An empty purge set skips the batch; if the upsert UUID is also in the purge set,
                // its row is deleted there and then reinserted below.
                if (!decision.toPurge().isEmpty()) {
                    try (PreparedStatement ps = connection.prepareStatement(
                            "DELETE FROM player_activity WHERE uuid = ?")) {
                        for (UUID id : decision.toPurge()) {
                            ps.setString(1, id.toString());
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }

                // The upsert row must be non-null, since its uuid() is read right away.
                ActivityRow upsert = decision.toUpsert();
                // Upsert is a delete then insert, so the same SQL works on both engines and the
                // new row fully replaces the old one.
                try (PreparedStatement ps = connection.prepareStatement(
                        "DELETE FROM player_activity WHERE uuid = ?")) {
                    ps.setString(1, upsert.uuid().toString());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = connection.prepareStatement(
                        "INSERT INTO player_activity (uuid, last_seen, covered) VALUES (?, ?, ?)")) {
                    ps.setString(1, upsert.uuid().toString());
                    ps.setLong(2, upsert.lastSeen());
                    ps.setInt(3, upsert.covered() ? 1 : 0);
                    ps.executeUpdate();
                }
                connection.commit();
            } catch (SQLException e) {
                // A rollback failure is attached as suppressed to the original exception, which is
                // the one rethrown.
                try {
                    connection.rollback();
                } catch (SQLException rollbackFailure) {
                    e.addSuppressed(rollbackFailure);
                }
                throw e;
            } finally {
                // Runs after both commit and rollback, so the mode is restored whichever way the
                // transaction ended.
                connection.setAutoCommit(previousAutoCommit);
            }
        }
    }

    /**
     * Lit la fenêtre d'activité, évalue la décision et l'applique sous le même
     * verrou, sans écriture concurrente entre la lecture et l'écriture.
     */
    public CoverageDecision resolveCoverageAtomic(
            long sinceMillis,
            Function<List<ActivityRow>, CoverageDecision> evaluator) throws SQLException {
        // loadActivityWindow and applyCoverageDecision lock dbLock again, which Java allows on the
        // same thread. The evaluator runs while the lock is held, so every other database call
        // waits until it returns.
        synchronized (dbLock) {
            List<ActivityRow> rows = loadActivityWindow(sinceMillis);
            // If the evaluator throws, nothing is written, but the purge done by
            // loadActivityWindow has already taken effect.
            CoverageDecision decision = evaluator.apply(rows);
            applyCoverageDecision(decision);
            return decision;
        }
    }

    /**
     * Applique un lot complet de décisions de couverture dans une seule transaction.
     */
    public void applyCoverageDecisions(List<CoverageDecision> decisions) throws SQLException {
        // An empty list returns without taking the lock or touching auto-commit.
        if (decisions.isEmpty()) {
            return;
        }
        synchronized (dbLock) {
            boolean previousAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // Tracks whether any purge was queued, so an empty batch is never executed.
                boolean hasPurge = false;
                try (PreparedStatement purge = connection.prepareStatement(
                        "DELETE FROM player_activity WHERE uuid = ?")) {
                    // Purges from every decision run before any upsert, so a UUID purged by one
                    // decision and upserted by another ends up present.
                    for (CoverageDecision decision : decisions) {
                        for (UUID id : decision.toPurge()) {
                            purge.setString(1, id.toString());
                            purge.addBatch();
                            hasPurge = true;
                        }
                    }
                    if (hasPurge) {
                        purge.executeBatch();
                    }
                }

                // Chaque décision remplace entièrement la ligne de son UUID
                // (suppression puis insertion).
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM player_activity WHERE uuid = ?");
                     PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO player_activity (uuid, last_seen, covered) VALUES (?, ?, ?)")) {
                    // All deletes are queued and executed before any insert. For decisions A and B
                    // the order is delete A, delete B, insert A, insert B; two decisions with the
                    // same UUID would insert it twice, the primary key rejects the second, and the
                    // whole lot rolls back.
                    for (CoverageDecision decision : decisions) {
                        ActivityRow upsert = decision.toUpsert();
                        delete.setString(1, upsert.uuid().toString());
                        delete.addBatch();
                        insert.setString(1, upsert.uuid().toString());
                        insert.setLong(2, upsert.lastSeen());
                        insert.setInt(3, upsert.covered() ? 1 : 0);
                        insert.addBatch();
                    }
                    delete.executeBatch();
                    insert.executeBatch();
                }
                // One commit covers every purge, delete and insert, so either the whole list is
                // applied or none of it is.
                connection.commit();
            } catch (SQLException e) {
                try {
                    connection.rollback();
                } catch (SQLException rollbackFailure) {
                    e.addSuppressed(rollbackFailure);
                }
                throw e;
            } finally {
                connection.setAutoCommit(previousAutoCommit);
            }
        }
    }
    
    /**
     * Compte les joueurs actifs dans la fenêtre, bornes incluses.
     */
    public int countActiveInWindow(long sinceMillis, long nowMillis) throws SQLException {
        synchronized (dbLock) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT COUNT(*) FROM player_activity WHERE last_seen BETWEEN ? AND ?")) {
                ps.setLong(1, sinceMillis);
                ps.setLong(2, nowMillis);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        }
    }

    /** Compte les joueurs couverts actifs dans la fenêtre, bornes incluses. */
    public int countCoveredInWindow(long sinceMillis, long nowMillis) throws SQLException {
        synchronized (dbLock) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT COUNT(*) FROM player_activity WHERE covered = 1 AND last_seen BETWEEN ? AND ?")) {
                ps.setLong(1, sinceMillis);
                ps.setLong(2, nowMillis);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        }
    }

    /**
     * Linear scan over the enum values; an id that matches no CheckType returns null, which the
     * load methods treat as a row to skip.
     */
    private CheckType getCheckTypeById(String id) {
        for (CheckType type : CheckType.values()) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }
    
    /**
     * Obtenir la connexion
     */
    public Connection getConnection() {
        // The lock covers only this read; whatever the caller does with the returned connection
        // afterwards is outside dbLock.
        synchronized (dbLock) {
            return connection;
        }
    }
    
    /**
     * Vérifier si la connexion est active
     */
    public boolean isConnected() {
        synchronized (dbLock) {
        try {
            // A null or closed connection, or a failing isClosed() check, reads as not connected.
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
        }
    }
}
