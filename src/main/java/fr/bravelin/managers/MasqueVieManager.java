package fr.bravelin.managers;

import fr.bravelin.Observer;
import fr.bravelin.packets.IndexVie;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Le masque de vie (mods.masque-vie) : l'index de la donnée-vie, le réglage et les entités-joueurs
 * que {@link fr.bravelin.packets.PacketMasqueVieListener} consulte à chaque paquet de métadonnées.
 *
 * <p>Lu depuis les threads réseau : état volatil, joueurs dans un ensemble concurrent. Le
 * constructeur ne lit aucune config.
 */
public final class MasqueVieManager {

    private final Observer plugin;
    /** Ids d'entité des joueurs en ligne. */
    private final Set<Integer> joueurs = ConcurrentHashMap.newKeySet();
    private volatile int indexVie = IndexVie.INTROUVABLE;
    private volatile String motif = "découverte non lancée";
    private volatile boolean actif;

    public MasqueVieManager(Observer plugin) {
        this.plugin = plugin;
    }

    /** Au démarrage : cherche une fois l'index de la vie, puis dit si le masquage fonctionne et sinon pourquoi. */
    public void annoncer() {
        IndexVie.Resultat resultat = IndexVie.decouvrir();
        indexVie = resultat.index();
        motif = resultat.motif();
        relire();
    }

    /** Relit {@code mods.masque-vie.enabled} (reload, config distante) et journalise l'état qui en résulte. */
    public void relire() {
        actif = plugin.getConfig().getBoolean("mods.masque-vie.enabled", true);
        if (!actif) {
            plugin.getLogger().info("[Observer Vie] Masque de vie désactivé (mods.masque-vie.enabled: false).");
        } else if (indexVie == IndexVie.INTROUVABLE) {
            plugin.getLogger().warning("[Observer Vie] Masque de vie inopérant, les paquets passent intacts : " + motif);
        } else {
            plugin.getLogger().info("[Observer Vie] Masque de vie actif (index " + indexVie + ", " + motif + ").");
        }
    }

    /** Vrai si le réglage est actif et l'index de la vie trouvé. */
    public boolean operationnel() {
        return actif && indexVie != IndexVie.INTROUVABLE;
    }

    /** Vrai si {@code entityId} est celui d'un joueur en ligne. */
    public boolean estJoueur(int entityId) {
        return joueurs.contains(entityId);
    }

    public int indexVie() {
        return indexVie;
    }

    /** À l'arrivée d'un joueur. */
    public void enregistrer(Player joueur) {
        joueurs.add(joueur.getEntityId());
    }

    /** Au départ d'un joueur. */
    public void oublier(Player joueur) {
        joueurs.remove(joueur.getEntityId());
    }
}
