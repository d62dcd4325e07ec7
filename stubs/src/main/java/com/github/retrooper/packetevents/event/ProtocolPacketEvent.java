/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Un paquet en route : il porte le wrapper tel que l'émetteur l'a construit. */
public abstract class ProtocolPacketEvent {

    private final User user;
    private final Object player;
    private final PacketWrapper<?> paquet;

    protected ProtocolPacketEvent(User user, Object player, PacketWrapper<?> paquet) {
        this.user = user;
        this.player = player;
        this.paquet = paquet;
    }

    PacketWrapper<?> paquet() {
        return paquet;
    }

    public PacketTypeCommon getPacketType() {
        return paquet.getPacketType();
    }

    public User getUser() {
        return user;
    }

    /** L'objet joueur du serveur (un {@code org.bukkit.entity.Player}). */
    public Object getPlayer() {
        return player;
    }

    /** Le paquet porté, lu par le constructeur d'un wrapper ({@code new WrapperX(event)}). */
    public <W extends PacketWrapper<?>> W porte(Class<W> classe) {
        return classe.cast(paquet);
    }
}
