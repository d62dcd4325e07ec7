package fr.bravelin.monde;

import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fr.bravelin.Banc;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;
import standin.Connexions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * X-ray : les blocs cassés sous checks.world.xray.max-y font les statistiques de minage que
 * la télémétrie draine vers le panel ; le check ne flague jamais.
 */
class XrayTest extends Banc.AvecPanel {

    private static final List<String> CLES = List.of("rockMined", "diamondMined", "diamondHidden");

    /** Le joueur casse le bloc : les paquets de minage, le BlockBreakEvent, puis le bloc devient de l'air. */
    private void casser(Player p, int x, int y, int z) {
        Block bloc = banc.serveur.monde().getBlockAt(x, y, z);
        banc.recevoir(p, new WrapperPlayClientPlayerDigging(DiggingAction.START_DIGGING));
        banc.recevoir(p, new WrapperPlayClientPlayerDigging(DiggingAction.FINISHED_DIGGING));
        Connexions.appeler(new BlockBreakEvent(bloc, p));
        bloc.setType(Material.AIR);
    }

    private void poser(Material type, int x, int y, int z) {
        banc.serveur.monde().setType(x, y, z, type);
    }

    /** Les comptes reçus par le panel pour ce joueur, additionnés sur tous les envois de minage. */
    private Map<String, Integer> minage(String joueur) {
        Map<String, Integer> comptes = new HashMap<>();
        for (String corps : panel.recus("mining")) {
            for (JsonElement e : JsonParser.parseString(corps).getAsJsonArray()) {
                JsonObject ligne = e.getAsJsonObject();
                if (!ligne.get("playerName").getAsString().equals(joueur)) continue;
                for (String cle : CLES) comptes.merge(cle, ligne.get(cle).getAsInt(), Integer::sum);
            }
        }
        return comptes;
    }

    @Test
    void statistiquesDeMinage() throws InterruptedException {
        banc = Banc.demarrerAvecPanel(dossier, panel, "remote.mining-interval", 1);
        Player rayons = banc.joueur("Rayons");
        Player speleo = banc.joueur("Speleo");

        // X-ray : une galerie droit sur un diamant noyé dans la pierre, sans face à l'air.
        for (int[] c : new int[][]{{10, 10, 10}, {11, 10, 10}, {13, 10, 10}, {12, 11, 10}, {12, 9, 10},
                {12, 10, 9}, {12, 10, 11}}) {
            poser(Material.STONE, c[0], c[1], c[2]);
        }
        poser(Material.DIAMOND_ORE, 12, 10, 10);
        casser(rayons, 10, 10, 10);
        casser(rayons, 11, 10, 10);
        casser(rayons, 12, 10, 10);

        // Spéléologue : un diamant à l'air d'une grotte, puis un autre à max-y (16, exclu).
        poser(Material.STONE, 19, 10, 10);
        poser(Material.DIAMOND_ORE, 20, 10, 10);
        poser(Material.DIAMOND_ORE, 20, 16, 10);
        casser(speleo, 19, 10, 10);
        casser(speleo, 20, 10, 10);
        casser(speleo, 20, 16, 10);

        Map<String, Integer> triche = Map.of("rockMined", 2, "diamondMined", 1, "diamondHidden", 1);
        Map<String, Integer> legitime = Map.of("rockMined", 1, "diamondMined", 1, "diamondHidden", 0);
        long fin = System.currentTimeMillis() + 5_000;
        while (!(minage("Rayons").equals(triche) && minage("Speleo").equals(legitime))
                && System.currentTimeMillis() < fin) {
            Thread.sleep(20);
        }
        assertEquals(triche, minage("Rayons"), panel.journal().toString());
        assertEquals(legitime, minage("Speleo"));
        assertEquals(0, banc.violationsEnBase("Rayons", null));
    }
}
