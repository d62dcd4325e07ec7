/*
 * Updates each player's movement state in PlayerData on every move that changes position: axis
 * deltas, horizontal distance, ground and air tick counters, slime or honey bounce, water and
 * bubble exit timers and the vehicle exit timer. The destination, rotation and time are then
 * stored as the last position. Setter order matters where a value is shifted, such as the previous
 * vertical delta being saved before the new one.
 */
package fr.bravelin.listeners;

import fr.bravelin.Observer;
import fr.bravelin.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class MovementListener implements Listener {
    
    private final Observer plugin;
    
    public MovementListener(Observer plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        
        // A pure rotation with identical x/y/z returns early, so look-only moves neither advance
        // the counters nor update the stored yaw and pitch.
        if (to == null || (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ())) {
            return;
        }
        
        PlayerData data = plugin.getPlayerDataManager().getData(player);
        if (data == null) return;

        processMovementData(player, from, to, data);
        postProcessMovementData(player, to, data);
    }
    
    private void processMovementData(Player player, Location from, Location to, PlayerData data) {
        double deltaX = to.getX() - from.getX();
        double deltaY = to.getY() - from.getY();
        double deltaZ = to.getZ() - from.getZ();
        // For example, dx 3 and dz 4 give a horizontal distance of 5.
        double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        
        data.setDeltaX(deltaX);
        // The old deltaY must be copied into lastDeltaY before it is overwritten.
        data.setLastDeltaY(data.getDeltaY());
        data.setDeltaY(deltaY);
        data.setDeltaZ(deltaZ);
        data.setHorizontalDistance(horizontalDistance);
        
        boolean wasOnGround = data.isOnGround();
        boolean onGround = player.isOnGround();
        // The previous ground state comes from the stored value before it is replaced by the
        // player's current isOnGround.
        data.setWasOnGround(wasOnGround);
        data.setOnGround(onGround);
        
        if (onGround) {
            data.setAirTicks(0);
            data.incrementGroundTicks();
            
            // Checks the block 0.1 below the starting position, and a bounce is registered only
            // while on the ground and moving upward.
            if (isOnSlimeBlock(from) && deltaY > 0.0) {
                data.setSlimeBounce();
            }
        } else {
            data.setGroundTicks(0);
            data.incrementAirTicks();
            
            // In the air this counter advances only once it is positive, so a zero value stays
            // zero.
            if (data.getTicksSinceSlimeBounce() > 0) {
                data.incrementSlimeBounceTicks();
            }
        }
        
        boolean inWater = player.isInWater();
        // Leaving water starts the exit timer at 1, and the bubble timer too if this move rose
        // more than 0.3; later dry moves increment both, and being in water resets them to 0.
        if (data.wasInWater() && !inWater) {
            data.setTicksSinceWaterExit(1);
            
            if (deltaY > 0.3) { // Seuil de détection des bulles
                data.setTicksSinceBubbleExit(1);
            }
        } else if (!inWater && data.getTicksSinceWaterExit() > 0) {
            data.incrementWaterExitTicks();
            
            if (data.getTicksSinceBubbleExit() > 0) {
                data.incrementBubbleExitTicks();
            }
        } else if (inWater) {
            data.setTicksSinceWaterExit(0);
            data.setTicksSinceBubbleExit(0);
        }
        data.setWasInWater(inWater);
        
        boolean inVehicle = player.isInsideVehicle();
        // Advances only when out of a vehicle and non-negative, stopping at Integer.MAX_VALUE so
        // it cannot wrap; a negative value is left unchanged until the player enters a vehicle.
        if (!inVehicle && data.getTicksSinceVehicleExit() >= 0) {
            if (data.getTicksSinceVehicleExit() < Integer.MAX_VALUE) {
                data.incrementVehicleExitTicks();
            }
        } else if (inVehicle) {
            data.setTicksSinceVehicleExit(0);
        }
    }
    
    private boolean isOnSlimeBlock(Location loc) {
        // Cloned so that subtract does not alter the event's own location.
        Material blockType = loc.clone().subtract(0, 0.1, 0).getBlock().getType();
        return blockType == Material.SLIME_BLOCK || blockType == Material.HONEY_BLOCK;
    }
    
    private void postProcessMovementData(Player player, Location to, PlayerData data) {
        data.setLastX(to.getX());
        data.setLastY(to.getY());
        data.setLastZ(to.getZ());
        data.setLastYaw(to.getYaw());
        data.setLastPitch(to.getPitch());
        data.setLastMoveTime(System.currentTimeMillis());
    }
}
