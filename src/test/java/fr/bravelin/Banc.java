package fr.bravelin;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Reseau;
import standin.ServeurStandIn;
import standin.panel.PanelStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Banc d'essai des tests : le vrai Observer dans le serveur stand-in, un sol de pierre, des joueurs
 * qui envoient leurs paquets, et la lecture de ce qu'un utilisateur verrait (chat, console, base).
 */
public final class Banc {

    public final Path dossier;
    public final ServeurStandIn serveur;

    private Banc(Path dossier, ServeurStandIn serveur) {
        this.dossier = dossier;
        this.serveur = serveur;
    }

    /**
     * Démarre le serveur dans {@code dossier} ; {@code reglages} (clé, valeur, clé, valeur…) sont
     * écrits d'avance dans config.yml, que le plug-in complète. Le délai de join est mis à 0.
     */
    public static Banc demarrer(Path dossier, Object... reglages) {
        ecrireConfig(dossier, reglages);
        return new Banc(dossier, ServeurStandIn.demarrer(dossier));
    }

    /** Écrit {@code reglages} dans plugins/Observer/config.yml (par-dessus ce qui y est). */
    public static void ecrireConfig(Path dossier, Object... reglages) {
        try {
            Path config = dossier.resolve("plugins/Observer/config.yml");
            Files.createDirectories(config.getParent());
            YamlConfiguration yaml = Files.exists(config)
                    ? YamlConfiguration.loadConfiguration(config.toFile()) : new YamlConfiguration();
            if (!yaml.isSet("general.join-delay")) yaml.set("general.join-delay", 0);
            for (int i = 0; i < reglages.length; i += 2) yaml.set((String) reglages[i], reglages[i + 1]);
            yaml.save(config.toFile());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Observer plugin() {
        return Observer.getInstance();
    }

    /** Un sol de pierre en y = 0, de -r à r en x et z. */
    public Banc sol(int r) {
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) serveur.monde().setType(x, 0, z, Material.STONE);
        }
        return this;
    }

    /** Un membre de l'équipe (op : observer.alerts et observer.admin). */
    public Player staff() {
        return entrer("Staff", true, ClientVersion.V_1_21_4);
    }

    public Player joueur(String nom) {
        return entrer(nom, false, ClientVersion.V_1_21_4);
    }

    /** Un joueur qui entre, une fois sa couverture décidée (hors du thread principal). */
    public Player entrer(String nom, boolean op, ClientVersion version) {
        Player p = serveur.connexions().rejoindre(nom, op, version);
        attendre(2);
        return p;
    }

    /** Avance de {@code ticks} ticks, en laissant finir les tâches asynchrones. */
    public void attendre(int ticks) {
        for (int i = 0; i < ticks; i++) {
            serveur.attendreAsync();
            serveur.avancer(1);
        }
        serveur.attendreAsync();
    }

    /** Un paquet client du joueur. */
    public void recevoir(Player p, PacketWrapper<?> paquet) {
        Reseau.recevoir(p, paquet);
    }

    /**
     * Un tick du client : le paquet de mouvement (position et rotation), la position acceptée par le
     * serveur, la fin de tick des clients 1.21.2+, puis un tick du serveur et les Pong dus.
     */
    public void bouger(Player p, double x, double y, double z, float yaw, float pitch, boolean auSol) {
        recevoir(p, new WrapperPlayClientPlayerFlying(true, true, auSol, new Location(x, y, z, yaw, pitch)));
        serveur.connexions().deplacer(p, x, y, z, yaw, pitch, auSol);
        ClientVersion v = com.github.retrooper.packetevents.PacketEvents.getAPI().getPlayerManager().getClientVersion(p);
        if (v != null && v.isNewerThanOrEquals(ClientVersion.V_1_21_2)) {
            recevoir(p, new PacketWrapper<>(PacketType.Play.Client.CLIENT_TICK_END));
        }
        serveur.avancer(1);
        repondrePings(p);
    }

    /** Répond par un Pong à chaque Ping reçu depuis la dernière fois. */
    public void repondrePings(Player p) {
        List<PacketWrapper<?>> recus = Reseau.recus(p);
        Reseau.vider(p);
        for (PacketWrapper<?> paquet : recus) {
            if (paquet instanceof WrapperPlayServerPing ping) recevoir(p, new WrapperPlayClientPong(ping.getId()));
        }
    }

    /** Vrai si un message reçu par {@code p} contient {@code texte}. */
    public static boolean recu(Player p, String texte) {
        return p.messagesRecus().stream().anyMatch(m -> m.contains(texte));
    }

    public boolean console(String texte) {
        return serveur.lignesConsole().stream().anyMatch(l -> l.contains(texte));
    }

