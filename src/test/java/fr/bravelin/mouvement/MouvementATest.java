package fr.bravelin.mouvement;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import fr.bravelin.Banc;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.Connexions;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mouvement (1re partie) : timer, groundspoof, nofall, jesus, motion, horizontal et elytra
 * flaguent sur ce qu'envoie un tricheur (alerte au staff, violation en base) et se taisent sur un
 * joueur légitime. Les grâces de connexion des checks se comptent en temps réel (3 s, 10 s pour le
 * timer) : un seul serveur, tous les joueurs entrent au départ et la grâce n'est attendue qu'une fois,
 * le timer en dernier.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MouvementATest {

    @TempDir
    static Path dossier;

    private Banc banc;
    private Player staff;
    private long entree;
    private Player volant, rapide, spoofeur, tombeur, chuteur, nageur, planeur, planeurAncien;
    private Player timerAncien, timerNouveau, timerRegulier;

    @BeforeAll
    void demarrer() {
        // Une seule détection suffit, et chaque alerte a sa ligne.
        banc = Banc.demarrer(dossier, "alerts.min-violations", 1, "alerts.summary-window", 0).sol(40);
        // Un bassin : deux couches d'eau à la place de la pierre, du vide dessous.
        for (int x = 28; x <= 33; x++) {
            for (int z = -30; z <= -20; z++) {
                banc.serveur.monde().setType(x, 0, z, Material.WATER);
                banc.serveur.monde().setType(x, -1, z, Material.WATER);
            }
        }
        staff = banc.staff();
        volant = place("Volant", ClientVersion.V_1_21_4, 10.5, 1, -30.5);
        rapide = place("Rapide", ClientVersion.V_1_21, 20.5, 1, -30.5);
        spoofeur = place("Spoofeur", ClientVersion.V_1_21_4, -10.5, 25, -30.5);
        tombeur = place("Tombeur", ClientVersion.V_1_21_4, -15.5, 25, -30.5);
        chuteur = place("Chuteur", ClientVersion.V_1_21_4, -20.5, 21, -30.5);
        nageur = place("Nageur", ClientVersion.V_1_21_4, 30.5, -0.5, -29.5);
        planeur = place("Planeur", ClientVersion.V_1_21_4, -35.5, 20, -30.5);
        planeurAncien = place("PlaneurAncien", ClientVersion.V_1_21, -40.5, 20, -30.5);
        timerAncien = place("TimerAncien", ClientVersion.V_1_21, 5.5, 1, 10.5);
        timerNouveau = place("TimerNouveau", ClientVersion.V_1_21_4, 5.5, 1, 15.5);
        timerRegulier = place("TimerRegulier", ClientVersion.V_1_21_4, 5.5, 1, 20.5);
        entree = System.currentTimeMillis();
    }

    @AfterAll
    void arreter() {
        banc.serveur.arreter();
    }

    /** Un joueur entre et se rend à sa place (pendant sa grâce de connexion). */
    private Player place(String nom, ClientVersion version, double x, double y, double z) {
        Player p = banc.entrer(nom, false, version);
        banc.bouger(p, x, y, z, 0, 0, y == 1);
        return p;
    }

    /** Laisse passer le temps réel jusqu'à {@code ms} après les connexions, le serveur tournant. */
    private void apresConnexion(long ms) throws InterruptedException {
        while (System.currentTimeMillis() < entree + ms) {
            Thread.sleep(50);
            banc.attendre(1);
        }
    }

    private void flague(Player p, String checkId, String triche) {
        banc.attendre(1);
        assertTrue(banc.violationsEnBase(p.getName(), checkId) > 0,
                checkId + " non enregistré pour " + p.getName());
        assertTrue(Banc.recu(staff, p.getName() + " a échoué " + triche),
                String.valueOf(staff.messagesRecus()));
    }

    private void silencieux(Player p, String checkId) {
        banc.attendre(1);
        assertEquals(0, banc.violationsEnBase(p.getName(), checkId), checkId + " pour " + p.getName());
    }

    /** Motion : un saut suit la gravité ; monter puis rester en l'air est un vol. */
    @Test
    @Order(1)
    void motion() throws InterruptedException {
        apresConnexion(3_100);
        double z = -30.5;
        for (int i = 0; i < 5; i++) banc.bouger(volant, 10.5, 1, z += 0.2, 0, 0, true);
        // Saut vanilla : 0,42 puis (v − 0,08) × 0,98 par tick, jusqu'au sol.
        double y = 1, vy = 0.42;
        while (true) {
            y += vy;
            vy = (vy - 0.08) * 0.98;
            if (y <= 1) break;
            banc.bouger(volant, 10.5, y, z += 0.2, 0, 0, false);
        }
        for (int i = 0; i < 5; i++) banc.bouger(volant, 10.5, 1, z += 0.2, 0, 0, true);
        silencieux(volant, "motion");

        for (y = 1; y < 3; y += 0.25) banc.bouger(volant, 10.5, y, z, 0, 0, false);
        for (int i = 0; i < 15; i++) banc.bouger(volant, 10.5, 3, z, 0, 0, false);
        flague(volant, "motion", "Fly");
    }

    /**
     * Horizontal, client 1.21 (ticks comptés sur les paquets de mouvement) : un sprint normal, puis
     * 0,7 bloc par tick au sol.
     */
    @Test
    @Order(2)
    void horizontal() throws InterruptedException {
        apresConnexion(3_100);
        double z = -30.5;
        for (int i = 0; i < 25; i++) banc.bouger(rapide, 20.5, 1, z += 0.28, 0, 0, true);
        silencieux(rapide, "horizontal");

        for (int i = 0; i < 25; i++) banc.bouger(rapide, 20.5, 1, z += 0.7, 0, 0, true);
        flague(rapide, "horizontal", "Speed");
    }

    /** GroundSpoof : une chute qui se dit au sol ; la chute honnête puis la marche ne flaguent pas. */
    @Test
    @Order(3)
    void groundSpoof() throws InterruptedException {
        apresConnexion(3_100);
        tomber(tombeur, -15.5, 25, false);
        for (int i = 0; i < 10; i++) banc.bouger(tombeur, -15.5, 1, -30.5 + 0.2 * i, 0, 0, true);
        silencieux(tombeur, "groundspoof");

        tomber(spoofeur, -10.5, 25, true);
        flague(spoofeur, "groundspoof", "NoFall");
    }

    /** Chute libre de {@code depuis} jusqu'au sol (y = 1), le dernier paquet au sol. */
    private void tomber(Player p, double x, double depuis, boolean auSolDeclare) {
        double y = depuis, vy = 0;
        while (y > 1) {
            vy = (vy - 0.08) * 0.98;
            y = Math.max(1, y + vy);
            banc.bouger(p, x, y, -30.5, 0, 0, y == 1 || auSolDeclare);
        }
    }

    /**
     * NoFall (les dégâts de chute que le serveur applique) : 20 blocs de chute et les dégâts vanilla à
     * l'atterrissage sont cohérents ; la même chute dont le serveur ne retire qu'un demi-cœur ne l'est pas,
     * bottes sans Chute amortie aux pieds.
     */
    @Test
    @Order(4)
    void noFall() throws InterruptedException {
        apresConnexion(3_100);
        tomber(chuteur, -20.5, 21, false);
        assertTrue(chuteur.getHealth() < 5, "dégâts de chute : " + chuteur.getHealth());
        silencieux(chuteur, "nofall");

        chuteur.teleport(new Location(banc.serveur.monde(), -20.5, 21, -30.5));
        chuteur.getInventory().setBoots(new ItemStack(Material.LEATHER_BOOTS));
        double y = 21, vy = -0.0784;
        while (y + vy > 1) {
            banc.bouger(chuteur, -20.5, y += vy, -30.5, 0, 0, false);
            vy = (vy - 0.08) * 0.98;
        }
        // L'atterrissage de cette chute, dont le serveur ne retire qu'un demi-cœur.
        Connexions.appeler(new EntityDamageEvent(chuteur, EntityDamageEvent.DamageCause.FALL, 1.0));
        flague(chuteur, "nofall", "NoFall");
    }

    /** Jesus : nager sous l'eau à profondeur fixe, puis marcher à la surface du bassin. */
    @Test
    @Order(5)
    void jesus() throws InterruptedException {
        apresConnexion(3_100);
        double z = -29.5;
        for (int i = 0; i < 15; i++) banc.bouger(nageur, 30.5, -0.5, z += 0.2, 0, 0, false);
        silencieux(nageur, "jesus");

        for (int i = 0; i < 20; i++) banc.bouger(nageur, 30.5, 1, z += 0.2, 0, 0, true);
        flague(nageur, "jesus", "Jesus");
    }

    /**
     * Elytra : un plané vanilla à plat (yaw 0, pitch 0) suit la physique du jeu ; garder 1,2 bloc par
     * tick sans perdre d'altitude ne la suit pas. Un client 1.21 (comme un Bedrock) n'est pas jugé.
     */
    @Test
    @Order(6)
    void elytra() throws InterruptedException {
        apresConnexion(3_100);
        planeur.setGliding(true);
        banc.attendre(1);
        double y = 20, z = -30.5, vy = 0, vz = 1.0;
        for (int i = 0; i < 20; i++) {
            banc.bouger(planeur, -35.5, y += vy, z += vz, 0, 0, false);
            // Un tick de plané à plat, vers +z : gravité réduite, chute convertie en vitesse, retour
            // d'un dixième vers la vitesse d'avant, traînée.
            double avant = vz;
            vy -= 0.02;
            if (vy < 0) {
                vz -= 0.1 * vy;
                vy *= 0.9;
            }
            vz += (avant - vz) * 0.1;
            vy *= 0.98;
            vz *= 0.99;
        }
        silencieux(planeur, "elytra");

        for (int i = 0; i < 15; i++) banc.bouger(planeur, -35.5, y, z += 1.2, 0, 0, false);
        flague(planeur, "elytra", "Elytra");

        planeurAncien.setGliding(true);
        banc.attendre(1);
        z = -30.5;
        for (int i = 0; i < 15; i++) banc.bouger(planeurAncien, -40.5, 20, z += 1.2, 0, 0, false);
        silencieux(planeurAncien, "elytra");
    }

    /**
     * Timer : un tick toutes les 50 ms ne flague pas ; 40 ticks à 200 par seconde flaguent, comptés sur
     * les paquets de mouvement d'un client 1.21 qui marche comme sur les seuls CLIENT_TICK_END d'un
     * client 1.21.4 immobile (qui n'envoie pas de paquet de mouvement).
     */
    @Test
    @Order(7)
    void timer() throws InterruptedException {
        apresConnexion(10_100);
        for (int i = 0; i < 20; i++) {
            banc.bouger(timerRegulier, 5.5, 1, 20.5 + 0.1 * i, 0, 0, true);
            Thread.sleep(50);
        }
        silencieux(timerRegulier, "timer");

        for (int i = 0; i < 40; i++) {
            banc.bouger(timerAncien, 5.5, 1, 10.5 + 0.1 * i, 0, 0, true);
            Thread.sleep(5);
        }
        flague(timerAncien, "timer", "Timer");
        for (int i = 0; i < 40; i++) {
            banc.recevoir(timerNouveau, new PacketWrapper<>(PacketType.Play.Client.CLIENT_TICK_END));
            Thread.sleep(5);
        }
        flague(timerNouveau, "timer", "Timer");
    }
}
