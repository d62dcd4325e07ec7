/*
 * Tests corpus mode: it writes each player's movement and combat ribbons as gzip NDJSON segments
 * under corpus/attente. It closes them when the player leaves, uploads them to a local panel and
 * deletes them once accepted. Refused segments move to corpus/rejet. A disk budget evicts the
 * oldest waiting segments first. The helpers wait for closed segments by polling the folder, run
 * one upload tick directly, and read the state reported by "observer corpus".
 */
package fr.bravelin.corpus;

import fr.bravelin.Banc;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Le mode corpus (corpus.enabled) écrit les rubans de chaque joueur en segments, les
 * ferme à son départ et les téléverse au stand-in du panel.
 */
class ModeCorpusTest extends Banc.AvecPanel {

    /** Observer relié au panel, le mode corpus allumé, avec {@code reglages} en plus ; attend la connexion. */
    private void demarrer(Object... reglages) throws InterruptedException {
        // Corpus mode is always switched on here, with the caller's settings appended after it.
        banc = Banc.demarrerAvecPanel(dossier, panel,
                Stream.concat(Stream.of("corpus.enabled", true), Stream.of(reglages)).toArray()).sol(4);
    }

    private Path corpus(String sous) {
        return dossier.resolve("plugins/Observer/corpus").resolve(sous);
    }

    /** Alice bouge, frappe Bob (qui bouge aussi) et s'en va ; ses deux segments fermés (fil du corpus) sont rendus. */
    private List<Path> aliceCombatPuisPart() throws Exception {
        // Segments present before the fight are excluded, so only those closed by Alice's
        // departure are returned.
        List<Path> avant = segments("attente");
        Player alice = banc.joueur("Alice");
        banc.combatCourt(alice, banc.joueur("Bob"));
        banc.serveur.quitter(alice);
        // Closing happens on the corpus thread, so the folder is polled every 10 ms for up to 2 s
        // until two new segments appear. On timeout, fewer are returned and the caller's size
        // assertion fails.
        long fin = System.currentTimeMillis() + 2_000;
        List<Path> nouveaux = List.of();
        while (nouveaux.size() < 2 && System.currentTimeMillis() < fin) {
            Thread.sleep(10);
            nouveaux = segments("attente").stream().filter(p -> !avant.contains(p)).toList();
        }
        return nouveaux;
    }

    private List<Path> segments(String sous) throws IOException {
        // A missing folder counts as empty. Sorting by path orders the segments by their leading
        // timestamp.
        if (!Files.isDirectory(corpus(sous))) return List.of();
        try (Stream<Path> f = Files.list(corpus(sous))) {
            return f.filter(p -> p.toString().endsWith(".ndjson.gz")).sorted().toList();
        }
    }

