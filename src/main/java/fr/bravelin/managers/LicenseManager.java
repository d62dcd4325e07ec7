package fr.bravelin.managers;

import fr.bravelin.Observer;
import fr.bravelin.engine.license.ActivityRow;
import fr.bravelin.engine.license.BulkCoverageEvaluator;
import fr.bravelin.engine.license.CoverageDecision;
import fr.bravelin.engine.license.LicenseState;
import fr.bravelin.engine.license.LicenseVerifier;
import fr.bravelin.engine.license.LicenseWarnPolicy;
import fr.bravelin.engine.license.PlayerActivityWindow;
import fr.bravelin.engine.remote.ApiKeyProvision;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * État de licence et couverture de l'offre gratuite ({@link PlayerActivityWindow}).
 *
 * <p>La base n'est touchée que depuis l'asynchrone ; les fils réseau et le thread principal ne
 * lisent que l'état en mémoire : la couverture des joueurs connectés et les deux comptes.
 */
public class LicenseManager {

    /** Jeton de licence mis en cache dans le dossier du plugin. */
    private static final String FICHIER_JETON = "license.token";

    private final Observer plugin;
    /** Joueurs connectés et leur couverture ; faux tant que la décision n'est pas rendue. */
    private final Map<UUID, Boolean> couverture = new ConcurrentHashMap<>();
    private volatile LicenseState etat = LicenseState.FREE;
    private volatile int actifs;
    private volatile int couverts;

    public LicenseManager(Observer plugin) {
        this.plugin = plugin;
    }

    /** Résout l'état, puis la couverture des joueurs déjà connectés (rechargement). */
    public void start() {
        String jeton = null;
        Path fichier = plugin.getDataFolder().toPath().resolve(FICHIER_JETON);
        try {
            if (Files.isRegularFile(fichier)) jeton = Files.readString(fichier);
        } catch (IOException e) {
            plugin.getLogger().warning("Jeton de licence " + fichier + " illisible : " + e.getMessage());
        }
        // Aucune clé publique n'est livrée ni configurable : aucun jeton ne se vérifie, l'état
        // reste FREE.
        String cle = plugin.getRemoteCredentials() == null ? null : plugin.getRemoteCredentials().getApiKey();
        etat = LicenseVerifier.verify(jeton, null, cle == null ? null : ApiKeyProvision.sha256Hex(cle),
                System.currentTimeMillis());
        if (LicenseWarnPolicy.shouldWarn(jeton != null, etat)) {
            plugin.getLogger().warning("Jeton de licence " + fichier + " non valide : version gratuite ("
                    + PlayerActivityWindow.FREE_SLOTS + " joueurs couverts sur 30 jours).");
        }

        List<UUID> enLigne = new ArrayList<>();
        for (Player joueur : plugin.getServer().getOnlinePlayers()) {
            enLigne.add(joueur.getUniqueId());
            couverture.put(joueur.getUniqueId(), false);
        }
        boolean licencie = etat == LicenseState.LICENSED;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            long maintenant = System.currentTimeMillis();
            try {
                DatabaseManager db = plugin.getDatabaseManager();
                List<ActivityRow> lignes = db.loadActivityWindow(maintenant - PlayerActivityWindow.WINDOW_MILLIS);
                List<CoverageDecision> decisions =
                        BulkCoverageEvaluator.evaluateAll(enLigne, maintenant, lignes, licencie);
                db.applyCoverageDecisions(decisions);
                for (int i = 0; i < decisions.size(); i++) {
                    couverture.replace(enLigne.get(i), decisions.get(i).covered());
                }
                compter();
            } catch (Exception e) {
                plugin.getLogger().warning("Couverture des joueurs connectés non résolue : " + e.getMessage());
            }
        });
    }

    public void shutdown() {
        couverture.clear();
    }

    /** Thread principal : la décision est rendue en asynchrone, le joueur n'est observé qu'ensuite. */
    public void onJoin(UUID uuid) {
        couverture.put(uuid, false);
        boolean licencie = etat == LicenseState.LICENSED;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // L'instant de la décision est lu sous le verrou de la base : une ligne écrite par un
                // join concurrent avant lui n'est jamais « dans le futur », donc jamais purgée.
                CoverageDecision decision = plugin.getDatabaseManager().resolveCoverageAtomic(
                        System.currentTimeMillis() - PlayerActivityWindow.WINDOW_MILLIS,
                        lignes -> PlayerActivityWindow.evaluate(uuid, System.currentTimeMillis(), lignes, licencie));
                // replace : un joueur parti entre-temps n'est pas remis dans la table.
                couverture.replace(uuid, decision.covered());
                compter();
            } catch (Exception e) {
                plugin.getLogger().warning("Couverture de " + uuid + " non résolue : " + e.getMessage());
            }
        });
    }

    public void onQuit(UUID uuid) {
        couverture.remove(uuid);
    }

    /** Lecture en mémoire seule : appelé depuis les fils réseau à chaque paquet. */
    public boolean isCovered(UUID uuid) {
        return couverture.getOrDefault(uuid, false);
    }

    public LicenseState getState() {
        return etat;
    }

    /** Joueurs vus sur les 30 derniers jours, couverts ou non. */
    public int activePlayerCount() {
        return actifs;
    }

    /** Joueurs couverts sur les 30 derniers jours. */
    public int coveredWindowCount() {
        return couverts;
    }

    /**
     * Asynchrone : relit les deux comptes de la fenêtre, à l'instant du comptage, pour inclure les
     * lignes qu'un join concurrent vient d'écrire. Les comptages se suivent un à un : un compte plus
     * ancien ne remplace jamais un plus récent.
     */
    private synchronized void compter() throws SQLException {
        long maintenant = System.currentTimeMillis();
        long debut = maintenant - PlayerActivityWindow.WINDOW_MILLIS;
        actifs = plugin.getDatabaseManager().countActiveInWindow(debut, maintenant);
        couverts = plugin.getDatabaseManager().countCoveredInWindow(debut, maintenant);
    }
}
