package fr.bravelin.mouvement;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import fr.bravelin.Banc;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Reseau;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mouvement (velocity, noslow, blink, inventory-move, omni-sprint, step) et exemptions : chaque
 * joueur a sa rangée du sol de pierre ; la séquence d'un tricheur fait arriver l'alerte au staff et la
 * violation en base, la séquence légitime ne donne rien pour ce check.
 */
class MouvementBTest {

    private static final String[] NOMS = {"Recul", "Blink", "Inventaire", "Omni", "Marche", "Bouclier",
        "Toile", "Baies", "Neige", "Accroupi", "Retard", "Immunise", "Createur", "Volant"};

    @TempDir
    static Path dossier;

    private static Banc banc;
    private static Player staff;
    private static final Map<String, Player> joueurs = new HashMap<>();

    @BeforeAll
    static void demarrer() throws InterruptedException {
        // Une ligne d'alerte par détection, dès le premier VL ; les verdicts sous le seuil en console.
        banc = Banc.demarrer(dossier, "alerts.min-violations", 1, "alerts.summary-window", 0,
                "general.debug", true).sol(64);
        staff = banc.staff();
        for (int i = 0; i < NOMS.length; i++) {
            // Baies a un client 1.21 : ses ticks se comptent sur les paquets de mouvement.
            Player p = NOMS[i].equals("Baies") ? banc.entrer("Baies", false, ClientVersion.V_1_21)
                    : banc.joueur(NOMS[i]);
            p.teleport(new Location(banc.serveur.monde(), 0.5, 1, 6 * (i + 1) + 0.5));
            joueurs.put(NOMS[i], p);
        }
        joueurs.get("Createur").setGameMode(GameMode.CREATIVE);
        joueurs.get("Volant").setAllowFlight(true);
        joueurs.get("Immunise").setPermission("observer.bypass", true);
        // Les checks se taisent 3 s (temps réel) après l'arrivée et après une remise à zéro du mouvement.
        Thread.sleep(3100);
    }

    @AfterAll
    static void arreter() {
        banc.serveur.arreter();
    }

    @Test
    void velocite() throws InterruptedException {
        Player p = joueurs.get("Recul");
        pas(p, 3, 0, 0);
        // Le joueur encaisse le recul : 0,8 bloc au premier tick.
        for (int i = 0; i < 4; i++) recul(p, 0.8);
        assertTrue(banc.console("VELOCITY mouvement pour Recul : applique=100% buffer=0 — sous le seuil"));
        assertEquals(0, banc.violationsEnBase("Recul", "velocity"));
        // Anti-knockback : il ne bouge pas, Ping du recul rendu.
        for (int i = 0; i < 4; i++) recul(p, 0);
        assertTrue(Banc.recu(staff, "Recul a échoué AntiKnockback"), staff.messagesRecus().toString());
        assertEquals(1, banc.violationsEnBase("Recul", "velocity"));
    }

    /** Le serveur envoie un recul de 0,8 ; le client avance de {@code premierPas} puis ralentit, sur 4 ticks. */
    private static void recul(Player p, double premierPas) throws InterruptedException {
        Reseau.envoyer(p, new WrapperPlayServerEntityVelocity(p.getEntityId(), new Vector3d(0.8, 0.36, 0)));
        pas(p, 1, premierPas, 0);
        pas(p, 1, premierPas * 0.5, 0);
        pas(p, 1, premierPas * 0.25, 0);
        // Le verdict attend 150 ms après l'envoi du recul.
        Thread.sleep(160);
        pas(p, 1, 0, 0);
    }

    @Test
    void blink() {
        Player p = joueurs.get("Blink");
        lever(p);
        // Contre un mur : touche avant tenue, aucune position pendant 12 ticks, puis 0,1 bloc.
        for (int i = 0; i < 2; i++) silence(p, 0.1);
        assertEquals(0, banc.violationsEnBase("Blink", "blink"));
        cligner(p);
        assertTrue(Banc.recu(staff, "Blink a échoué Blink"), staff.messagesRecus().toString());
        assertEquals(1, banc.violationsEnBase("Blink", "blink"));
    }

