package fr.bravelin.monde;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import fr.bravelin.Banc;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import standin.Connexions;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Les checks de monde (cadence d'interaction, pose en l'air, angle de pose, scaffold) à partir
 * des poses d'un joueur : le paquet de pose, puis l'interaction et la pose que le serveur annonce.
 * Un seul serveur : les poses des 3 s qui suivent l'arrivée d'un joueur sont en grâce (horloge réelle).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MondeTest {

    /** Faces des paquets de pose, par numéro : bas, haut, nord, sud, ouest, est. */
    private static final BlockFace[] FACES = {
            BlockFace.DOWN, BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST};
    private static final int HAUT = 1;
    private static final int EST = 5;

    private Banc banc;
    private Player staff;
    private final Map<String, Player> joueurs = new HashMap<>();

    @BeforeAll
    void demarrer(@TempDir Path dossier) throws InterruptedException {
        banc = Banc.demarrer(dossier, "general.debug", true, "alerts.summary-window", 0).sol(8);
        staff = banc.staff();
        for (String nom : List.of("Cadence", "Macon", "Aerien", "Pilier", "Visee", "Rapide", "Echafaud", "Pontier")) {
            joueurs.put(nom, banc.joueur(nom));
        }
        // Les joueurs jouent sur place, à 20 ticks par seconde, jusqu'à la fin de leur grâce d'arrivée.
        long fin = System.currentTimeMillis() + 3_100;
        while (System.currentTimeMillis() < fin) {
            joueurs.values().forEach(this::tick);
            Thread.sleep(50);
        }
    }

    @AfterAll
    void arreter() {
        banc.serveur.arreter();
    }

    private Player joueur(String nom) {
        return joueurs.get(nom);
    }

    /** Un tick client, sur place, le regard inchangé. */
    private void tick(Player p) {
        Location l = p.getLocation();
        banc.bouger(p, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch(), true);
    }

    private void ticks(Player p, int n) {
        for (int i = 0; i < n; i++) tick(p);
    }

    private Block bloc(int x, int y, int z) {
        return banc.serveur.monde().getBlockAt(x, y, z);
    }

    /**
     * Un clic droit sur la face {@code face} de {@code cible} au point {@code curseur} (relatif au bloc) :
     * le paquet de pose, puis le PlayerInteractEvent ; de la pierre est posée contre la face (ou à la
     * place de la cible si c'est de l'air), puis le BlockPlaceEvent.
     */
    private void poser(Player p, Block cible, int face, Vector3f curseur) {
        banc.recevoir(p, new WrapperPlayClientPlayerBlockPlacement(InteractionHand.MAIN_HAND,
                new Vector3i(cible.getX(), cible.getY(), cible.getZ()), face, curseur, Optional.of(false)));
        Connexions.appeler(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, new ItemStack(Material.STONE),
                cible, EquipmentSlot.HAND));
        Block pose = cible.getType().isAir() ? cible : cible.getRelative(FACES[face]);
        pose.setType(Material.STONE);
        Connexions.appeler(new BlockPlaceEvent(pose, cible, p));
    }

    /** Pose sur le dessus de {@code cible}, au centre de la face. */
    private void poserDessus(Player p, Block cible) {
        poser(p, cible, HAUT, new Vector3f(0.5f, 1f, 0.5f));
    }

    /** Vrai si le staff a reçu l'alerte « joueur a échoué texte… ». */
    private boolean alerte(String joueur, String texte) {
        return Banc.recu(staff, joueur + " a échoué " + texte);
    }

    /** Vrai si un check a flagué ce joueur, même sous le VL minimal des alertes (ligne de debug de Check.flag). */
    private boolean signale(String joueur) {
        return banc.serveur.lignesConsole().stream()
                .anyMatch(l -> l.contains("[DEBUG] Flag ") && l.contains(" pour " + joueur + ": "));
    }

    @Test
    void cadenceDInteraction() {
        // Pose rapide : un bloc par tick, quand le vanilla impose 4 ticks entre deux clics droits.
        Player triche = joueur("Cadence");
        for (int x = -2; x <= 2; x++) {
            poserDessus(triche, bloc(x, 0, 4));
            tick(triche);
        }
        // Le même maçon au rythme vanilla.
        Player macon = joueur("Macon");
        for (int x = -2; x <= 2; x++) {
            poserDessus(macon, bloc(x, 0, -4));
            ticks(macon, 4);
        }
        assertTrue(alerte("Cadence", "UseCadence x3 (interactions à 1 tick(s)"), staff.messagesRecus().toString());
        assertEquals(1, banc.violationsEnBase("Cadence", "usecadence"));
        assertFalse(signale("Macon"));
    }

    @Test
    void poseEnLAir() {
        // Pose contre du vide : chaque clic vise une case d'air, sans rien dessous ni autour.
        Player triche = joueur("Aerien");
        for (int x = -4; x <= 4; x += 2) {
            poserDessus(triche, bloc(x, 4, 2));
            ticks(triche, 4);
        }
        // Un pilier : chaque bloc sur le précédent.
        Player pilier = joueur("Pilier");
        for (int y = 0; y < 5; y++) {
            poserDessus(pilier, bloc(-6, y, -2));
            ticks(pilier, 4);
        }
        assertTrue(alerte("Aerien", "AirPlace x3 (pose contre du vide"), staff.messagesRecus().toString());
        assertEquals(1, banc.violationsEnBase("Aerien", "airplace"));
        assertFalse(signale("Pilier"));
        // PlayerListener passe zoneInstable=false et historiqueVu=true : aucune pose ne s'abstient pour
        // ces motifs, toutes sont jugées et le check flague (résumé ombre vidé au départ du joueur).
        banc.serveur.quitter(triche);
        assertTrue(banc.console("AIRPLACE-SHADOW Aerien partielle=true posesVues=5 posesEvaluees=5 couverture=1.000"
                + " appuiAir=5 flags=3 plateformeInconnue=0 plateforme=0 grace=0 historiqueAbsent=0 mutationRecente=0"
                + " zoneInstable=0"), String.join("\n", banc.serveur.lignesConsole()));
    }

    @Test
    void angleDePose() {
        // Pose hors de l'axe de visée, rotation stable : le joueur regarde au nord (yaw 180) et pose
        // au sud de lui, quatre fois (le flag tomberait à la troisième).
        Player triche = joueur("Visee");
        for (int i = 0; i < 3; i++) banc.bouger(triche, 0.5, 1, 0.5, 180, 0, true);
        int debut = banc.serveur.lignesConsole().size();
        for (int x = 0; x < 4; x++) {
            poserDessus(triche, bloc(x, 0, 3));
            ticks(triche, 4);
        }
        // PacketMovementListener passe hauteurOeilEtablie=false : chaque pose, légitime ou non,
        // s'abstient (OEIL_INCERTAIN) et la série reste à 0.
        List<String> sondes = banc.serveur.lignesConsole().subList(debut, banc.serveur.lignesConsole().size())
                .stream().filter(l -> l.contains("PLACEANGLE-SONDE")).toList();
        assertEquals(4, sondes.size(), sondes.toString());
        for (String sonde : sondes) {
            double angle = Double.parseDouble(sonde.replaceAll(".*angle=([0-9.]+) .*", "$1"));
            assertTrue(angle > 90 && sonde.endsWith("deltaRot=0.00 motif=OEIL_INCERTAIN streak=0"), sonde);
        }
        assertFalse(signale("Visee"));
    }

    @Test
    void scaffold() {
        // Débit : trois poses à trois positions dans le même tick, deux ticks de suite, trois fois.
        Player rapide = joueur("Rapide");
        int n = 0;
        for (int serie = 0; serie < 3; serie++) {
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 3; i++, n++) poserDessus(rapide, bloc(-4 + n % 9, 0, -6 - n / 9));
                tick(rapide);
            }
            tick(rapide);
        }
        // Pont vers l'est, chaque bloc contre le précédent : le curseur annoncé est au milieu du bloc,
        // pas sur la face est cliquée ; trois poses ainsi, puis une pose à la main, trois fois.
        Player echafaud = joueur("Echafaud");
        for (int x = 8; x < 20; x++) {
            boolean main = (x - 8) % 4 == 3;
            poser(echafaud, bloc(x, 0, 6), EST, new Vector3f(main ? 1f : 0.5f, 0.5f, 0.5f));
            ticks(echafaud, 4);
        }
        // Le même pont, le curseur sur la face.
        Player pontier = joueur("Pontier");
        for (int x = 8; x < 14; x++) {
            poser(pontier, bloc(x, 0, -6), EST, new Vector3f(1f, 0.5f, 0.5f));
            ticks(pontier, 4);
        }
        assertTrue(alerte("Rapide", "Scaffold x3 (RATE: maxSerie=3"), staff.messagesRecus().toString());
        assertTrue(alerte("Echafaud", "Scaffold x3 (FACE_PLANE: face=5 cursor=(0.500, 0.500, 0.500) streak=3"
                + " appui=minecraft:stone)"), staff.messagesRecus().toString());
        assertEquals(1, banc.violationsEnBase("Rapide", "scaffold"));
        assertEquals(1, banc.violationsEnBase("Echafaud", "scaffold"));
        assertFalse(signale("Pontier"));
    }
}
