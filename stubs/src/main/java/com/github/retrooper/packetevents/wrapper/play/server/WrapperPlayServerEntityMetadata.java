/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Les métadonnées d'une entité. Lu depuis un événement, c'est une copie dont les entrées
 * changées ne partent qu'avec {@code event.markForReEncode(true)}.
 */
public class WrapperPlayServerEntityMetadata extends PacketWrapper<WrapperPlayServerEntityMetadata> {

    private final int entityId;
    private final List<EntityData<?>> entityMetadata;

    public WrapperPlayServerEntityMetadata(int entityId, List<EntityData<?>> entityMetadata) {
        super(PacketType.Play.Server.ENTITY_METADATA);
        this.entityId = entityId;
        this.entityMetadata = entityMetadata;
    }

    public WrapperPlayServerEntityMetadata(PacketSendEvent event) {
        this(event.porte(WrapperPlayServerEntityMetadata.class));
        event.noterLecture(this);
    }

    private WrapperPlayServerEntityMetadata(WrapperPlayServerEntityMetadata source) {
        this(source.entityId, copie(source.entityMetadata));
    }

    private static List<EntityData<?>> copie(List<EntityData<?>> entrees) {
        List<EntityData<?>> copie = new ArrayList<>();
        for (EntityData<?> entree : entrees) {
            copie.add(new EntityData<>(entree.getIndex(), entree.getValue()));
        }
        return copie;
    }

    public int getEntityId() {
        return entityId;
    }

    public List<EntityData<?>> getEntityMetadata() {
        return entityMetadata;
    }
}