    /** Nombre de violations en base pour ce joueur et ce check (null : tous les checks). */
    public int violationsEnBase(String joueur, String checkType) {
        serveur.attendreAsync();
        String sql = "SELECT COUNT(*) FROM violations WHERE player_name = ?"
                + (checkType == null ? "" : " AND check_type = ?");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dossier.resolve("plugins/Observer/data.db"));
             PreparedStatement st = c.prepareStatement(sql)) {
            st.setString(1, joueur);
            if (checkType != null) st.setString(2, checkType);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lance tout de suite ce qu'un timer de {@code gestionnaire} lancerait plus tard : sa méthode
     * sans argument {@code methode} (même privée), sur un autre fil, en avançant les ticks jusqu'à
     * sa fin (elle peut attendre le thread principal), puis deux ticks. Son exception remonte.
     */
    public void declencher(Object gestionnaire, String methode) {
        try {
            java.lang.reflect.Method m = gestionnaire.getClass().getDeclaredMethod(methode);
            m.setAccessible(true);
            java.util.concurrent.FutureTask<Object> tache = new java.util.concurrent.FutureTask<>(() -> m.invoke(gestionnaire));
            new Thread(tache, "declencher " + methode).start();
            long fin = System.currentTimeMillis() + 15_000;
            while (!tache.isDone() && System.currentTimeMillis() < fin) {
                attendre(1);
                Thread.sleep(5);
            }
            tache.get(1, java.util.concurrent.TimeUnit.MILLISECONDS);
            attendre(2);
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause() instanceof java.lang.reflect.InvocationTargetException i ? i.getCause() : e.getCause();
            throw new AssertionError(methode + " a échoué", cause);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** {@code n} ticks du client au pitch impossible (95°) : un flag BadPackets chacun. */
    public void pitchImpossible(Player p, int n) {
        for (int i = 0; i < n; i++) bouger(p, 0.5, 1, 0.5, 0, 95, true);
    }

    /** Un slot de main hors de la barre (9), puis de retour dans la barre : un flag BadPackets/HeldSlot. */
    public void slotHorsBarre(Player p) {
        recevoir(p, new WrapperPlayClientPlayerDigging(DiggingAction.START_DIGGING));
        recevoir(p, new WrapperPlayClientHeldItemChange(9));
        attendre(2);
        recevoir(p, new WrapperPlayClientHeldItemChange(0));
        attendre(1);
    }

    /** Un swing du bras principal : la plateforme du client se fige. */
    public void swing(Player p) {
        recevoir(p, new WrapperPlayClientAnimation(InteractionHand.MAIN_HAND));
    }

    /** {@code attaquant} fait trois pas, un swing et frappe {@code cible}, qui fait un pas : un court combat. */
    public void combatCourt(Player attaquant, Player cible) {
        for (int i = 0; i < 3; i++) bouger(attaquant, 0.5 + 0.2 * i, 1, 0.5, 10 * i, 0, true);
        swing(attaquant);
        recevoir(attaquant, new WrapperPlayClientInteractEntity(cible.getEntityId(),
                WrapperPlayClientInteractEntity.InteractAction.ATTACK));
        bouger(cible, 0.5, 1, 1.5, 0, 0, true);
    }

    /** Fait tourner le serveur jusqu'à ce que la console montre {@code texte} (5 s au plus), sinon échoue. */
    public void attendreConsole(String texte) throws InterruptedException {
        long fin = System.currentTimeMillis() + 5_000;
        while (!console(texte) && System.currentTimeMillis() < fin) {
            attendre(1);
            Thread.sleep(10);
        }
        if (!console(texte)) throw new AssertionError(texte + " attendu :\n" + String.join("\n", serveur.lignesConsole()));
    }

    /** Démarre relié au stand-in {@code panel} (remote.enabled, remote.panel-url), {@code reglages} par-dessus. */
    public static Banc demarrerRelie(Path dossier, PanelStandIn panel, Object... reglages) {
        ecrireConfig(dossier, "remote.enabled", true, "remote.panel-url", panel.adresse());
        return demarrer(dossier, reglages);
    }

    /** Démarre relié au stand-in {@code panel}, {@code reglages} par-dessus, et attend « Panel : connecté ». */
    public static Banc demarrerAvecPanel(Path dossier, PanelStandIn panel, Object... reglages) throws InterruptedException {
        Banc banc = demarrerRelie(dossier, panel, reglages);
        banc.attendreConsole("Panel : connecté");
        return banc;
    }

    /**
     * Base des classes de tests qui parlent au stand-in du panel : un dossier de serveur et un du panel
     * par test, le panel démarré avant chaque test ; après, le serveur (s'il tourne) puis le panel arrêtés.
     */
    public abstract static class AvecPanel {

        @TempDir
        protected Path dossier;
        @TempDir
        protected Path dossierPanel;

        protected PanelStandIn panel;
        protected Banc banc;

        @BeforeEach
        void demarrerPanel() {
            panel = PanelStandIn.demarrer(0, dossierPanel);
        }

        @AfterEach
        void arreterServeurEtPanel() {
            if (banc != null) banc.serveur.arreter();
            panel.arreter();
        }
    }
}