    private static List<String> lignes(byte[] gzip) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            // Each segment is decompressed and split into lines, one JSON record per line.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        }
    }

    /** Le premier tic du téléversement vient 5 s après l'allumage : le test le lance tout de suite. */
    private void televerser() throws Exception {
        // The upload task sits in a private field, so reflection reaches it to run one tick
        // without the 5 s wait.
        java.lang.reflect.Field champ = ModeCorpus.class.getDeclaredField("televersement");
        champ.setAccessible(true);
        ((TeleversementCorpus) champ.get(banc.plugin().getModeCorpus())).tic();
    }

    private List<String> etat() {
        int avant = banc.serveur.lignesConsole().size();
        banc.serveur.console("observer corpus");
        List<String> toutes = banc.serveur.lignesConsole();
        // The log prefix is stripped so that state lines can be compared whole with contains.
        return toutes.subList(avant, toutes.size()).stream().map(l -> l.replaceFirst("^\\[INFO\\] ", "")).toList();
    }

    @Test
    void segmentsFermesAuDepartTeleversesPuisEffaces() throws Exception {
        demarrer();
        assertTrue(banc.console("Mode corpus allumé"), String.join("\n", banc.serveur.lignesConsole()));
        List<Path> fermes = aliceCombatPuisPart();
        assertEquals(2, fermes.size(), fermes.toString());
        List<String> mouvement = lignes(Files.readAllBytes(fermes.stream()
                .filter(p -> p.toString().contains("-mouvement-")).findFirst().orElseThrow()));
        assertTrue(mouvement.get(0).contains("\"dernier\":true"), mouvement.get(0));
        // The movement segment holds a header marked last plus three more lines from the short
        // fight.
        assertEquals(4, mouvement.size(), mouvement.toString());
        List<String> combat = lignes(Files.readAllBytes(fermes.stream()
                .filter(p -> p.toString().contains("-combat-")).findFirst().orElseThrow()));
        assertTrue(combat.get(0).contains("\"mode\":\"combat\"") && combat.get(0).contains("\"dernier\":true"));
        assertTrue(combat.stream().anyMatch(l -> l.contains("\"t\":\"atk\"")), combat.toString());

        // Le panel vérifie l'empreinte de chacun et le garde ; ils quittent le disque du serveur.
        televerser();
        // Both segments reach the panel in one tick, each header marked last and labelled corpus.
        assertEquals(2, panel.recus("corpus").size(), panel.journal().toString());
        for (String tete : panel.recus("corpus")) {
            assertTrue(tete.contains("\"dernier\":true") && tete.contains("\"label\":\"corpus\""), tete);
        }
        // The panel numbers what it keeps, so the first stored segment is 000001, still gzip with
        // a format field in its header.
        Path garde = dossierPanel.resolve("recu/corpus/000001.ndjson.gz");
        assertTrue(lignes(Files.readAllBytes(garde)).get(0).contains("\"fmt\":\"1\""));
        assertEquals(List.of(), segments("attente"));

        List<String> etat = etat();
        assertTrue(etat.contains("Segments en attente : 0 (0 ko)"), etat.toString());
        assertTrue(etat.contains("Téléversement : actif"), etat.toString());
        assertFalse(etat.stream().anyMatch(l -> l.contains("Dernier envoi réussi : aucun")), etat.toString());

        // Bob est encore là à l'arrêt : ses deux rubans sont fermés et restent en attente.
        banc.serveur.arreter();
        // The field is cleared so the inherited teardown does not stop the bench a second time.
        banc = null;
        assertEquals(2, segments("attente").size());
    }

    @Test
    void recordFermeDAbordLeRubanCombatDuCorpus() throws Exception {
        // Upload is turned off so segments stay on disk to be counted.
        demarrer("corpus.upload", false);
        Player bob = banc.joueur("Bob");
        // The count of open ribbons is taken with only Bob online. The same line is expected after
        // Alice leaves, so recording must not leave an extra ribbon open.
        String ouverts = etat().stream().filter(l -> l.startsWith("Rubans en cours")).findFirst().orElseThrow();
        Player alice = banc.joueur("Alice");
        banc.combatCourt(alice, bob);
        banc.serveur.console("observer record Alice duel");
        banc.serveur.console("observer record stop Alice");
        banc.serveur.quitter(alice);
        long fin = System.currentTimeMillis() + 2_000;
        while (segments("attente").size() < 2 && System.currentTimeMillis() < fin) Thread.sleep(10);
        assertTrue(segments("attente").stream().anyMatch(p -> p.toString().contains("-combat-")), segments("attente").toString());
        assertTrue(etat().contains(ouverts), etat() + " / " + ouverts);
    }

    @Test
    void segmentRefuseParLePanelMisAuRejet() throws Exception {
        // The panel is primed to refuse the next corpus upload with the reason "format", which the
        // state later reports with HTTP 400.
        panel.deposer("corpus-refus", "format");
        demarrer();
        assertEquals(2, aliceCombatPuisPart().size());
        televerser();
        assertEquals(List.of(), segments("attente"));
        assertEquals(2, segments("rejet").size());
        assertTrue(banc.console("Corpus : segment refusé par le panel, mis au rejet"));
        List<String> etat = etat();
        assertTrue(etat.stream().anyMatch(l -> l.startsWith("Segments rejetés : 2 ")), etat.toString());
        assertTrue(etat.stream().anyMatch(l -> l.startsWith("Dernier refus : ") && l.endsWith("— HTTP 400 : format")),
                etat.toString());
    }

    @Test
    void budgetDisqueEvinceLePlusAncienEtEnvoiCoupe() throws Exception {
        // Deux segments d'une session précédente, juste sous le budget de 1 Mo.
        Files.createDirectories(corpus("attente"));
        Path ancien = corpus("attente").resolve("1000000000000-mouvement-aaaa-00000.ndjson.gz");
        Path moinsAncien = corpus("attente").resolve("1000000000001-mouvement-bbbb-00000.ndjson.gz");
        // Together the two files take 1,048,476 bytes, 100 under the 1 MiB budget of 1,048,576.
        // Alice's new segments push the total over, so the oldest file, 600,000 bytes, is evicted.
        // Integer division gives 600,000 / 1024 = 585 ko in the state line.
        Files.write(ancien, new byte[600_000]);
        Files.write(moinsAncien, new byte[1024 * 1024 - 600_000 - 100]);
        demarrer("corpus.disk-max-mb", 1, "corpus.upload", false);

        assertEquals(2, aliceCombatPuisPart().size());
        assertFalse(Files.exists(ancien));
        assertTrue(Files.exists(moinsAncien));
        assertTrue(banc.console("Corpus : budget disque dépassé (1 Mo) — 1 segment(s) parmi les plus anciens effacé(s)"));
        List<String> etat = etat();
        assertTrue(etat.contains("Évictions par le budget disque : 1 segment(s), 585 ko perdus depuis le démarrage"),
                etat.toString());
        assertTrue(etat.stream().anyMatch(l -> l.startsWith("Téléversement : coupé (corpus.upload: false)")), etat.toString());
        assertTrue(panel.recus("corpus").isEmpty());
    }
}
