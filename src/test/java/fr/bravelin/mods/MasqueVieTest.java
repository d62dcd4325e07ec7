/*
 * Tests that entity metadata sent to a player has its index 9 float replaced by 20 only for
 * another player's entity. An entity id matching no player and the player's own id pass through
 * unchanged. The test also turns mods.masque-vie.enabled off and back on through reload. vieRecue
 * sends the packet through Reseau and reads back what the client received.
 */
package fr.bravelin.mods;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import fr.bravelin.Banc;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Reseau;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** La vraie vie des autres joueurs est masquée dans les métadonnées envoyées. */
class MasqueVieTest {

    @TempDir
    Path dossier;

    @Test
    void vieDesAutresJoueursMasqueeSelonLeReglageRelu() {
        Banc banc = Banc.demarrer(dossier);
        Player alice = banc.joueur("Alice");
        Player bob = banc.joueur("Bob");

        // Bob is another online player, so the 7 sent arrives as 20.
        assertEquals(20f, vieRecue(alice, bob.getEntityId(), 7f));
        // 4242 matches neither Alice nor Bob, so the value passes unchanged.
        assertEquals(7f, vieRecue(alice, 4242, 7f));
        // A player's own health is not masked.
        assertEquals(7f, vieRecue(alice, alice.getEntityId(), 7f));

        Banc.ecrireConfig(dossier, "mods.masque-vie.enabled", false);
        banc.serveur.console("observer reload");
        assertEquals(7f, vieRecue(alice, bob.getEntityId(), 7f));

        Banc.ecrireConfig(dossier, "mods.masque-vie.enabled", true);
        banc.serveur.console("observer reload");
        assertEquals(20f, vieRecue(alice, bob.getEntityId(), 7f));
        banc.serveur.arreter();
    }

    /** Envoie à {@code p} la vie {@code vie} (index 9) de l'entité {@code id} ; rend ce que son client reçoit. */
    private static float vieRecue(Player p, int id, float vie) {
        // Clears earlier packets so the loop below finds only this one.
        Reseau.vider(p);
        // The ArrayList copy hands the packet a modifiable list, since List.of alone is immutable.
        List<EntityData<?>> donnees = new ArrayList<>(List.of(new EntityData<>(9, vie)));
        Reseau.envoyer(p, new WrapperPlayServerEntityMetadata(id, donnees));
        for (PacketWrapper<?> recu : Reseau.recus(p)) {
            // Returns the value of the first entry in the first metadata packet received, cast to
            // Float.
            if (recu instanceof WrapperPlayServerEntityMetadata m) return (Float) m.getEntityMetadata().get(0).getValue();
        }
        // Reached when no metadata packet came through.
        throw new AssertionError("métadonnées non reçues");
    }
}
