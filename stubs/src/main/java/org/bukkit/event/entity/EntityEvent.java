// Stand-in de l'API Paper/Bukkit (org.bukkit.event.entity.EntityEvent), pas la vraie : un événement
// d'une entité, annulable ici dans tous les cas que le plug-in écoute.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event implements Cancellable {
    private final Entity entity;
    private boolean cancelled;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
