package fr.bravelin.maj;

import fr.bravelin.Banc;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** La mise à jour d'Observer depuis le panel, son empreinte et le redémarrage. */
class MiseAJourTest extends Banc.AvecPanel {

    /**
     * The PacketEvents jar as written, compared after the update to show it was left untouched.
     */
    byte[] packetEvents;

    /**
     * Observer relié au panel, avec dans plugins/ le PacketEvents à la version qu'il attend (la mise
     * à jour n'a rien à télécharger pour lui) ; attend la connexion au panel.
     */
    private void demarrer() throws Exception {
        // Reads the required PacketEvents version from the build properties, so the jar placed
        // here is the version the plugin expects.
        Properties build = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("observer-build.properties")) {
            build.load(in);
        }
        Path jar = Files.createDirectories(dossier.resolve("plugins")).resolve("PacketEvents.jar");
        // The jar holds a single plugin.yml entry whose main class is standin.PluginPacketEvents.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write(("name: packetevents\nversion: " + build.getProperty("packetevents.version")
                    + "\nmain: standin.PluginPacketEvents\n").getBytes(StandardCharsets.UTF_8));
        }
        // Read after the jar stream has closed, so the bytes are those of the finished jar.
        packetEvents = Files.readAllBytes(jar);
        banc = Banc.demarrerAvecPanel(dossier, panel);
    }

    private void verifier() {
        // Calls the update manager's method named verifier through banc.declencher, so the test
        // does not wait for its schedule.
        banc.declencher(banc.plugin().getUpdateManager(), "verifier");
    }

    /** Ce que tient plugins/update (vide s'il n'existe pas). */
    private List<Path> deposes() throws IOException {
        Path maj = dossier.resolve("plugins/update");
        // No plugins/update directory means nothing was deposited.
        if (!Files.isDirectory(maj)) return List.of();
        try (Stream<Path> s = Files.list(maj)) {
            return s.toList();
        }
    }

    @Test
    void versionPlusRecenteDeposeeEtRedemarrageQuandLeServeurEstVide() throws Exception {
        demarrer();
        Player alice = banc.joueur("Alice");
        // 1.0.1 is treated as newer, while the second test shows that 1.0.0 is not.
        panel.deposer("maj/version.txt", "1.0.1");
        panel.deposer("maj/observer.jar", "jar d'Observer 1.0.1");
        verifier();
        List<Path> deposes = deposes();
        assertEquals(1, deposes.size(), deposes.toString());
        // The deposited file holds exactly the content the panel served.
        assertEquals("jar d'Observer 1.0.1", Files.readString(deposes.get(0)));
        assertTrue(banc.console("[OK] Observer v1.0.1 déposé (empreinte SHA-512 vérifiée)"),
                String.join("\n", banc.serveur.lignesConsole()));
        assertArrayEquals(packetEvents, Files.readAllBytes(dossier.resolve("plugins/PacketEvents.jar")));

        // Un joueur en ligne : le redémarrage attend qu'il parte.
        assertTrue(banc.console("1 joueur(s) en ligne : le redémarrage attend un serveur vide."));
        // With Alice still online, this wait must not lead to a stop request.
        banc.attendre(200);
        assertFalse(banc.serveur.arretDemande());
        banc.serveur.quitter(alice);
        // Once the server is empty, the pending restart goes ahead and requests the stop.
        banc.attendre(200);
        assertTrue(banc.serveur.arretDemande());
        assertTrue(banc.console("Arrêt du serveur pour installer Observer v1.0.1"));
    }

    @Test
    void versionPasPlusRecenteOuEmpreinteFausseRienNeChange() throws Exception {
        demarrer();
        panel.deposer("maj/version.txt", "1.0.0");
        panel.deposer("maj/observer.jar", "jar d'Observer 1.0.0");
        verifier();
        // The version endpoint is queried, but the jar endpoint never answers 200: a version that
        // is not newer triggers no download.
        assertTrue(panel.journal().contains("GET /api/update -> 200"), panel.journal().toString());
        assertFalse(panel.journal().contains("GET /api/update/jar -> 200"));
        assertEquals(List.of(), deposes());

        // Plus récente, mais le jar servi n'a pas l'empreinte annoncée : refusé, rien n'est posé.
        panel.deposer("maj/version.txt", "1.0.1");
        // 64 repeats of "00" give 128 hex characters, the length of a SHA-512 digest written in
        // hex.
        panel.deposer("maj/sha512.txt", "00".repeat(64));
        verifier();
        // This time the jar is downloaded, and only then refused.
        assertTrue(panel.journal().contains("GET /api/update/jar -> 200"), panel.journal().toString());
        assertTrue(banc.console("[ECHEC] Jar d'Observer v1.0.1 refusé (IOException : SHA-512 invalide"),
                String.join("\n", banc.serveur.lignesConsole()));
        assertTrue(banc.console("Mise à jour d'Observer vers v1.0.1 impossible — rien n'a été remplacé"));
        assertEquals(List.of(), deposes());
        assertArrayEquals(packetEvents, Files.readAllBytes(dossier.resolve("plugins/PacketEvents.jar")));
        banc.attendre(2);
        // A refused update must not request a stop.
        assertFalse(banc.serveur.arretDemande());
    }
}
