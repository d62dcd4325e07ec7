/*
 * Drives a started Observer server against a local test panel and checks what crosses the link. It
 * covers key enrolment and reuse across restarts, a configured key refused and then accepted,
 * config pushed from the panel, and telemetry, mining and perf bodies. It also covers consultation
 * answers, and silence when the link or telemetry is off. Each test builds its server through Banc
 * into the shared folder dossier, then reads the panel's received bodies and request journal, the
 * server console and stored violation counts. Restarts reuse that folder, which is how the stored
 * key and config carry over.
 */
package fr.bravelin.panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fr.bravelin.Banc;
import fr.bravelin.engine.remote.ApiKeyProvision;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Connexions;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Le lien au panel (stand-in du panel sur un port libre de cette machine). */
class LienPanelTest extends Banc.AvecPanel {

    /** Observer, relié au panel, garde chaque détection en base. */
    @BeforeEach
    void uneDetectionSuffit() {
        // Written into the folder before any test starts its server, so every server reads it; the
        // assertions of exactly 1 stored violation after a single slotHorsBarre depend on it.
        Banc.ecrireConfig(dossier, "alerts.min-violations", 1);
    }

    /**
     * Waits up to 5 000 ms for a panel body of kind genre containing texte, and fails with the
     * panel journal when none comes; the consultations test calls it twice for the same ids c9 and
     * c7 and expects both calls to find the body.
     */
    private String recu(String genre, String texte) {
        String corps = panel.attendre(genre, texte, 5_000);
        assertNotNull(corps, genre + " « " + texte + " » attendu ; journal du panel : " + panel.journal());
        return corps;
    }

    /**
     * Reads the api-key field of the plugin's credentials.json; a missing file or field ends in an
     * exception rather than a null, so callers never compare against a missing value.
     */
    private String cleGardee() throws Exception {
        return JsonParser.parseString(Files.readString(dossier.resolve("plugins/Observer/credentials.json")))
                .getAsJsonObject().get("api-key").getAsString();
    }

    @Test
    void cleGenereeGardeeEnroleeEnregistreeEtBattement() throws Exception {
        // Starts the server linked to the panel with no key stored, so the plugin must produce
        // one, keep it and enrol it; the enrol body must carry a key field.
        banc = Banc.demarrerRelie(dossier, panel);
        String enrolement = recu("enroll", "\"key\"");
        String cle = cleGardee();
        // The key sent to the panel must be the very key kept on disk, and it must pass the
        // plugin's own format check.
        assertEquals(cle, JsonParser.parseString(enrolement).getAsJsonObject().get("key").getAsString());
        assertTrue(ApiKeyProvision.isValidKeyFormat(cle));
        banc.attendreConsole("Serveur enrôlé auprès du panel (première connexion)");
        banc.attendreConsole("Panel : connecté (Serveur MC)");
        recu("register", "\"name\":\"Serveur MC\"");

        // Le battement de cœur : l'état du serveur, avec la clé enrôlée.
        banc.joueur("Alice");
        // Runs sendHeartbeat at once instead of waiting for its schedule; Alice joined just
        // before, hence onlinePlayers 1 in the register body.
        banc.declencher(banc.plugin().getRemoteConfigManager(), "sendHeartbeat");
        JsonObject battement = JsonParser.parseString(recu("register", "onlinePlayers")).getAsJsonObject();
        assertEquals(1, battement.get("onlinePlayers").getAsInt());
        assertTrue(battement.get("mcVersion").getAsString().startsWith("1.21.4"));

        // Redémarré, le serveur garde sa clé ; le panel la connaît déjà (200).
        banc.serveur.arreter();
        // Restarted on the same folder with no panel arguments, yet the link still comes up, so it
        // is set up from what the first start left there, credentials.json included.
        banc = Banc.demarrer(dossier);
        banc.attendreConsole("Panel : connecté");
        assertEquals(cle, cleGardee());
        // Two enrol requests in all, one per start, and the second carries the unchanged key; the
        // restart logs the plain enrolled line, not the first-connection one.
        assertEquals(2, panel.recus("enroll").size());
        assertTrue(panel.recus("enroll").get(1).contains(cle));
        assertTrue(banc.console("[OK] Serveur enrôlé auprès du panel"));
        assertFalse(banc.console("première connexion"));
    }

