// Stand-in de l'API Paper/Bukkit (org.bukkit.event.vehicle.VehicleExitEvent), pas la vraie.
package org.bukkit.event.vehicle;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class VehicleExitEvent extends Event implements Cancellable {
    private final LivingEntity exited;
    private boolean cancelled;

    /**
     * Takes no vehicle and has no getVehicle, unlike Bukkit's VehicleExitEvent.
     */
    public VehicleExitEvent(LivingEntity exited) {
        this.exited = exited;
    }

    public LivingEntity getExited() {
        return exited;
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
