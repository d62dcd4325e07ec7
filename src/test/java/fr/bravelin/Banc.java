package fr.bravelin;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import standin.Reseau;
import standin.ServeurStandIn;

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
}
