/*
 * Checks the usage events the plugin posts to a capture endpoint, here served by the test panel,
 * and the bStats setup. The first two tests start Observer with usage.host pointing at the panel,
 * then read its usage bodies through evenement, which waits for the nth body of a given event
 * name. The third reads bStats' config file and calls the plugin's two chart providers through
 * bStats chart classes.
 */
package fr.bravelin.usage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fr.bravelin.Banc;
import fr.bravelin.libs.bstats.charts.SimplePie;
import fr.bravelin.libs.bstats.charts.SingleLineChart;
import fr.bravelin.managers.LicenseManager;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Les événements d'usage (vers le stand-in du panel, qui accepte la capture PostHog) et bStats. */
class UsageTest extends Banc.AvecPanel {

    /**
     * Polls for up to 5 000 ms, calling banc.attendre(1) between checks, until at least rang usage
     * bodies carry the event name; rang counts from 1, so evenement("plugin_demarre", 2) returns
     * the startup event sent after a restart.
     */
    private JsonObject evenement(String nom, int rang) {
        long fin = System.currentTimeMillis() + 5_000;
        while (panel.recus("usage").stream().filter(c -> c.contains("\"event\":\"" + nom + "\"")).count() < rang
                && System.currentTimeMillis() < fin) {
            banc.attendre(1);
        }
        List<String> corps = panel.recus("usage").stream().filter(c -> c.contains("\"event\":\"" + nom + "\"")).toList();
        assertTrue(corps.size() >= rang, nom + " n° " + rang + " attendu ; journal du panel : " + panel.journal());
        return JsonParser.parseString(corps.get(rang - 1)).getAsJsonObject();
    }

    @Test
    void demarrageEtArretEnvoyesSousLeMemeIdentifiant() throws Exception {
        banc = Banc.demarrer(dossier, "usage.host", panel.adresse() + "/", "usage.key", "phc_essai");
        JsonObject debut = evenement("plugin_demarre", 1);
        // The install id is read from the install-id file and trimmed; it must be both distinct_id
        // and the install_id property.
        String id = Files.readString(dossier.resolve("plugins/Observer/install-id")).trim();
        assertEquals(id, debut.get("distinct_id").getAsString());
        assertEquals("phc_essai", debut.get("api_key").getAsString());
        JsonObject props = debut.getAsJsonObject("properties");
        assertEquals("1.0.0", props.get("version_plugin").getAsString());
        assertEquals("1.21.4-R0.1-SNAPSHOT", props.get("version_serveur").getAsString());
        // checks_actifs must match the live count and be above 0, so the comparison cannot pass
        // with both sides at 0.
        assertEquals(banc.plugin().getCheckManager().nombreDeChecksActifs(), props.get("checks_actifs").getAsInt());
        assertTrue(props.get("checks_actifs").getAsInt() > 0);
        assertEquals("free", props.get("licence").getAsString());
        assertEquals(id, props.get("install_id").getAsString());

        // L'arrêt envoie le sien avant de fermer l'émetteur ; redémarré, le serveur garde son identifiant.
        banc.serveur.arreter();
        assertEquals(id, evenement("plugin_arrete", 1).get("distinct_id").getAsString());
        banc = Banc.demarrer(dossier);
        assertEquals(id, evenement("plugin_demarre", 2).get("distinct_id").getAsString());
    }

    @Test
    void usageCoupeRienNEstEnvoye() throws Exception {
        // With usage.enabled false, after running and stopping, the panel journal must be empty
        // and no install-id file may exist.
        banc = Banc.demarrer(dossier, "usage.enabled", false, "usage.host", panel.adresse(), "usage.key", "phc_essai");
        banc.attendre(2);
        banc.serveur.arreter();
        banc = null;
        Thread.sleep(300);
        assertEquals(List.of(), panel.journal());
        assertFalse(Files.exists(dossier.resolve("plugins/Observer/install-id")));
    }

    /**
     * bStats démarre sur la bibliothèque déplacée. Observer ne garde pas son objet Metrics (variable
     * locale d'onEnable) et bStats n'envoie qu'après plusieurs minutes, à son propre service : les
     * deux fournisseurs des graphiques (les Callable d'onEnable) sont donc appelés comme bStats le
     * ferait, au travers de ses graphiques.
     */
    @Test
    void bStatsDemarreEtSesGraphiquesDisentCeQueDitLaLicence() throws Exception {
        banc = Banc.demarrer(dossier, "general.debug", true);
        banc.joueur("Alice");
        banc.joueur("Bob");
        assertFalse(banc.console("bStats non initialisé"), String.join("\n", banc.serveur.lignesConsole()));
        // bStats writes its own config under plugins/bStats, which must be enabled and hold a
        // serverUuid.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dossier.resolve("plugins/bStats/config.yml").toFile());
        assertTrue(config.getBoolean("enabled", false));
        assertNotNull(config.getString("serverUuid"));

        // Keeps the plugin's synthetic onEnable lambda methods that take no argument and declare
        // Exception, the shape of a Callable body; exactly two must match, told apart by returning
        // String or Integer.
        List<Method> fournisseurs = new ArrayList<>();
        for (Method m : banc.plugin().getClass().getDeclaredMethods()) {
            if (m.isSynthetic() && m.getName().startsWith("lambda$onEnable$") && m.getParameterCount() == 0
                    && Arrays.asList(m.getExceptionTypes()).contains(Exception.class)) {
                m.setAccessible(true);
                fournisseurs.add(m);
            }
        }
        assertEquals(2, fournisseurs.size(), fournisseurs.toString());
        Method licence = fournisseurs.stream().filter(m -> m.getReturnType() == String.class).findFirst().orElseThrow();
        Method actifs = fournisseurs.stream().filter(m -> m.getReturnType() == Integer.class).findFirst().orElseThrow();
        List<String> erreurs = new ArrayList<>();
        // Each provider is invoked on the plugin through the chart's own getRequestJsonObject, and
        // any message passed to the error handler is collected.
        String pie = new SimplePie("licence", () -> (String) licence.invoke(banc.plugin()))
                .getRequestJsonObject((m, e) -> erreurs.add(m), true).toString();
        String ligne = new SingleLineChart("joueurs_actifs_30j", () -> (Integer) actifs.invoke(banc.plugin()))
                .getRequestJsonObject((m, e) -> erreurs.add(m), true).toString();
        LicenseManager lm = banc.plugin().getLicenseManager();
        assertEquals(2, lm.activePlayerCount());
        // The pie value is the licence state name in lower case, and the line chart value is the
        // active player count, 2 after Alice and Bob joined; no error may have been reported.
        assertEquals("{\"chartId\":\"licence\",\"data\":{\"value\":\"" + lm.getState().name().toLowerCase() + "\"}}", pie);
        assertEquals("{\"chartId\":\"joueurs_actifs_30j\",\"data\":{\"value\":" + lm.activePlayerCount() + "}}", ligne);
        assertEquals(List.of(), erreurs);
    }
}
