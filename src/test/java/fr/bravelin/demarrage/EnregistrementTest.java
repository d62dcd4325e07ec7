package fr.bravelin.demarrage;

import fr.bravelin.Banc;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Connexions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Traces de mouvement (record.auto) et rubans de combat (record.combat) de chaque joueur. */
class EnregistrementTest {

    @TempDir
    Path dossier;

    @Test
    void tracesEcritesEtFermeesAuDepartEtALArret() throws IOException {
        Banc banc = Banc.demarrer(dossier, "record.auto", true, "record.combat", true).sol(4);
        Player alice = banc.joueur("Alice");
        Player bob = banc.joueur("Bob");
        // Un clic droit dans le vide, bouclier en main, arrive déjà annulé : le début d'usage compte.
        Connexions.appeler(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_AIR, new ItemStack(Material.SHIELD),
                null, EquipmentSlot.HAND));
        banc.combatCourt(alice, bob);

        // Alice part : ses deux fichiers sont écrits et fermés.
        banc.serveur.quitter(alice);
        banc.attendre(1);
        List<String> mouvement = lignes("auto", alice);
        assertTrue(mouvement.get(0).contains("\"name\":\"Alice\""), mouvement.toString());
        assertEquals(4, mouvement.size());
        List<String> combat = lignes("combat", alice);
        assertTrue(combat.get(0).contains("\"mode\":\"combat\""), combat.toString());
        assertTrue(combat.stream().anyMatch(l -> l.contains("\"t\":\"swg\"")));
        assertTrue(combat.stream().anyMatch(l -> l.contains("\"t\":\"use\",\"item\":\"SHIELD\",\"a\":\"start\"")));
        assertTrue(combat.stream().anyMatch(l -> l.contains("\"t\":\"atk\",\"id\":" + bob.getEntityId())));

        // Bob est encore là à l'arrêt : ses traces sont écrites et fermées avant la fin de l'arrêt.
        banc.serveur.arreter();
        assertEquals(2, lignes("auto", bob).size());
        assertTrue(lignes("combat", bob).stream().anyMatch(l -> l.contains("\"t\":\"pos\"")));
    }

    /** Les lignes de l'unique fichier de trace du joueur dans traces/{@code genre}. */
    private List<String> lignes(String genre, Player p) throws IOException {
        try (Stream<Path> f = Files.list(dossier.resolve("plugins/Observer/traces").resolve(genre))) {
            List<Path> siens = f.filter(x -> x.getFileName().toString().startsWith(p.getUniqueId() + "-")).toList();
            assertEquals(1, siens.size(), siens.toString());
            return Files.readAllLines(siens.get(0));
        }
    }
}