    /** Deux fenêtres de blink : positions retenues 12 ticks (les Pong passent), puis un saut de 20 blocs. */
    private static void cligner(Player p) {
        for (int i = 0; i < 2; i++) silence(p, 20);
    }

    private static void silence(Player p, double saut) {
        for (int i = 0; i < 12; i++) {
            banc.recevoir(p, new WrapperPlayClientPlayerInput(true, false, false, false, false, false, false));
            banc.recevoir(p, new PacketWrapper<>(PacketType.Play.Client.CLIENT_TICK_END));
            banc.serveur.avancer(1);
            banc.repondrePings(p);
        }
        pas(p, 1, saut, 0);
    }

    @Test
    void inventaire() {
        Player p = joueurs.get("Inventaire");
        lever(p);
        // Inventaire ouvert, aucune touche ; puis fermé, le joueur marche.
        banc.recevoir(p, new PacketWrapper<>(PacketType.Play.Client.CLICK_WINDOW));
        pas(p, 5, 0, 0);
        banc.recevoir(p, new PacketWrapper<>(PacketType.Play.Client.CLOSE_WINDOW));
        touches(p, true, false, false);
        pas(p, 5, 0.2, 0);
        assertEquals(0, banc.violationsEnBase("Inventaire", "inventory_move"));
        // Clics dans l'inventaire en marchant.
        banc.recevoir(p, new PacketWrapper<>(PacketType.Play.Client.CLICK_WINDOW));
        pas(p, 3, 0.2, 0);
        assertTrue(Banc.recu(staff, "Inventaire a échoué Inventory"), staff.messagesRecus().toString());
        assertEquals(1, banc.violationsEnBase("Inventaire", "inventory_move"));
    }

    @Test
    void omniSprint() {
        Player p = joueurs.get("Omni");
        lever(p);
        banc.recevoir(p, new WrapperPlayClientEntityAction(WrapperPlayClientEntityAction.Action.START_SPRINTING));
        touches(p, true, false, false);
        pas(p, 6, 0.28, 0);
        assertEquals(0, banc.violationsEnBase("Omni", "omnisprint"));
        // Sprint à reculons.
        touches(p, false, true, false);
        pas(p, 3, -0.28, 0);
        assertTrue(Banc.recu(staff, "Omni a échoué OmniSprint"), staff.messagesRecus().toString());
        assertEquals(1, banc.violationsEnBase("Omni", "omnisprint"));
    }

    @Test
    void step() {
        Player p = joueurs.get("Marche");
        int z = p.getLocation().getBlockZ();
        // Un escalier de blocs pleins : hauteurs 1, 2 et 3 en x = 2, 3, 4.
        for (int x = 2; x <= 4; x++) {
            for (int y = 1; y <= x - 1; y++) banc.serveur.monde().setType(x, y, z, Material.STONE);
        }
        pas(p, 2, 0, 0);
        // Saut sur la première marche.
        pas(p, 1, 0.5, 0);
        aller(p, 1.3, 1.42, false);
        aller(p, 1.6, 1.75, false);
        aller(p, 1.9, 2.0, true);
        aller(p, 2.7, 2.0, true);
        assertEquals(0, banc.violationsEnBase("Marche", "step"));
        // Step : un bloc entier gravi d'un tick, deux fois.
        aller(p, 3.1, 3.0, true);
        aller(p, 3.7, 3.0, true);
        aller(p, 4.1, 4.0, true);
        assertTrue(Banc.recu(staff, "Marche a échoué Step"), staff.messagesRecus().toString());
        assertEquals(1, banc.violationsEnBase("Marche", "step"));
    }

    @Test
    void noSlowObjet() {
        Player p = joueurs.get("Bouclier");
        p.getInventory().setItemInMainHand(new ItemStack(Material.SHIELD));
        // Bouclier levé (serveur et client), le joueur marche ralenti.
        p.startUsingItem(EquipmentSlot.HAND);
        banc.recevoir(p, new PacketWrapper<>(PacketType.Play.Client.USE_ITEM));
        pas(p, 45, 0.06, 0);
        assertEquals(0, banc.violationsEnBase("Bouclier", "noslow"));
        // NoSlow : il sprinte bouclier levé.
        pas(p, 9, 0.28, 0);
        assertTrue(Banc.recu(staff, "Bouclier a échoué NoSlow x1 (vector=use"), staff.messagesRecus().toString());
        assertEquals(1, banc.violationsEnBase("Bouclier", "noslow"));
        banc.recevoir(p, new WrapperPlayClientPlayerDigging(DiggingAction.RELEASE_USE_ITEM));
        p.clearActiveItem();
    }

