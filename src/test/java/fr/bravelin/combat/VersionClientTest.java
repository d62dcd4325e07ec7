/*
 * Checks how clients are judged by protocol version: the newest proven version is still judged,
 * while a newer client's flags are withheld and later summarised. Two players, one on each
 * version, send the same out-of-range flying packet. Only the proven player's failure reaches
 * staff and the database. After the newer player quits and the server stops, the test reads the
 * shadow telemetry file and expects a summary line for that player, with the suspended flags
 * counted per check.
 */
package fr.bravelin.combat;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fr.bravelin.Banc;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Un client plus récent que la dernière version prouvée voit ses flags suspendus, résumés à son départ. */
class VersionClientTest {

    @TempDir
    Path dossier;

    @Test
    void flagSuspenduPuisResumeAuDepart() throws IOException {
        // Settings are given as alternating key and value. A minimum of 1 violation lets a single
        // bad packet produce the alert asserted below.
        Banc banc = Banc.demarrer(dossier, "alerts.min-violations", 1, "alerts.summary-window", 0);
        Player staff = banc.staff();
        Player prouve = banc.entrer("Prouve", false, ClientVersion.V_1_21_11);
        Player recent = banc.entrer("Recent", false, ClientVersion.V_26_1);
        for (Player p : List.of(prouve, recent)) {
            // The last Location argument is a pitch of 100, beyond the ±90 range a client can
            // look, so any judged client fails BadPackets on this one packet.
            banc.recevoir(p, new WrapperPlayClientPlayerFlying(false, true, true, new Location(0.5, 1, 0.5, 0, 100)));
        }
        banc.attendre(1);
        // La dernière version prouvée est encore jugée ; la suivante ne l'est plus.
        assertTrue(Banc.recu(staff, "Prouve a échoué BadPackets"));
        assertEquals(1, banc.violationsEnBase("Prouve", "badpackets"));
        assertFalse(Banc.recu(staff, "Recent a échoué"));
        // With null as the check filter, the count covers every check, so the newer client has
        // nothing stored at all.
        assertEquals(0, banc.violationsEnBase("Recent", null));

        // The summary is expected when the player leaves. The telemetry file is read only after
        // the server has stopped.
        banc.serveur.quitter(recent);
        banc.serveur.arreter();
        JsonObject resume;
        try (Stream<Path> fichiers = Files.list(dossier.resolve("plugins/Observer/telemetry"))) {
            // The first file whose name starts with "shadow_" is used, and orElseThrow fails the
            // test if there is none.
            Path shadow = fichiers.filter(f -> f.getFileName().toString().startsWith("shadow_")).findFirst().orElseThrow();
            // Each line is parsed as its own JSON object. The summary is the first line whose
            // check field matches.
            resume = Files.readAllLines(shadow).stream().map(l -> JsonParser.parseString(l).getAsJsonObject())
                    .filter(o -> o.get("check").getAsString().equals("VERSION-NON-PROUVEE-SHADOW"))
                    .findFirst().orElseThrow();
        }
        assertEquals("Recent", resume.get("player").getAsString());
        JsonObject valeurs = resume.getAsJsonObject("data");
        assertEquals(1, valeurs.get("flagsSuspendus").getAsInt());
        assertEquals(1, valeurs.getAsJsonObject("parCheck").get("badpackets").getAsInt());
        assertEquals("26.1", valeurs.get("clientVersion").getAsString());
        assertTrue(valeurs.get("partielle").getAsBoolean());
    }
}
