package fr.bravelin.packets;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;

import fr.bravelin.data.PlayerData;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Résout la <em>plateforme cliente</em> d'un joueur et l'écrit sur sa
 * {@link PlayerData} via {@link PlayerData#setMiningPlatform(int)}, ce qui la fige
 * pour le reste de la session.
 *
 * <p>Valeurs écrites : {@code 3} pour un joueur Bedrock, {@code 1} pour un client
 * Java &gt;= 1.21.2, {@code 2} pour un client Java plus ancien ; {@code 0} signifie
 * que la plateforme n'est pas encore connue.
 *
 * <p>L'aiguillage identifie un joueur Bedrock soit via l'API Floodgate, soit via
 * le repli sur la version d'UUID ; un joueur Java est ensuite distingué par
 * version de protocole.
 *
 * <p>Conçu pour être appelé <em>à chaque</em> paquet vu : seul le <em>premier</em>
 * appel par joueur écrit quelque chose, tout appel suivant sort aussitôt
 * (la valeur est déjà figée).
 */
final class ClientPlatformResolver {

    /**
     * Poignée d'exécution de Floodgate, résolue une seule fois au chargement de
     * la classe. Laissée à {@code null} si Floodgate est absent, ce qui
     * bascule vers le repli par version d'UUID.
     */
    private static final Object FLOODGATE_API;
    private static final Method IS_FLOODGATE_PLAYER;

    static {
        // Both locals start at null so that any failure in the try leaves the matching constant
        // null. If only getMethod fails, api can be set while method stays null.
        Object api = null;
        Method method = null;
        try {
            Class<?> cls = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            api = cls.getMethod("getInstance").invoke(null);
            method = cls.getMethod("isFloodgatePlayer", UUID.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Floodgate absent : repli sur la version d'UUID.
        }
        FLOODGATE_API = api;
        IS_FLOODGATE_PLAYER = method;
    }

    private ClientPlatformResolver() {
    }

    /**
     * Fige la plateforme de {@code data} depuis {@code event}, si ce n'est déjà fait.
     *
     * <p>{@code setMiningPlatform} n'est alors écrit qu'avec une valeur <em>connue</em>.
     */
    static void ensureFrozen(PacketReceiveEvent event, PlayerData data) {
        // Zero means unknown. Once any non-zero value is written, every later call returns here,
        // so the first relevant packet decides for the whole session.
        if (data.getMiningPlatform() != PlayerData.MINING_PLATFORM_UNKNOWN) {
            return;
        }
        UUID uuid = event.getUser().getUUID();
        if (isBedrock(uuid)) {
            data.setMiningPlatform(PlayerData.MINING_PLATFORM_BEDROCK);
            return;
        }
        ClientVersion version = event.getUser().getClientVersion();
        // A null client version counts as older. It gives 2, never 0, so the value is frozen
        // either way.
        boolean modern = version != null && version.isNewerThanOrEquals(ClientVersion.V_1_21_2);
        data.setMiningPlatform(modern ? PlayerData.MINING_PLATFORM_MODERN_JAVA : PlayerData.MINING_PLATFORM_LEGACY_JAVA);
    }

    /**
     * Joueurs Bedrock via Floodgate, invoqué par réflexion. Tout échec (Floodgate absent, API modifiée)
     * tombe dans le repli sur un UUID de version 0, sans jamais lancer d'exception.
     */
    static boolean isBedrock(UUID uuid) {
        if (FLOODGATE_API != null) {
            try {
                // If the API was resolved but the method was not, invoke is called on null. The
                // resulting NullPointerException is a RuntimeException, so it falls through to the
                // UUID check below.
                return (boolean) IS_FLOODGATE_PLAYER.invoke(FLOODGATE_API, uuid);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // API modifiée : repli sur la version.
            }
        }
        // Only a version-0 UUID counts as Bedrock here. Every other UUID version is treated as
        // Java.
        return uuid.version() == 0;
    }
}
