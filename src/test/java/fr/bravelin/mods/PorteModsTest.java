package fr.bravelin.mods;

import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;
import fr.bravelin.Banc;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** La porte des mods juge les canaux que chaque client annonce (mods.portail.regles). */
class PorteModsTest {

    @TempDir
    Path dossier;

    @Test
    void refuseSignaleOuLaisseEntrerSelonLesRegles() {
        Banc banc = Banc.demarrer(dossier, "mods.portail.message-refus", "Aura interdite ici.",
                "mods.portail.regles", List.of(
                        Map.of("canal", "triche:aura", "nom", "Aura", "mode", "refuser"),
                        "triche:nue",
                        Map.of("canal", "carte:minimap", "nom", "Minicarte", "mode", "signaler"),
                        Map.of("canal", "fabric:registry/sync", "nom", "Fabric", "mode", "refuser")));
        Player staff = banc.staff();

        Player tricheur = annoncer(banc, "Tricheur", "minecraft:brand", "triche:aura");
        assertEquals("Aura interdite ici.", tricheur.expulsion());
        assertFalse(tricheur.isOnline());
        assertTrue(banc.console("Tricheur refusé pour : Aura"));

        Player carto = annoncer(banc, "Carto", "carte:minimap");
        assertTrue(carto.isOnline());
        assertTrue(Banc.recu(staff, "Carto utilise un mod signalé : Minicarte"), staff.messagesRecus().toString());

        // Le socle : un canal fabric n'est jamais refusé, sa règle « refuser » ne fait que signaler.
        Player fab = annoncer(banc, "Fab", "fabric:registry/sync");
        assertTrue(fab.isOnline());
        assertTrue(Banc.recu(staff, "Fab utilise un mod signalé : Fabric"));

        Player sage = annoncer(banc, "Sage", "minecraft:brand", "autre:canal");
        assertNull(sage.expulsion());
        assertFalse(Banc.recu(staff, "Sage"));

        // La règle n°2, une chaîne nue, est nommée une fois au démarrage, puis une fois par reload.
        assertEquals(1, rejets(banc), String.join("\n", banc.serveur.lignesConsole()));
        banc.serveur.commande(staff, "observer reload");
        assertEquals(2, rejets(banc));

        // Porte coupée puis /observer reload : le même canal refusé passe.
        Banc.ecrireConfig(dossier, "mods.portail.enabled", false);
        banc.serveur.commande(staff, "observer reload");
        assertTrue(annoncer(banc, "Second", "triche:aura").isOnline());
        banc.serveur.arreter();
    }

    private static long rejets(Banc banc) {
        return banc.serveur.lignesConsole().stream().filter(l -> l.contains("Règle n°2 ignorée : objet attendu.")).count();
    }

    /** Un joueur entre et annonce ses canaux par minecraft:register ; le verdict tombe au tick suivant. */
    private static Player annoncer(Banc banc, String nom, String... canaux) {
        Player p = banc.joueur(nom);
        banc.recevoir(p, new WrapperPlayClientPluginMessage("minecraft:register",
                String.join("\0", canaux).getBytes(StandardCharsets.UTF_8)));
        banc.attendre(1);
        return p;
    }
}
