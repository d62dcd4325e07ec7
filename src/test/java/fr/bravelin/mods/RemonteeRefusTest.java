package fr.bravelin.mods;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;
import fr.bravelin.Banc;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Le compte des refus de la porte des mods remonte au stand-in du panel. */
class RemonteeRefusTest extends Banc.AvecPanel {

    /** Observer relié au panel, « triche:aura » refusé, avec {@code reglages} en plus ; attend la connexion. */
    private void demarrer(Object... reglages) throws InterruptedException {
        // The rule comes first and the extra settings are appended, keeping the key/value pairs in
        // order in one flat array.
        banc = Banc.demarrerAvecPanel(dossier, panel, Stream.concat(Stream.of("mods.portail.regles",
                List.of(Map.of("canal", "triche:aura", "nom", "Aura", "mode", "refuser"))), Stream.of(reglages)).toArray());
    }

    private void refuse(String nom) {
        Player p = banc.joueur(nom);
        // A single channel, so no separator is needed in the payload.
        banc.recevoir(p, new WrapperPlayClientPluginMessage("minecraft:register",
                "triche:aura".getBytes(StandardCharsets.UTF_8)));
        banc.attendre(1);
        // No message-refus is set here, so the default refusal text is expected.
        assertEquals("Un mod de votre client n'est pas autorisé sur ce serveur.", p.expulsion());
    }

    /** La remontée toutes les 5 minutes, lancée tout de suite (Observer n'expose pas son champ). */
    private void remonter() throws Exception {
        // getDeclaredField only finds a field declared on the plugin's own runtime class, not on a
        // superclass.
        java.lang.reflect.Field champ = banc.plugin().getClass().getDeclaredField("remonteeRefusMods");
        champ.setAccessible(true);
        banc.declencher(champ.get(banc.plugin()), "remonter");
    }

    @Test
    void refusComptesEtLeurFenetreArriventAuPanelPuisRemisAZero() throws Exception {
        // Taken before the start, so the window's debut must be at or after it.
        long debut = System.currentTimeMillis();
        demarrer();
        refuse("Tricheur");
        refuse("Autre");
        remonter();
        // Waits up to 5,000 ms for a mods-refus body containing "Aura". A null here fails and
        // prints the panel log.
        String corps = panel.attendre("mods-refus", "Aura", 5_000);
        assertNotNull(corps, panel.journal().toString());
        JsonObject o = JsonParser.parseString(corps).getAsJsonObject();
        // Tricheur and Autre were each refused once, which gives 2.
        assertEquals(2, o.getAsJsonObject("refus").get("Aura").getAsLong());
        assertTrue(debut <= o.get("debut").getAsLong() && o.get("debut").getAsLong() <= o.get("fin").getAsLong(), corps);

        // Compte remis à zéro : rien de plus ne part.
        remonter();
        // Gives any stray second report time to arrive before counting; the count must stay at
        // one.
        Thread.sleep(200);
        assertEquals(1, panel.recus("mods-refus").size());
    }

    @Test
    void sansTelemetrieRienNePartEtLaRemonteeNeFaillitPas() throws Exception {
        // telemetry.enabled false is appended after the refusal rule.
        demarrer("telemetry.enabled", false);
        refuse("Tricheur");
        remonter();
        Thread.sleep(200);
        // No report arrives, and remonter completed without throwing.
        assertTrue(panel.recus("mods-refus").isEmpty());
    }
}
