package fr.bravelin.checks;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;

import fr.bravelin.Observer;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.version.FlagsSuspendusStats;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Filet de version des checks.
 *
 * - version prouvee (<= {@link #DERNIERE_PROUVEE}) ou inconnue (null) : consideree comme prouvee.
 * - version non prouvee (> {@link #DERNIERE_PROUVEE}) : les flags suspendus sont comptes puis
 *   resumes en telemetrie sous le flux {@link #FLUX}.
 */
public final class VersionClient {

    /** Derniere release Minecraft consideree comme prouvee. */
    public static final ClientVersion DERNIERE_PROUVEE = ClientVersion.V_1_21_11;

    /** Nom du flux de telemetrie. */
    static final String FLUX = "VERSION-NON-PROUVEE-SHADOW";

    private VersionClient() {}

    /** Vrai si la version est prouvee, ou inconnue (null). */
    public static boolean estProuvee(ClientVersion version) {
        // Only strictly newer releases count as unproven, so DERNIERE_PROUVEE itself passes. A
        // null version also passes, so checks keep running when the version can't be read.
        return version == null || !version.isNewerThan(DERNIERE_PROUVEE);
    }

    /** Version client du joueur, ou null si indisponible (API non prete, erreur). */
    public static ClientVersion versionDe(Player player) {
        try {
            // Any Throwable, including one thrown before the API is ready, becomes null, which
            // estProuvee treats as proven.
            return PacketEvents.getAPI().getPlayerManager().getClientVersion(player);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Note une suspension ; emet le resume quand la fenetre est ecoulee. */
    static void suspendre(Observer plugin, Player player, PlayerData data, String check, long now) {
        FlagsSuspendusStats stats = data.getFlagsSuspendus();
        stats.noter(check, now);
        // Flags noted before the window ends stay in the stats and are only emitted together once
        // it has elapsed.
        if (stats.windowElapsed(now)) {
            emettre(plugin, player, stats.vider(now), false);
        }
    }

    /** Vidage partiel au depart du joueur. */
    public static void flushSurQuit(Observer plugin, Player player, PlayerData data) {
        // Emits whatever is pending even before the window ends. A null summary emits nothing.
        Map<String, Object> resume = data.getFlagsSuspendus().vider(System.currentTimeMillis());
        if (resume != null) emettre(plugin, player, resume, true);
    }

    private static void emettre(Observer plugin, Player player, Map<String, Object> resume,
                                boolean partielle) {
        if (resume == null) return;
        // A copy, so the extra keys never land in the map returned by vider.
        Map<String, Object> valeurs = new HashMap<>(resume);
        ClientVersion v = versionDe(player);
        // Nom de release lisible plutot que le nom de la constante.
        valeurs.put("clientVersion", v != null ? v.getReleaseName() : null);
        valeurs.put("derniereProuvee", DERNIERE_PROUVEE.getReleaseName());
        valeurs.put("partielle", partielle);
        // Telemetry is optional. The debug line is written either way.
        if (plugin.getTelemetryManager() != null) {
            plugin.getTelemetryManager().recordShadowStat(player, FLUX, valeurs);
        }
        plugin.debug("%s %s %s", FLUX, player.getName(), valeurs);
    }
}
