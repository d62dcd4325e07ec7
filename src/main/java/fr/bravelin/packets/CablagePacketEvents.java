package fr.bravelin.packets;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerCommon;

import fr.bravelin.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Le chef d'orchestre des écouteurs PacketEvents — le point unique qui
 * <em>inscrit</em> et <em>retire</em> les écouteurs du cycle de vie du
 * plugin, parmi lesquels :
 * <ul>
 *   <li>{@link PacketMovementListener} — snapshots de mouvement par joueur ;</li>
 *   <li>{@link PacketCombatListener} — interactions d'entité et swings de bras ;</li>
 *   <li>{@link PacketVelocityListener} — recul ;</li>
 *   <li>{@link PacketMasqueVieListener} — masquage sortant du PV réel ;</li>
 *   <li>{@link PacketDiggingListener} — minage et changement de slot ;</li>
 *   <li>{@link PacketPlacementListener} — placement ;</li>
 *   <li>{@link PacketChannelRegisterListener} — annonces de canaux du client.</li>
 * </ul>
 *
 * <p>Appelez {@link #inscrireTout()} à l'activation, une fois l'API PacketEvents
 * démarrée, et {@link #retirerTout()} à l'extinction.
 */
public final class CablagePacketEvents {

    private final Observer plugin;

    /**
     * Les poignées d'inscription des écouteurs PacketEvents que ce cablage a
     * posés. {@link #retirerTout()} les passe à
     * {@code getEventManager().unregisterListeners(...)} et les vide.
     */
    private final List<PacketListenerCommon> poignees = new ArrayList<>();
    /**
     * Kept apart from the handle list so that ecouteurMouvement() can hand it out. It stays null
     * until inscrireTout() runs and still holds the old instance after retirerTout().
     */
    private PacketMovementListener ecouteurMouvement;

    public CablagePacketEvents(Observer plugin) {
        this.plugin = plugin;
    }

    /**
     * Inscrit chaque écouteur PacketEvents.
     */
    public void inscrireTout() {
        // The movement listener is registered first, and its reference is stored before it is
        // registered. Every other listener is created, registered and then only reachable through
        // its handle.
        ecouteurMouvement = new PacketMovementListener(plugin);
        inscrire(ecouteurMouvement);
        inscrire(new PacketCombatListener(plugin));
        inscrire(new PacketVelocityListener(plugin));
        inscrire(new PacketMasqueVieListener(plugin));
        inscrire(new PacketDiggingListener(plugin));
        inscrire(new PacketPlacementListener(plugin));
        inscrire(new PacketChannelRegisterListener(plugin));
    }

    /**
     * Retire les écouteurs PacketEvents posés par {@link #inscrireTout()}, évitant
     * l'inscription en double si le cablage est de nouveau démarré plus tard.
     * Avalé sous {@code Throwable} : le retrait ne doit jamais pouvoir
     * interrompre l'extinction.
     */
    public void retirerTout() {
        // With nothing registered, or no PacketEvents API, this returns early. In that case the
        // handle list is not cleared.
        if (poignees.isEmpty() || PacketEvents.getAPI() == null) {
            return;
        }
        try {
            PacketEvents.getAPI().getEventManager()
                    .unregisterListeners(poignees.toArray(new PacketListenerCommon[0]));
        } catch (Throwable t) {
            plugin.getLogger().log(Level.FINE, "Retrait des écouteurs PacketEvents impossible", t);
        }
        // The list is cleared even when the unregister call threw. A later inscrireTout()
        // therefore starts from an empty list.
        poignees.clear();
    }

    public PacketMovementListener ecouteurMouvement() {
        return ecouteurMouvement;
    }

    /**
     * Needs the PacketEvents API to be started. The handle stored is the value returned by
     * registerListener, not the listener passed in.
     */
    private void inscrire(PacketListenerCommon ecouteur) {
        poignees.add(PacketEvents.getAPI().getEventManager().registerListener(ecouteur));
    }
}
