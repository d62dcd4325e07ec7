// Stand-in de l'API Paper/Bukkit (org.bukkit.entity.Entity), pas la vraie : une entité d'un monde
// stand-in, avec son numéro unique, sa position et sa boîte.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.util.BoundingBox;
import standin.Connexions;

public class Entity {
    private static final AtomicInteger PROCHAIN_ID = new AtomicInteger(1);

    private final EntityType type;
    private final UUID uuid;
    private final int entityId = PROCHAIN_ID.getAndIncrement();
    private volatile Location location;
    private volatile Entity vehicle;

    public Entity(EntityType type, Location location) {
        this(type, UUID.randomUUID(), location);
    }

    protected Entity(EntityType type, UUID uuid, Location location) {
        this.type = type;
        this.uuid = uuid;
        this.location = location.clone();
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public int getEntityId() {
        return entityId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Place l'entité, sans événement (le joueur, lui, annonce sa téléportation). */
    public boolean teleport(Location destination) {
        location = destination.clone();
        return true;
    }

    /** Boîte centrée sur x/z, pieds à y. */
    public BoundingBox getBoundingBox() {
        double demi = type.largeur() / 2;
        Location l = location;
        return new BoundingBox(l.getX() - demi, l.getY(), l.getZ() - demi,
                l.getX() + demi, l.getY() + hauteur(), l.getZ() + demi);
    }

    /** Hauteur actuelle de la boîte. */
    protected double hauteur() {
        return type.hauteur();
    }

    /** Entités du monde dont la boîte touche la sienne élargie de x, y, z, elle exceptée. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        BoundingBox zone = getBoundingBox().expand(x, y, z);
        List<Entity> proches = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            if (e != this && e.getBoundingBox().overlaps(zone)) proches.add(e);
        }
        return proches;
    }

    public boolean isOnGround() {
        return true;
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    /** Fait monter {@code passager} dans ce véhicule ({@link VehicleEnterEvent} ; annulé, il reste dehors). */
    public boolean addPassenger(Entity passager) {
        if (!(this instanceof Vehicle) || Connexions.appeler(new VehicleEnterEvent(passager)).isCancelled()) {
            return false;
        }
        passager.vehicle = this;
        return true;
    }

    /** Descend de son véhicule ({@link VehicleExitEvent} ; annulé, il y reste). */
    public boolean leaveVehicle() {
        if (vehicle == null || !(this instanceof LivingEntity vivant)
                || Connexions.appeler(new VehicleExitEvent(vivant)).isCancelled()) {
            return false;
        }
        vehicle = null;
        return true;
    }
}
