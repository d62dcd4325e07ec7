package fr.bravelin.packets;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;

import fr.bravelin.Observer;
import fr.bravelin.engine.vie.MasqueVie;
import fr.bravelin.managers.MasqueVieManager;

import java.util.List;

/**
 * Réécrit à la sortie la donnée « vie » des paquets de métadonnées
 * d'entité pour les entités-joueurs vues par ce client — socle du masquage
 * du vrai PV.
 *
 * <p>Tant que le masquage n'est pas opérationnel
 * ({@code !MasqueVieManager.operationnel()}), l'écouteur s'abstient
 * immédiatement et ne lit pas le paquet. Le PV de l'entité du destinataire
 * lui-même n'est jamais masqué, et tout échec de lecture laisse le paquet
 * passer tel quel.
 */
public class PacketMasqueVieListener extends PacketListenerAbstract {

    private final MasqueVieManager masque;

    public PacketMasqueVieListener(Observer plugin) {
        // LOW priority, like the other play listeners.
        super(PacketListenerPriority.LOW);
        this.masque = plugin.getMasqueVieManager();
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        if (event.getPacketType() != PacketType.Play.Server.ENTITY_METADATA) return;
        // Avant toute lecture du paquet : masquage inactif ⇒ on sort, le paquet n'est jamais décodé.
        if (!masque.operationnel()) return;
        try {
            WrapperPlayServerEntityMetadata paquet = new WrapperPlayServerEntityMetadata(event);
            int entityId = paquet.getEntityId();
            // Jamais son PROPRE PV : le destinataire garde sa vraie vie.
            if (event.getUser() != null && event.getUser().getEntityId() == entityId) return;
            // Only entities that the manager reports as players are masked. Other living entities
            // keep their real health.
            if (!masque.estJoueur(entityId)) return;
            // The index comes from the manager for each packet. A packet with no entry at that
            // index is left untouched and never re-encoded.
            if (reecrire(paquet.getEntityMetadata(), masque.indexVie())) {
                // Modèle wrapper muté ⇒ réencodage voulu à la sortie.
                event.markForReEncode(true);
            }
        } catch (Exception exception) {
            // Lecture impossible : le paquet passe tel quel.
        }
    }

    /**
     * Réécrit, avec la valeur masquée, les champs flottants situés à l'index de la vie.
     *
     * @return {@code true} si au moins un champ a été effectivement réécrit — l'appelant ne marque pour réencodage QUE dans ce cas-là
     */
    static boolean reecrire(List<EntityData<?>> champs, int indexVie) {
        if (champs == null) return false;
        boolean touche = false;
        // Every entry at the health index is handled, not only the first one.
        for (EntityData<?> champ : champs) {
            if (champ.getIndex() != indexVie) continue;
            if (!(champ.getValue() instanceof Float vie)) continue; // champ d'un autre type : jamais touché
            float montree = MasqueVie.masquer(vie);
            // A field is rewritten only when masking changes its value. If the value is unchanged,
            // the packet is not marked for re-encoding.
            if (montree != vie.floatValue()) {
                @SuppressWarnings("unchecked")
                EntityData<Float> flottant = (EntityData<Float>) champ;
                flottant.setValue(montree);
                touche = true;
            }
        }
        return touche;
    }
}
