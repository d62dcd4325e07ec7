// Partie « monde et joueurs » du serveur stand-in (pas Paper) : le monde, les joueurs en ligne, leurs
// connexions et déconnexions (avec les événements que Paper lance) et leurs déplacements acceptés.
// ServeurStandIn y délègue getOnlinePlayers et getPlayer ; un test la pilote.
package standin;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class Connexions {
    /** Version du client d'un joueur qui rejoint sans en préciser une. */
    public static final ClientVersion VERSION_PAR_DEFAUT = ClientVersion.V_1_21_4;

    private final World monde = new World("world");
    private final Map<UUID, Player> enLigne = new ConcurrentHashMap<>();

    /** Le monde unique du serveur. */
    public World monde() {
        return monde;
    }

    /** Les joueurs en ligne (copie). */
    public Collection<Player> enLigne() {
        return List.copyOf(enLigne.values());
    }

    /** Le joueur en ligne de cet UUID, ou null. */
    public Player joueur(UUID uuid) {
        return enLigne.get(uuid);
    }

    /** Un joueur non op rejoint avec la version par défaut. */
    public Player rejoindre(String nom) {
        return rejoindre(nom, false, VERSION_PAR_DEFAUT);
    }

    /** Un joueur rejoint, op ou non dès avant son arrivée, avec la version par défaut. */
    public Player rejoindre(String nom, boolean op) {
        return rejoindre(nom, op, VERSION_PAR_DEFAUT);
    }

    /**
     * Un joueur rejoint en (0.5, 1, 0.5) : il est mis en ligne et dans le monde, connecté à
     * PacketEvents (standin.Reseau) avec {@code version}, puis le {@link PlayerJoinEvent} est lancé.
     */
    public Player rejoindre(String nom, boolean op, ClientVersion version) {
        Player joueur = new Player(this, nom, new Location(monde, 0.5, 1.0, 0.5));
        joueur.setOp(op);
        Reseau.connecter(joueur, joueur.getUniqueId(), nom, joueur.getEntityId(), version);
        enLigne.put(joueur.getUniqueId(), joueur);
        monde.ajouter(joueur);
        appeler(new PlayerJoinEvent(joueur));
        return joueur;
    }

    /** Le joueur quitte : {@link PlayerQuitEvent} (encore en ligne), puis retrait et déconnexion réseau. */
    public void quitter(Player joueur) {
        if (!joueur.isOnline()) return;
        appeler(new PlayerQuitEvent(joueur));
        enLigne.remove(joueur.getUniqueId());
        monde.retirer(joueur);
        Reseau.deconnecter(joueur.getUniqueId());
    }

    /**
     * Le serveur accepte un déplacement du joueur (les paquets passent à part, par Reseau) : position,
     * sol déclaré, distance de chute et dégâts de chute ({@link Player#deplace}), puis le
     * {@link PlayerMoveEvent} ; annulé, le joueur revient d'où il venait.
     */
    public void deplacer(Player joueur, double x, double y, double z, float yaw, float pitch, boolean auSol) {
        Location depart = joueur.getLocation();
        boolean auSolAvant = joueur.isOnGround();
        Location arrivee = new Location(monde, x, y, z, yaw, pitch);
        joueur.deplace(arrivee, auSol);
        if (appeler(new PlayerMoveEvent(joueur, depart, arrivee)).isCancelled()) {
            joueur.deplace(depart, auSolAvant);
        }
    }

    /** Défaut d'une permission que le joueur n'a pas reçue : celui de ServeurStandIn, sinon les ops l'ont. */
    public boolean permissionParDefaut(String permission, boolean op) {
        ServeurStandIn serveur = ServeurStandIn.courant();
        return serveur == null ? op : serveur.permissionParDefaut(permission, op);
    }

    /** Lance un événement chez les plug-ins (s'il y a un serveur) et le rend. */
    public static <E extends Event> E appeler(E event) {
        if (Bukkit.getServer() != null) Bukkit.getServer().getPluginManager().callEvent(event);
        return event;
    }
}
