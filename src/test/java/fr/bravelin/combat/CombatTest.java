package fr.bravelin.combat;

import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import fr.bravelin.Banc;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Connexions;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity.InteractAction.ATTACK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Les checks de combat, chacun par la séquence de paquets d'une triche (signalée au staff et
 * en base) et par celle d'un client honnête (rien). Chaque joueur a son arène, à 40 blocs des autres.
 */
class CombatTest {

    private static final String[] NOMS = {"ReachLegit", "ReachTriche", "MultiLegit", "MultiTriche",
            "SwingLegit", "SwingTriche", "AngleLegit", "AngleTriche", "SpreadLegit", "SpreadTriche",
            "RotLegit", "RotTriche", "CritLegit", "CritTriche", "SolLegit", "SolTriche",
            "CristalLegit", "CristalTriche"};

    @TempDir
    static Path dossier;
    static Banc banc;
    static Player staff;
    static final Map<String, Player> joueurs = new HashMap<>();

    @BeforeAll
    static void demarrer() throws InterruptedException {
        banc = Banc.demarrer(dossier, "alerts.min-violations", 1, "alerts.summary-window", 0);
        staff = banc.staff();
        for (String nom : NOMS) joueurs.put(nom, banc.joueur(nom));
        long arrivee = System.currentTimeMillis();
        for (int i = 0; i < NOMS.length; i++) {
            int x = 40 * (i + 1);
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) banc.serveur.monde().setType(x + dx, 0, dz, Material.STONE);
            }
            banc.bouger(joueurs.get(NOMS[i]), x + 0.5, 1, 0.5, 0, 0, true);
        }
        // Les arbitres de combat s'abstiennent 3 s (horloge réelle) après l'arrivée du joueur.
        Thread.sleep(Math.max(0, arrivee + 3_100 - System.currentTimeMillis()));
    }

    @AfterAll
    static void arreter() {
        banc.serveur.arreter();
    }

    @Test
    void reachAuDelaDe34BlocsSignalee() {
        Player legit = joueurs.get("ReachLegit"), triche = joueurs.get("ReachTriche");
        Entity proche = zombie(legit, 2, 0), loin = zombie(triche, 5, 0);
        for (int i = 0; i < 4; i++) {
            tick(legit, -90);
            frapper(legit, proche);
            tick(triche, -90);
            frapper(triche, loin);
        }
        verdict(legit, triche, "Reach", "reach");
    }

    @Test
    void deuxCiblesDansUnTickSignalees() {
        Player legit = joueurs.get("MultiLegit"), triche = joueurs.get("MultiTriche");
        Entity a = zombie(legit, 2, 0), b = zombie(legit, 0, 2), c = zombie(triche, 2, 0), d = zombie(triche, 0, 2);
        tick(legit, 0);
        frapper(legit, a);
        tick(legit, 0);
        frapper(legit, b);
        tick(legit, 0);
        tick(triche, 0);
        frapper(triche, c);
        frapper(triche, d);
        tick(triche, 0);
        verdict(legit, triche, "KillAura", "killaura_multitarget");
    }

    @Test
    void attaqueSansSwingSignalee() {
        Player legit = joueurs.get("SwingLegit"), triche = joueurs.get("SwingTriche");
        Entity a = zombie(legit, 2, 0), b = zombie(triche, 2, 0);
        for (int i = 0; i < 2; i++) {
            tick(legit, -90);
            frapper(legit, a);
            tick(triche, -90);
            banc.recevoir(triche, new WrapperPlayClientInteractEntity(b.getEntityId(), ATTACK));
        }
        verdict(legit, triche, "KillAura", "killaura_noswing");
    }

    @Test
    void coupsDansLeDosSignales() {
        Player legit = joueurs.get("AngleLegit"), triche = joueurs.get("AngleTriche");
        Entity a = zombie(legit, 2, 0), b = zombie(triche, 5, 0);
        for (int i = 0; i < 6; i++) {
            tick(legit, -90);
            frapper(legit, a);
            // La cible est à l'est (yaw -90), le tricheur regarde à l'ouest. L'écart mesuré,
            // asin(distance du regard à la boîte / distance de son coin le plus loin), ne passe 45°
            // qu'au-delà de 3,5 blocs environ.
            tick(triche, 90);
            frapper(triche, b);
        }
        verdict(legit, triche, "KillAura", "killaura_angle");
    }

    @Test
    void ciblesAutourSansTournerSignalees() throws InterruptedException {
        Player legit = joueurs.get("SpreadLegit"), triche = joueurs.get("SpreadTriche");
        Entity[] autourLegit = {zombie(legit, 3, 0), zombie(legit, -3, 0), zombie(legit, 0, -3)};
        Entity[] autourTriche = {zombie(triche, 3, 0), zombie(triche, -3, 0), zombie(triche, 0, -3)};
        // Le joueur honnête se tourne vers chaque cible (est, ouest, nord), le tricheur regarde au sud.
        float[] regards = {-90, 90, 180};
        for (int tour = 0; tour < 2; tour++) {
            // Les coups de moins de 250 ms ne sont pas encore jugés.
            if (tour == 1) Thread.sleep(260);
            for (int i = 0; i < 3; i++) {
                tick(legit, regards[i]);
                frapper(legit, autourLegit[i]);
                tick(triche, 0);
                frapper(triche, autourTriche[i]);
            }
        }
        verdict(legit, triche, "KillAura", "killaura_spread");
    }

    @Test
    void deuxRotationsParTickSignalees() {
        Player legit = joueurs.get("RotLegit"), triche = joueurs.get("RotTriche");
        banc.swing(legit);
        banc.swing(triche);
        for (int i = 0; i < 2; i++) {
            tick(legit, 10 * i);
            tick(legit, 10 * i + 5);
            banc.recevoir(triche, new WrapperPlayClientPlayerFlying(false, true, true,
                    new Location(x(triche), 1, 0.5, 10 * i, 0)));
            tick(triche, 10 * i + 5);
        }
        verdict(legit, triche, "KillAura", "killaura_multirot");
    }

    @Test
    void petitsSautsDansUnTickSignales() {
        Player legit = joueurs.get("CritLegit"), triche = joueurs.get("CritTriche");
        banc.swing(legit);
        banc.swing(triche);
        for (int i = 0; i < 2; i++) {
            tick(legit, 0);
            // Le tricheur envoie une position 0,0625 plus haut puis la sienne, dans le même tick.
            banc.recevoir(triche, new WrapperPlayClientPlayerFlying(true, false, false,
                    new Location(x(triche), 1.0625, 0.5, 0, 0)));
            tick(triche, 0);
        }
        verdict(legit, triche, "Criticals", "criticals_packet");
    }

    @Test
    void critiqueAuSolSignale() {
        Player legit = joueurs.get("SolLegit"), triche = joueurs.get("SolTriche");
        Entity a = zombie(legit, 2, 0), b = zombie(triche, 2, 0);
        for (int i = 0; i < 12; i++) {
            tick(legit, -90);
            tick(triche, -90);
        }
        for (int i = 0; i < 2; i++) {
            // Le coup critique suit un saut chez le joueur honnête ; le tricheur n'a pas quitté le sol.
            banc.bouger(legit, x(legit), 1.42, 0.5, -90, 0, false);
            critique(legit, a);
            tick(legit, -90);
            critique(triche, b);
            tick(triche, -90);
        }
        verdict(legit, triche, "Criticals", "criticals_ground");
    }

    @Test
    void cristalFrappeAvantSonApparitionSignale() {
        Player legit = joueurs.get("CristalLegit"), triche = joueurs.get("CristalTriche");
        for (int i = 0; i < 2; i++) {
            Entity a = cristal(legit);
            // Le client honnête acquitte la transaction qui suit l'apparition avant de frapper.
            banc.repondrePings(legit);
            frapperCristal(legit, a);
            frapperCristal(triche, cristal(triche));
        }
        verdict(legit, triche, "CrystalAura", "crystalaura");
    }

    // --- Outils ---

    private static double x(Player p) {
        return p.getLocation().getX();
    }

    /** Un tick du client, sur place, le regard en {@code yaw}. */
    private static void tick(Player p, float yaw) {
        banc.bouger(p, x(p), 1, 0.5, yaw, 0, true);
    }

    private static Entity zombie(Player p, double dx, double dz) {
        return banc.serveur.monde().spawnEntity(
                new org.bukkit.Location(banc.serveur.monde(), x(p) + dx, 1, 0.5 + dz), EntityType.ZOMBIE);
    }

    /** Une attaque et son swing, comme les envoie un client. */
    private static void frapper(Player p, Entity cible) {
        banc.recevoir(p, new WrapperPlayClientInteractEntity(cible.getEntityId(), ATTACK));
        banc.swing(p);
    }

    /** L'attaque, puis le coup critique que le serveur en tire. */
    private static void critique(Player p, Entity cible) {
        frapper(p, cible);
        Connexions.appeler(new EntityDamageByEntityEvent(p, cible, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 6, true));
    }

    /** Le joueur pose un cristal de l'End devant lui ; le serveur le fait apparaître. */
    private static Entity cristal(Player p) {
        Entity c = banc.serveur.monde().spawnEntity(
                new org.bukkit.Location(banc.serveur.monde(), x(p) + 2, 1, 0.5), EntityType.END_CRYSTAL);
        Connexions.appeler(new EntityPlaceEvent(c, p));
        return c;
    }

    private static void frapperCristal(Player p, Entity c) {
        frapper(p, c);
        Connexions.appeler(new EntityDamageByEntityEvent(p, c, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1, false));
    }

    /** Le tricheur est signalé au staff et en base pour ce check, le joueur honnête ne l'est pas. */
    private static void verdict(Player legit, Player triche, String cheat, String checkId) {
        banc.attendre(2);
        assertFalse(Banc.recu(staff, legit.getName() + " a échoué " + cheat), String.join("\n", staff.messagesRecus()));
        assertEquals(0, banc.violationsEnBase(legit.getName(), checkId));
        assertTrue(Banc.recu(staff, triche.getName() + " a échoué " + cheat), String.join("\n", staff.messagesRecus()));
        assertEquals(1, banc.violationsEnBase(triche.getName(), checkId));
    }
}
