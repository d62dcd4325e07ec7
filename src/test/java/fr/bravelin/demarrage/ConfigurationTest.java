/*
 * Tests two things: that a start adds the keys missing from config.yml while keeping the values
 * already set and writing a single backup, and that /observer reload re-reads the config, the
 * messages, the checks and the health mask. Each test works in its own temporary server folder.
 * Settings are written with Banc.ecrireConfig before a start or between commands. The assertions
 * read the files back and scan the console lines.
 */
package fr.bravelin.demarrage;

import fr.bravelin.Banc;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServeurStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** La complétion de config.yml et /observer reload. */
class ConfigurationTest {

    @TempDir
    Path dossier;

    @Test
    void lesClesManquantesSontAjouteesValeursGardeesSauvegardeACote() throws IOException {
        // The config.yml written here holds only this key, set to a non-default value, so the
        // start has to add every other key and keep the 7.
        Banc.ecrireConfig(dossier, "alerts.min-violations", 7);
        Path config = dossier.resolve("plugins/Observer/config.yml");
        // Snapshot of the bytes before the start: the single backup must equal it byte for byte.
        byte[] avant = Files.readAllBytes(config);

        ServeurStandIn serveur = ServeurStandIn.demarrer(dossier);
        serveur.arreter();
        YamlConfiguration lu = YamlConfiguration.loadConfiguration(config.toFile());
        assertEquals(7, lu.getInt("alerts.min-violations", -1));
        // general.join-delay was absent from the written file, so reading 0 instead of the -1
        // fallback shows the key was added.
        assertEquals(0, lu.getInt("general.join-delay", -1));
        // Passing true to contains ignores defaults, so these keys must really be present in the
        // file.
        assertTrue(lu.contains("record.auto", true) && lu.contains("mods.masque-vie.enabled", true));
        List<Path> sauvegardes = sauvegardes();
        // After the first start, exactly one file whose name starts with config.yml.bak- exists.
        assertEquals(1, sauvegardes.size());
        assertArrayEquals(avant, Files.readAllBytes(sauvegardes.get(0)));
        assertTrue(serveur.lignesConsole().stream().anyMatch(l -> l.contains("Nouveaux réglages ajoutés à config.yml")));

        // Rien ne manque : rien n'est écrit, aucune sauvegarde de plus.
        byte[] complete = Files.readAllBytes(config);
        // Second start on the same folder, with a config that is now complete.
        serveur = ServeurStandIn.demarrer(dossier);
        serveur.arreter();
        assertArrayEquals(complete, Files.readAllBytes(config));
        assertEquals(1, sauvegardes().size());
        assertFalse(serveur.lignesConsole().stream().anyMatch(l -> l.contains("Nouveaux réglages")));
    }

    @Test
    void reloadRelitConfigMessagesChecksEtMasqueDeVie() throws IOException {
        Banc banc = Banc.demarrer(dossier);
        Player staff = banc.staff();
        // Active checks before the change. Disabling the timer must lower this by exactly one,
        // e.g. 12 before gives "Protections actives : 11".
        int actifs = banc.plugin().getCheckManager().nombreDeChecksActifs();

        // Written while the server runs; nothing should change before the reload command.
        Banc.ecrireConfig(dossier, "checks.movement.timer.enabled", false, "mods.masque-vie.enabled", false);
        Path messages = dossier.resolve("plugins/Observer/messages.yml");
        Files.writeString(messages, Files.readString(messages)
                .replace("<green>Configuration rechargée.", "<green>Relu par le banc."));
        // Reload comes before stats so the count shown reflects the checks as re-read.
        banc.serveur.commande(staff, "observer reload");
        banc.serveur.commande(staff, "observer stats");

        assertTrue(Banc.recu(staff, "Relu par le banc."), staff.messagesRecus().toString());
        assertTrue(Banc.recu(staff, "Protections actives : " + (actifs - 1)));
        assertTrue(banc.console("Masque de vie désactivé (mods.masque-vie.enabled: false)"));
        banc.serveur.arreter();
    }

    private List<Path> sauvegardes() throws IOException {
        // Files.list holds the directory open, hence the try-with-resources. Only names with the
        // backup prefix count.
        try (Stream<Path> f = Files.list(dossier.resolve("plugins/Observer"))) {
            return f.filter(p -> p.getFileName().toString().startsWith("config.yml.bak-")).toList();
        }
    }
}
