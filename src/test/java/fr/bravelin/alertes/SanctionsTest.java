/*
 * Checks the per-check punishment ladder and the older list of threshold commands. Each scenario
 * writes settings, reloads or starts the server, makes a player fail BadPackets a set number of
 * times, and reads the kick message, ban entries, chat and console output. The command step runs
 * only once remote.allow-commands is on. Each step fires once per session. A ban with a duration
 * expires, while one without a duration does not.
 */
package fr.bravelin.alertes;

import fr.bravelin.Banc;
import org.bukkit.ban.ProfileBanList.Bannissement;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** L'échelle par check (avertir, commande, expulser, bannir) et l'ancienne liste de commandes. */
class SanctionsTest {

    @TempDir
    Path dossier;

    /**
     * Wraps the given steps into a single policy for combat.badpackets.
     */
    private static List<Map<String, Object>> politique(Map<?, ?>... paliers) {
        return List.of(Map.of("check", "combat.badpackets", "steps", List.of(paliers)));
    }

    private long lignesConsole(Banc b, String texte) {
        return b.serveur.lignesConsole().stream().filter(l -> l.contains(texte)).count();
    }

    /** Nouvelle échelle (config.yml puis /observer reload) et un joueur qui triche jusqu'à être banni. */
    private Bannissement banniAvec(Banc b, String nom, Map<?, ?> palier) {
        // The new ladder is written to config.yml and applied by the reload that follows.
        Banc.ecrireConfig(dossier, "punishments.policies", politique(palier));
        b.serveur.console("observer reload");
        Player p = b.joueur(nom);
        // Two detections reach the ban step at 2.
        b.pitchImpossible(p, 2);
        b.attendre(1);
        assertTrue(p.expulsion().startsWith("Banni par Observer : triche détectée (BadPackets)."), p.expulsion());
        // The newest ban is the last entry in the list.
        Bannissement ban = b.serveur.bannissements().bannissements().getLast();
        assertEquals(nom, ban.cible().getName());
        return ban;
    }

    @Test
    void echelleParCheck() {
        Banc b = Banc.demarrer(dossier, "punishments.enabled", true,
                "checks.combat.badpackets.punish", true, "checks.combat.badpackets.max-violations", 1,
                "punishments.policies", politique(
                Map.of("at", 2, "action", "warn"),
                Map.of("at", 4, "action", "command", "command", "observer logs %player%"),
                Map.of("at", 6, "action", "kick"))).sol(3);

        // Sans remote.allow-commands, le palier commande est refusé.
        Player refuse = b.joueur("Refus");
        // Four detections reach the warn step at 2 and the command step at 4; the refused command
        // produces no logs output.
        b.pitchImpossible(refuse, 4);
        assertTrue(b.console("[Punish] Palier 4 de BadPackets NON exécuté pour Refus"));
        assertEquals(0, lignesConsole(b, "Détections de Refus"));

        Banc.ecrireConfig(dossier, "remote.allow-commands", true);
        b.serveur.console("observer reload");
        Player triche = b.joueur("Triche");
        b.pitchImpossible(triche, 5);
        // Chaque palier ne part qu'une fois par session, même atteint de nouveau (VL 3, VL 5).
        assertEquals(1, triche.messagesRecus().stream()
                .filter(m -> m.equals("[Observer] Avertissement : comportement suspect détecté (BadPackets). "
                        + "Toute récidive sera sanctionnée.")).count(), triche.messagesRecus().toString());
        // The command step at 4 ran once, so its logs output appears once.
        assertEquals(1, lignesConsole(b, "Détections de Triche"));
        // Five detections have not reached the kick step at 6.
        assertNull(triche.expulsion());
        // The sixth detection reaches the kick step.
        b.pitchImpossible(triche, 1);
        b.attendre(1);
        assertEquals("Expulsé par Observer : comportement suspect détecté (BadPackets).", triche.expulsion());
        assertFalse(triche.isOnline());

        Bannissement temporaire = banniAvec(b, "Temporaire", Map.of("at", 2, "action", "ban", "duration-minutes", 60));
        assertTrue(temporaire.raison().endsWith("Durée : 1 heure."), temporaire.raison());
        // toMinutes truncates, so a few milliseconds already spent turn 60 into 59, which is why
        // both values are allowed.
        long reste = Duration.between(Instant.now(), temporaire.expiration()).toMinutes();
        assertTrue(reste >= 59 && reste <= 60, "expiration dans " + reste + " min");

        Bannissement definitif = banniAvec(b, "Definitif", Map.of("at", 2, "action", "ban"));
        assertTrue(definitif.raison().endsWith("Durée : définitif."), definitif.raison());
        assertNull(definitif.expiration());
        b.serveur.arreter();
    }

    @Test
    void ancienneListeDeCommandes() {
        // Older format: plain commands with thresholds 3 and 5, and no steps.
        Banc b = Banc.demarrer(dossier, "punishments.enabled", true,
                "checks.combat.badpackets.punish", true, "checks.combat.badpackets.max-violations", 3,
                "punishments.commands", List.of(
                Map.of("command", "observer logs %player%", "threshold", 3),
                Map.of("command", "observer stats", "threshold", 5))).sol(3);
        Player triche = b.joueur("Triche");
        b.pitchImpossible(triche, 6);
        // The first command runs at VL 3 with %player% replaced by the name.
        assertTrue(b.console("[Punish] Triche sanctionné pour BadPackets (VL: 3) → observer logs Triche"));
        // Six detections cross each threshold once, and each command's output appears exactly
        // once.
        assertEquals(1, lignesConsole(b, "Détections de Triche"));
        assertEquals(1, lignesConsole(b, "Statistiques d'Observer"));
        b.serveur.arreter();
    }
}
