// Partie du serveur stand-in (pas le vrai PacketEvents) : le plug-in « packetevents » que le serveur
// charge quand un lancement le veut ; il ouvre la couche réseau stand-in (Reseau) et la ferme.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginPacketEvents extends JavaPlugin {
    @Override
    public void onLoad() {
        Reseau.demarrer(ServeurStandIn.VERSION_MC);
    }

    @Override
    public void onDisable() {
        Reseau.arreter();
    }
}