    @Test
    void cleDeConfigNonEnroleeRefuseeSiInconnueEtAncienneCleAnnoncee() throws Exception {
        // Une clé gardée d'avant, que remote.api-key remplace.
        String ancienne = ApiKeyProvision.generateKey(new java.security.SecureRandom());
        // An earlier key is written into credentials.json before the first start; remote.api-key
        // passed at start takes its place for the panel.
        Files.createDirectories(dossier.resolve("plugins/Observer"));
        Files.writeString(dossier.resolve("plugins/Observer/credentials.json"), "{\"api-key\":\"" + ancienne + "\"}");
        String cle = "cle-de-configuration-du-serveur";
        banc = Banc.demarrerRelie(dossier, panel, "remote.api-key", cle);
        // The panel does not know the configured key yet, so register gets 401 and observer stats
        // reports DISCONNECTED; no enroll body arrives for a configured key.
        banc.attendreConsole("Clé API invalide (HTTP 401)");
        banc.serveur.console("observer stats");
        assertTrue(banc.console("DISCONNECTED"), String.join("\n", banc.serveur.lignesConsole()));
        assertTrue(panel.recus("enroll").isEmpty());

        // La clé connue du panel, l'enregistrement passe et annonce l'empreinte de l'ancienne.
        panel.deposer("cles.txt", cle + "\n");
        banc.plugin().getRemoteConfigManager().register();
        banc.attendreConsole("Panel : connecté");
        JsonObject corps = JsonParser.parseString(recu("register", "previousKeyHash")).getAsJsonObject();
        assertEquals(ApiKeyProvision.sha256Hex(ancienne), corps.get("previousKeyHash").getAsString());
        assertTrue(panel.recus("enroll").isEmpty());
    }

    @Test
    void configDuPanelAppliqueeEnMemoire() throws Exception {
        banc = Banc.demarrerAvecPanel(dossier, panel);
        Player p = banc.joueur("Tricheur");
        banc.slotHorsBarre(p);
        // With min-violations at 1, the out-of-bar slot gives one stored badpackets_heldslot
        // violation, the baseline for after the panel turns the check off.
        assertEquals(1, banc.violationsEnBase("Tricheur", "badpackets_heldslot"));

        // Version 3 of the panel config disables the held-slot check and sets general.debug; the
        // plugin applies the first and ignores the second as outside its scope, hence 1 applied
        // and 1 ignored.
        panel.deposer("config.json", "{\"version\":3,\"config\":{"
                + "\"checks\":{\"combat\":{\"badpackets-heldslot\":{\"enabled\":false}}},"
                + "\"general\":{\"debug\":true}}}");
        banc.declencher(banc.plugin().getRemoteConfigManager(), "pollConfig");
        assertTrue(banc.console("Clé hors périmètre ignorée : general.debug"));
        assertTrue(banc.console("Config mise à jour depuis le panel (v3) — 1 clé(s) appliquée(s), 1 ignorée(s)"));
        // getBoolean falls back to true only when the key is absent, so false shows the local
        // debug value kept, not the panel's true.
        assertFalse(banc.plugin().getConfig().getBoolean("general.debug", true));
        banc.slotHorsBarre(p);
        // Still 1: a second out-of-bar slot is no longer recorded once the check is disabled in
        // memory.
        assertEquals(1, banc.violationsEnBase("Tricheur", "badpackets_heldslot"));
        // En mémoire seulement : le fichier garde la valeur locale.
        assertTrue(Files.readString(dossier.resolve("plugins/Observer/config.yml"))
                .matches("(?s).*badpackets-heldslot:\\s+enabled: true.*"));

        // Même version : le panel répond 304, rien n'est réappliqué.
        banc.declencher(banc.plugin().getRemoteConfigManager(), "pollConfig");
        // The second poll asks with version=3; the panel answers 304 and nothing is applied again.
        assertTrue(panel.journal().contains("GET /api/config?version=3 -> 304"), panel.journal().toString());
    }

