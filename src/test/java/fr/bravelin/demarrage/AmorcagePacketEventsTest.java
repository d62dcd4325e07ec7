package fr.bravelin.demarrage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServeurStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** L'amorçage sans PacketEvents, le témoin d'arrêt et les règles de l'installateur. */
class AmorcagePacketEventsTest {

    @TempDir
    Path dossier;

    /** Modrinth passe par un mandataire local fermé : le téléchargement échoue ici, sans sortir de la machine. */
    @BeforeAll
    static void modrinthInjoignable() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", Integer.toString(s.getLocalPort()));
        }
    }

    @Test
    void sansPacketEventsArretPuisServeurNonProtegePuisTemoinEfface() throws IOException {
        Files.createDirectories(dossier.resolve("plugins"));
        Path temoin = dossier.resolve("plugins/Observer/arret-sans-packetevents.txt");

        ServeurStandIn serveur = ServeurStandIn.demarrer(dossier, false);
        assertTrue(contient(serveur, "[ECHEC] Dépôt de PacketEvents impossible"), journal(serveur));
        assertTrue(contient(serveur, "OBSERVER ARRÊTE CE SERVEUR — il lui manque PacketEvents"));
        assertTrue(serveur.arretDemande());
        String marque = Files.readString(temoin);
        assertTrue(Long.parseLong(marque) > 0);

        // Relancé dans l'heure : le serveur reste allumé, sans protection, et le dit ; rien n'est retenté.
        serveur = ServeurStandIn.demarrer(dossier, false);
        assertTrue(contient(serveur, "OBSERVER NE PROTÈGE PAS CE SERVEUR"), journal(serveur));
        assertTrue(contient(serveur, "CE SERVEUR TOURNE SANS ANTICHEAT"));
        assertFalse(contient(serveur, "Dépôt de PacketEvents"));
        assertFalse(serveur.arretDemande());
        assertFalse(serveur.getPluginManager().getPlugin("Observer").isEnabled());
        assertEquals(marque, Files.readString(temoin));
        serveur.arreter();

        // PacketEvents présent : Observer démarre et efface le témoin.
        serveur = ServeurStandIn.demarrer(dossier);
        assertTrue(contient(serveur, "Observer est prêt"), journal(serveur));
        assertFalse(Files.exists(temoin));
        serveur.arreter();
    }

    @Test
    void installateurSelonLesJarsDePlugins() throws IOException {
        String requise;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("observer-build.properties")) {
            Properties p = new Properties();
            p.load(in);
            requise = p.getProperty("packetevents.version");
        }

        // Notre dépôt à la version requise : rien n'est téléchargé, le serveur s'arrête pour le charger.
        ServeurStandIn serveur = demarrerAvec("notre", "PacketEvents.jar", requise);
        assertFalse(contient(serveur, "[ECHEC]"), journal(serveur));
        assertTrue(contient(serveur, "[OK] PacketEvents vient d'être déposé dans plugins/"));
        assertTrue(serveur.arretDemande());

        // Notre dépôt à une autre version : remplacé par téléchargement, qui échoue ici ; le jar reste.
        Path jar = dossier.resolve("vieux/plugins/PacketEvents.jar");
        serveur = demarrerAvec("vieux", "PacketEvents.jar", "2.0.0");
        assertTrue(contient(serveur, "[ECHEC] Dépôt de PacketEvents impossible"), journal(serveur));
        assertArrayEquals(jarPacketEvents("2.0.0"), Files.readAllBytes(jar));

        // Un PacketEvents étranger plus récent est laissé tel quel, avec un avertissement.
        serveur = demarrerAvec("etranger", "packetevents-99.0.0.jar", "99.0.0");
        assertTrue(contient(serveur, "remplacement AUTOMATIQUE sauté"), journal(serveur));
        assertFalse(contient(serveur, "[ECHEC]"));

        // Un PacketEvents étranger plus ancien est refusé : échec, rien n'est téléchargé.
        serveur = demarrerAvec("ancien", "packetevents-2.0.0.jar", "2.0.0");
        assertTrue(contient(serveur, "à la version 2.0.0, plus ANCIENNE que la " + requise), journal(serveur));
        assertFalse(contient(serveur, "Dépôt de PacketEvents impossible"));
        assertTrue(contient(serveur, "OBSERVER ARRÊTE CE SERVEUR — il lui manque PacketEvents"));
        assertTrue(Files.exists(dossier.resolve("ancien/plugins/packetevents-2.0.0.jar")));
    }

    /**
     * Démarre sans le plug-in packetevents un serveur dont plugins/ tient le jar d'Observer et un jar
     * packetevents que le serveur ne sait pas charger (sa classe principale manque).
     */
    private ServeurStandIn demarrerAvec(String sousDossier, String nomJar, String version) throws IOException {
        Path plugins = Files.createDirectories(dossier.resolve(sousDossier).resolve("plugins"));
        ClassLoader cl = getClass().getClassLoader();
        try (InputStream yml = cl.getResourceAsStream("plugin.yml");
             InputStream config = cl.getResourceAsStream("config.yml");
             InputStream messages = cl.getResourceAsStream("messages.yml")) {
            ecrireJar(plugins.resolve("Observer.jar"), List.of("plugin.yml", "config.yml", "messages.yml"),
                    List.of(yml.readAllBytes(), config.readAllBytes(), messages.readAllBytes()));
        }
        Files.write(plugins.resolve(nomJar), jarPacketEvents(version));
        return ServeurStandIn.demarrer(dossier.resolve(sousDossier), false);
    }

    private static byte[] jarPacketEvents(String version) throws IOException {
        Path tmp = Files.createTempFile("pe", ".jar");
        ecrireJar(tmp, List.of("plugin.yml"), List.of(("name: packetevents\nversion: " + version
                + "\nmain: absent.PacketEvents\n").getBytes(StandardCharsets.UTF_8)));
        byte[] octets = Files.readAllBytes(tmp);
        Files.delete(tmp);
        return octets;
    }

    private static void ecrireJar(Path jar, List<String> noms, List<byte[]> contenus) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (int i = 0; i < noms.size(); i++) {
                JarEntry e = new JarEntry(noms.get(i));
                e.setTime(0);
                out.putNextEntry(e);
                out.write(contenus.get(i));
                out.closeEntry();
            }
        }
    }

    private static boolean contient(ServeurStandIn serveur, String texte) {
        return serveur.lignesConsole().stream().anyMatch(l -> l.contains(texte));
    }

    private static String journal(ServeurStandIn serveur) {
        return String.join("\n", serveur.lignesConsole());
    }
}
