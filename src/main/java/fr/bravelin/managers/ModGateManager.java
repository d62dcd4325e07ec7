package fr.bravelin.managers;

import fr.bravelin.Observer;
import fr.bravelin.engine.mods.CanauxAnnonces;
import fr.bravelin.engine.mods.ModGateArbiter;
import fr.bravelin.engine.mods.ModRule;
import fr.bravelin.engine.mods.ModVerdict;
import fr.bravelin.engine.mods.ModRules;
import fr.bravelin.engine.mods.RefusMods;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * La porte des mods (mods.portail) : retient les canaux annoncés par chaque client, les juge
 * contre {@code mods.portail.regles}, expulse un client refusé et signale au staff un mod signalé.
 *
 * <p>Les réglages sont relus à chaque jugement : {@code /observer reload} et la config distante
 * du panel s'appliquent sans redémarrage. Le constructeur ne lit aucune config.
 */
public final class ModGateManager {

    private static final String MESSAGE_REFUS_DEFAUT = "Un mod de votre client n'est pas autorisé sur ce serveur.";

    private final Observer plugin;
    private final CanauxAnnonces canaux = new CanauxAnnonces();
    private final RefusMods refus = new RefusMods();
    /** Dernier verdict par joueur en ligne (thread principal seul) : un verdict inchangé n'est ni re-signalé ni recompté. */
    private final Map<UUID, ModVerdict> derniers = new HashMap<>();

    public ModGateManager(Observer plugin) {
        this.plugin = plugin;
    }

    /**
     * Juge les canaux annoncés par {@code joueur} (thread principal). Sans règle ou sans canal,
     * le joueur entre.
     */
    public void evaluer(Player joueur) {
        List<ModRule> regles = regles(motif -> plugin.debug("[Observer Mods] {}", motif));
        if (regles.isEmpty()) return;
        ModVerdict verdict = ModGateArbiter.juge(canaux.canauxDe(joueur.getUniqueId()), regles);
        if (verdict.equals(derniers.put(joueur.getUniqueId(), verdict))) return;

        if (verdict.aSignaler()) {
            String texte = joueur.getName() + " utilise un mod signalé : " + String.join(", ", verdict.modsSignales());
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission("observer.alerts")) staff.sendMessage(Component.text("[Observer] " + texte, NamedTextColor.GOLD));
            }
            plugin.getLogger().info("[Observer Mods] " + texte);
        }
        if (verdict.refuse()) {
            refus.compter(verdict.modsRefuses());
            plugin.getLogger().info("[Observer Mods] " + joueur.getName() + " refusé pour : "
                    + String.join(", ", verdict.modsRefuses()));
            joueur.kick(Component.text(plugin.getConfig().getString("mods.portail.message-refus", MESSAGE_REFUS_DEFAUT)));
        }
    }

    /** Au démarrage et après {@code /observer reload} : chaque règle locale rejetée, une fois, en console. */
    public void signalerReglesRejetees() {
        regles(motif -> plugin.getLogger().warning("[Observer Mods] " + motif));
    }

    /** Les règles valides de {@code mods.portail.regles}, aucune si la porte est coupée ; chaque rejet à {@code rejet}. */
    private List<ModRule> regles(Consumer<String> rejet) {
        if (!plugin.getConfig().getBoolean("mods.portail.enabled", true)) return List.of();
        return ModRules.parseRegles(plugin.getConfig().get("mods.portail.regles"), rejet);
    }

    /**
     * Retient les canaux annoncés (thread réseau), puis les juge sur le thread principal si le
     * joueur est déjà en ligne ; en phase de configuration, c'est l'arrivée qui les jugera.
     */
    public void noterEtEvaluer(UUID joueur, List<String> annonces) {
        canaux.noter(joueur, annonces);
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player enLigne = Bukkit.getPlayer(joueur);
            if (enLigne != null) evaluer(enLigne);
        });
    }

    /** Oublie un joueur à son départ. */
    public void oublier(UUID joueur) {
        canaux.oublier(joueur);
        derniers.remove(joueur);
    }

    /** Les refus comptés depuis la dernière lecture, mod par mod ; remet le compte à zéro. */
    public Map<String, Long> extraireRefus() {
        return refus.extraire();
    }
}
