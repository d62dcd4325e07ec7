// Stand-in de l'API Paper/Bukkit (org.bukkit.event.vehicle.VehicleEnterEvent), pas la vraie.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class VehicleEnterEvent extends Event implements Cancellable {
    private final Entity entered;
    private boolean cancelled;

    /**
     * Takes no vehicle and has no getVehicle, unlike Bukkit's VehicleEnterEvent.
     */
    public VehicleEnterEvent(Entity entered) {
        this.entered = entered;
    }

    public Entity getEntered() {
        return entered;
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