    @Test
    void noSlowBlocs() {
        // Toile, buisson de baies, neige poudreuse : marche ralentie, puis la vitesse d'un tricheur.
        ralentir("Toile", Material.COBWEB, 0.04, 0.28, "web");
        ralentir("Baies", Material.SWEET_BERRY_BUSH, 0.1, 0.28, "berry_bush");
        ralentir("Neige", Material.POWDER_SNOW, 0.1, 0.6, "powder_snow");
    }

    private static void ralentir(String nom, Material bloc, double lent, double rapide, String vecteur) {
        Player p = joueurs.get(nom);
        int z = p.getLocation().getBlockZ();
        for (int x = -2; x <= 12; x++) banc.serveur.monde().setType(x, 1, z, bloc);
        pas(p, 25, lent, 0);
        assertEquals(0, banc.violationsEnBase(nom, "noslow"), nom);
        pas(p, 6, rapide, 0);
        assertTrue(Banc.recu(staff, nom + " a échoué NoSlow x1 (vector=" + vecteur), staff.messagesRecus().toString());
        assertEquals(1, banc.violationsEnBase(nom, "noslow"), nom);
    }

    @Test
    void noSlowAccroupi() {
        Player p = joueurs.get("Accroupi");
        lever(p);
        p.setSneaking(true);
        banc.recevoir(p, new WrapperPlayClientPlayerInput(true, false, false, false, false, true, false));
        pas(p, 45, 0.06, 0);
        assertEquals(0, banc.violationsEnBase("Accroupi", "noslow"));
        // Accroupi à la vitesse du sprint.
        pas(p, 9, 0.28, 0);
        assertTrue(Banc.recu(staff, "Accroupi a échoué NoSlow x1 (vector=sneak"), staff.messagesRecus().toString());
        assertEquals(1, banc.violationsEnBase("Accroupi", "noslow"));
    }

    @Test
    void exemptions() {
        // Délai de join : tant qu'il court, le blink ne compte pas ; rechargé à 0, il compte.
        Banc.ecrireConfig(dossier, "general.join-delay", 1_000_000);
        banc.serveur.console("observer reload");
        Player retard = joueurs.get("Retard");
        lever(retard);
        cligner(retard);
        assertEquals(0, banc.violationsEnBase("Retard", "blink"));
        Banc.ecrireConfig(dossier, "general.join-delay", 0);
        banc.serveur.console("observer reload");
        silence(retard, 20);
        assertEquals(1, banc.violationsEnBase("Retard", "blink"));
        // observer.bypass, créatif, vol autorisé.
        for (String nom : new String[]{"Immunise", "Createur", "Volant"}) {
            Player p = joueurs.get(nom);
            lever(p);
            cligner(p);
            silence(p, 20);
            assertEquals(0, banc.violationsEnBase(nom, "blink"), nom);
        }
    }

    /** Un geste de la main (le client Java 1.21.2+ se fait connaître), puis deux ticks sur place. */
    private static void lever(Player p) {
        banc.swing(p);
        pas(p, 2, 0, 0);
    }

    private static void touches(Player p, boolean avant, boolean arriere, boolean saut) {
        banc.recevoir(p, new WrapperPlayClientPlayerInput(avant, arriere, false, false, saut, false, false));
    }

    /** {@code n} ticks au sol, chacun décalé de (dx, dy) depuis la position acceptée par le serveur. */
    private static void pas(Player p, int n, double dx, double dy) {
        for (int i = 0; i < n; i++) {
            Location l = p.getLocation();
            banc.bouger(p, l.getX() + dx, l.getY() + dy, l.getZ(), 0, 0, true);
        }
    }

    /** Un tick vers (x, y) sur la rangée du joueur. */
    private static void aller(Player p, double x, double y, boolean auSol) {
        Location l = p.getLocation();
        banc.bouger(p, x, y, l.getZ(), 0, 0, auSol);
    }
}
