package fr.bravelin.packets;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

import fr.bravelin.Observer;
import fr.bravelin.engine.mods.RegisterPayload;

import java.util.List;

/**
 * Écoute les annonces de canaux du client — messages de plugin de type
 * {@code register}, en phase PLAY comme en phase CONFIGURATION — et les
 * transmet à la porte des mods.
 *
 * <p><b>Détection seule :</b> ce listener lit, n'annule jamais, ne modifie
 * aucun paquet.
 *
 * <p>Chaque annonce, avec le joueur, la phase et les canaux, est
 * journalisée <b>uniquement</b> quand {@code mods.journaliser-canaux} est à
 * {@code true} ; off par défaut.
 */
public class PacketChannelRegisterListener extends PacketListenerAbstract {

    private final Observer plugin;

    public PacketChannelRegisterListener(Observer plugin) {
        // MONITOR priority: this listener only observes. It never cancels or rewrites the packet.
        super(PacketListenerPriority.MONITOR);
        this.plugin = plugin;
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        try {
            String canalPorteur;
            byte[] data;
            String phase;
            if (event.getPacketType() == PacketType.Configuration.Client.PLUGIN_MESSAGE) {
                WrapperConfigClientPluginMessage w = new WrapperConfigClientPluginMessage(event);
                canalPorteur = w.getChannelName();
                data = w.getData();
                phase = "CONFIGURATION";
            } else if (event.getPacketType() == PacketType.Play.Client.PLUGIN_MESSAGE) {
                WrapperPlayClientPluginMessage w = new WrapperPlayClientPluginMessage(event);
                canalPorteur = w.getChannelName();
                data = w.getData();
                phase = "PLAY";
            } else {
                return;
            }

            // Any plugin message on a channel other than register is ignored before its payload is
            // parsed.
            if (!RegisterPayload.estCanalRegister(canalPorteur)) return;

            List<String> canaux = RegisterPayload.parse(data);
            // An empty announcement is neither evaluated nor logged.
            if (canaux.isEmpty()) return;

            // Evaluation does not depend on the logging setting. Without a user or UUID it is
            // skipped, but the announcement can still be logged.
            if (event.getUser() != null && event.getUser().getUUID() != null) {
                plugin.getModGate().noterEtEvaluer(event.getUser().getUUID(), canaux);
            }

            // Journal opt-in, désactivé par défaut.
            if (!plugin.getConfig().getBoolean("mods.journaliser-canaux", false)) return;
            // The config is read for each announcement, so toggling the setting takes effect
            // without re-registering.
            String joueur = nomDe(event);
            plugin.getLogger().info("[Observer Mods] " + joueur + " (" + phase + ")"
                    + " annonce " + canaux.size() + " canaux : " + String.join(", ", canaux));
        } catch (Exception e) {
            // Any failure is reported only through the debug channel, and the packet itself is
            // left untouched.
            plugin.debug("[Observer Mods] lecture de register impossible : " + e);
        }
    }

    /**
     * Returns "?" when the user, profile or name is missing, or when reading them throws.
     */
    private static String nomDe(PacketReceiveEvent event) {
        try {
            if (event.getUser() == null || event.getUser().getProfile() == null
                    || event.getUser().getProfile().getName() == null) {
                return "?";
            }
            return event.getUser().getProfile().getName();
        } catch (Exception e) {
            return "?";
        }
    }
}