    @Test
    void violationsMinageEtPerformanceArriventAuPanel() throws Exception {
        // Telemetry and mining intervals are set to 1 so the batches are sent soon enough for
        // recu's 5 000 ms wait.
        banc = Banc.demarrerAvecPanel(dossier, panel, "remote.telemetry-interval", 1, "remote.mining-interval", 1);
        Player tricheur = banc.joueur("Tricheur");
        banc.slotHorsBarre(tricheur);
        // The telemetry body is a JSON array of violations; its first entry must name the cheater,
        // give his UUID and carry the details held-slot=9.
        JsonObject violation = JsonParser.parseString(recu("telemetry", "Tricheur")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Tricheur", violation.get("playerName").getAsString());
        assertEquals(tricheur.getUniqueId().toString(), violation.get("playerUuid").getAsString());
        assertEquals("held-slot=9", violation.get("details").getAsString());

        // Minage sous y = 16 : une roche et un diamant.
        Player mineur = banc.joueur("Mineur");
        // Two blocks at y=5, below 16, are broken by firing BlockBreakEvent through
        // Connexions.appeler: STONE counts as one rock and DIAMOND_ORE as one diamond in Mineur's
        // mining row.
        banc.serveur.monde().setType(0, 5, 0, Material.STONE);
        banc.serveur.monde().setType(3, 5, 0, Material.DIAMOND_ORE);
        Connexions.appeler(new BlockBreakEvent(banc.serveur.monde().getBlockAt(0, 5, 0), mineur));
        Connexions.appeler(new BlockBreakEvent(banc.serveur.monde().getBlockAt(3, 5, 0), mineur));
        JsonArray minage = JsonParser.parseString(recu("mining", "Mineur")).getAsJsonArray();
        JsonObject ligne = minage.get(0).getAsJsonObject();
        assertEquals(mineur.getUniqueId().toString(), ligne.get("playerUuid").getAsString());
        assertEquals(1, ligne.get("rockMined").getAsInt());
        assertEquals(1, ligne.get("diamondMined").getAsInt());

        // La performance des cinq dernières minutes.
        banc.declencher(banc.plugin().getPerf(), "envoyer");
        JsonObject perf = JsonParser.parseString(recu("perf", "tickP50Micros")).getAsJsonObject();
        assertTrue(perf.get("ticksTotal").getAsInt() > 0);
        assertEquals(2, perf.get("joueurs").getAsInt());
    }

    @Test
    void consultationsDeChaqueSorteRepondues() throws Exception {
        banc = Banc.demarrerAvecPanel(dossier, panel);
        Player alice = banc.joueur("Alice");
        // Alice is moved to x=10.2, z=-3.7, and the c4 answer gives whole numbers: 10.2 becomes 10
        // and -3.7 becomes -4.
        banc.serveur.connexions().deplacer(alice, 10.2, 64, -3.7, 0, 0, true);
        // Ce que Paper imprime à l'arrivée d'un joueur : le serveur l'écrit aussi dans logs/latest.log.
        java.util.logging.Logger.getLogger("").info("Alice[/203.0.113.7:51234] logged in");
        java.util.logging.Logger.getLogger("").info("Bob[/198.51.100.2:4000] logged in");
        String uuid = "{\"joueur\":\"" + alice.getUniqueId() + "\"}";
        // Map.of takes at most ten pairs, so c11, whose lignes parameter is a word, is deposited
        // on its own just after.
        Map<String, String> consultations = Map.of(
                "c1", "{\"kind\":\"version_serveur\"}",
                "c2", "{\"kind\":\"joueurs_connectes\"}",
                "c3", "{\"kind\":\"joueur_en_ligne\",\"params\":" + uuid + "}",
                "c4", "{\"kind\":\"position_joueur\",\"params\":" + uuid + "}",
                "c5", "{\"kind\":\"charge_serveur\"}",
                "c6", "{\"kind\":\"liste_plugins\"}",
                "c7", "{\"kind\":\"recherche_logs\",\"params\":{\"terme\":\"Alice\"}}",
                "c8", "{\"kind\":\"effacer_monde\"}",
                "c9", "{\"kind\":\"recherche_logs\",\"params\":{\"terme\":\"protections actives\"}}",
                "c10", "{\"kind\":\"recherche_logs\",\"params\":{\"terme\":\"jamais imprimé\"}}");
        consultations.forEach((id, c) -> panel.deposer("consultations/" + id + ".json", c));
        panel.deposer("consultations/c11.json", "{\"kind\":\"recherche_logs\",\"params\":{\"lignes\":\"beaucoup\"}}");

        // Observer n'expose pas son gestionnaire de consultations : son champ est lu tel quel.
        java.lang.reflect.Field champ = banc.plugin().getClass().getDeclaredField("consultationManager");
        champ.setAccessible(true);
        banc.declencher(champ.get(banc.plugin()), "sonder");
        // Expected fragments of each result; c8 and c11 are left out because they answer with a
        // failure field instead of result.
        Map<String, String> attendu = Map.of(
                "c1", "1.21.4",
                "c2", "1 joueur(s) connecté(s) : Alice",
                "c3", "Alice est connecté depuis",
                "c4", "Alice est dans « world » en x=10 y=64 z=-4.",
                "c5", "TPS : ",
                "c6", "- Observer 1.0.0",
                "c7", "Alice[/",
                "c9", "1 ligne(s) trouvée(s) (journal courant uniquement, adresses IP retirées) :\n[",
                "c10", "Aucune ligne contenant « jamais imprimé » dans le journal courant.");
        for (Map.Entry<String, String> e : attendu.entrySet()) {
            JsonObject reponse = JsonParser.parseString(recu("consultations", "\"id\":\"" + e.getKey() + "\"")).getAsJsonObject();
            assertTrue(reponse.get("result").getAsString().contains(e.getValue()), e.getKey() + " : " + reponse);
        }
        // c9 finds exactly one line, the plugin's startup line, printed with its level and plugin
        // prefix.
        assertTrue(recu("consultations", "\"id\":\"c9\"").contains("INFO]: [Observer] Observer est prêt v1.0.0 — "));
        String logs = recu("consultations", "\"id\":\"c7\"");
        assertFalse(logs.contains("203.0.113.7") || logs.contains("Bob"), logs);
        // effacer_monde is not a kind this plugin handles, so it gets the unknown-consultation
        // failure.
        JsonObject inconnue = JsonParser.parseString(recu("consultations", "\"id\":\"c8\"")).getAsJsonObject();
        assertEquals("consultation inconnue de cette version du plugin", inconnue.get("failure").getAsString());
        JsonObject invalide = JsonParser.parseString(recu("consultations", "\"id\":\"c11\"")).getAsJsonObject();
        assertTrue(invalide.get("failure").getAsString().startsWith("paramètres de recherche invalides"), invalide.toString());
    }

    @Test
    void sansTelemetrieLaTacheDePerformanceNeFaillitPas() throws Exception {
        // With telemetry.enabled false, triggering the perf task after the server has run must
        // still post no perf body.
        banc = Banc.demarrerAvecPanel(dossier, panel, "telemetry.enabled", false);
        banc.attendre(5);
        banc.declencher(banc.plugin().getPerf(), "envoyer");
        assertTrue(panel.recus("perf").isEmpty());
    }

    @Test
    void sansPanelRienNArrive() throws Exception {
        // With remote.enabled false the panel journal must stay empty, despite intervals of 1, a
        // stored violation, a mined block and a perf trigger.
        banc = Banc.demarrerRelie(dossier, panel, "remote.enabled", false, "remote.telemetry-interval", 1,
                "remote.mining-interval", 1);
        Player p = banc.joueur("Tricheur");
        banc.slotHorsBarre(p);
        assertEquals(1, banc.violationsEnBase("Tricheur", "badpackets_heldslot"));
        banc.serveur.monde().setType(0, 5, 0, Material.STONE);
        Connexions.appeler(new BlockBreakEvent(banc.serveur.monde().getBlockAt(0, 5, 0), p));
        banc.declencher(banc.plugin().getPerf(), "envoyer");
        // The 1.5 s sleep plus banc.attendre(2) leaves time for scheduled sends before checking
        // that the panel saw no request at all, not even an enrolment.
        Thread.sleep(1_500);
        banc.attendre(2);
        assertEquals(List.of(), panel.journal());
    }
}
