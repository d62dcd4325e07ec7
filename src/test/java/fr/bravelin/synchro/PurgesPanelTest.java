package fr.bravelin.synchro;

import fr.bravelin.Banc;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Les ordres de purge du panel, appliqués en base et en mémoire, et leur curseur. */
class PurgesPanelTest extends Banc.AvecPanel {

    /** Observer relié au panel, chaque détection gardée en base ; attend la connexion au panel. */
    private void demarrer() throws InterruptedException {
        banc = Banc.demarrerAvecPanel(dossier, panel, "alerts.min-violations", 1, "alerts.cooldown", 0).sol(3);
    }

    private static String directive(String id, String uuid, String check) {
        return "{\"id\":\"" + id + "\",\"playerUuid\":\"" + uuid + "\","
                + (check == null ? "" : "\"checkType\":\"" + check + "\",")
                + "\"createdAt\":\"" + Instant.now() + "\"}";
    }

    private void synchroniser() {
        banc.declencher(banc.plugin().getRemoteSyncManager(), "synchroniser");
    }

    /** Les lignes de la console qui suivent une commande de la console. */
    private List<String> reponse(String commande) {
        int avant = banc.serveur.lignesConsole().size();
        banc.serveur.console(commande);
        List<String> lignes = banc.serveur.lignesConsole();
        return lignes.subList(avant, lignes.size());
    }

    @Test
    void purgesAppliqueesEnBaseEtEnMemoireCurseurGardeAuRedemarrage() throws Exception {
        demarrer();
        Player tricheur = banc.joueur("Tricheur");
        Player autre = banc.joueur("Autre");
        banc.slotHorsBarre(tricheur);
        banc.pitchImpossible(tricheur, 1);
        banc.slotHorsBarre(autre);
        assertEquals(1, banc.violationsEnBase("Tricheur", "badpackets_heldslot"));
        assertEquals(1, banc.violationsEnBase("Tricheur", "badpackets"));
        assertEquals(1, banc.violationsEnBase("Autre", "badpackets_heldslot"));

        // Un ordre pour un check du Tricheur, un pour tout ce qu'a fait Autre : une seule page.
        panel.deposer("purges/001.json", directive("p1", tricheur.getUniqueId().toString(), "badpackets_heldslot"));
        panel.deposer("purges/002.json", directive("p2", autre.getUniqueId().toString(), null));
        synchroniser();
        assertEquals(0, banc.violationsEnBase("Tricheur", "badpackets_heldslot"));
        assertEquals(1, banc.violationsEnBase("Tricheur", "badpackets"));
        assertEquals(0, banc.violationsEnBase("Autre", null));

        // En mémoire : l'historique affiché, et le compteur d'Autre repart de zéro.
        List<String> logs = reponse("observer logs Tricheur");
        assertTrue(logs.stream().anyMatch(l -> l.contains("Tricheur BadPackets VL 1 (pitch=95.0)")), logs.toString());
        assertFalse(logs.stream().anyMatch(l -> l.contains("HeldSlot")), logs.toString());
        assertTrue(reponse("observer logs Autre").stream().anyMatch(l -> l.contains("Aucune détection.")));
        banc.slotHorsBarre(autre);
        logs = reponse("observer logs Autre");
        assertTrue(logs.stream().anyMatch(l -> l.contains("Autre BadPackets HeldSlot VL 1 (held-slot=9)")), logs.toString());

        // Redémarré, le serveur redemande la suite de la page déjà appliquée, sans la rejouer.
        banc.serveur.arreter();
        banc = Banc.demarrer(dossier);
        synchroniser();
        assertTrue(panel.journal().contains("GET /api/purges?cursor=002 -> 200"), panel.journal().toString());
        assertFalse(banc.console("Purge du panel"), String.join("\n", banc.serveur.lignesConsole()));
        assertEquals(1, banc.violationsEnBase("Autre", null));
    }

    @Test
    void pageMalFormeeRienNAppliqueEtCurseurGarde() throws Exception {
        demarrer();
        Player tricheur = banc.joueur("Tricheur");
        banc.slotHorsBarre(tricheur);
        panel.deposer("purges/001.json", directive("p1", UUID.randomUUID().toString(), null));
        synchroniser();

        // Un ordre valable suivi d'un ordre sans createdAt : la page entière est refusée.
        panel.deposer("purges/002.json", directive("p2", tricheur.getUniqueId().toString(), null));
        panel.deposer("purges/003.json", "{\"id\":\"p3\",\"playerUuid\":\"" + tricheur.getUniqueId() + "\"}");
        synchroniser();
        assertEquals(1, banc.violationsEnBase("Tricheur", null));
        assertTrue(banc.console("Synchronisation des purges en échec (IllegalArgumentException : Directive sans createdAt"),
                String.join("\n", banc.serveur.lignesConsole()));

        // La page réparée est redemandée depuis le même curseur, et passe.
        panel.deposer("purges/003.json", directive("p3", tricheur.getUniqueId().toString(), null));
        synchroniser();
        assertEquals(0, banc.violationsEnBase("Tricheur", null));
        assertEquals(2, panel.journal().stream().filter(l -> l.equals("GET /api/purges?cursor=001 -> 200")).count(),
                panel.journal().toString());
        assertTrue(banc.console("[OK] Problème « purge-remote » rétabli"));
    }
}
