// Stand-in de l'API Paper/Bukkit (org.bukkit.World), pas la vraie : un monde de blocs qu'un test pose
// (tout le reste est de l'air), toujours chargé, et les entités qui s'y trouvent.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.block.Block;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Shulker;
import org.bukkit.event.entity.EntitySpawnEvent;
import standin.Connexions;

public final class World {
    private static final int HAUTEUR_MIN = -64;
    private static final int HAUTEUR_MAX = 320;

    private final String name;
    private final UUID uid;
    private final Map<Long, Material> blocs = new ConcurrentHashMap<>();
    private final List<Entity> entites = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public int getMinHeight() {
        return HAUTEUR_MIN;
    }

    /** Exclusive. */
    public int getMaxHeight() {
        return HAUTEUR_MAX;
    }

    /** Tout le monde est chargé. */
    public boolean isChunkLoaded(int cx, int cz) {
        return true;
    }

    /** Jamais d'orage. */
    public boolean hasStorm() {
        return false;
    }

    public Material getType(int x, int y, int z) {
        return blocs.getOrDefault(cle(x, y, z), Material.AIR);
    }

    /** Pose un bloc ({@link Material#AIR} l'enlève). */
    public void setType(int x, int y, int z, Material type) {
        if (type.isAir()) {
            blocs.remove(cle(x, y, z));
        } else {
            blocs.put(cle(x, y, z), type);
        }
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** Y du plus haut bloc non-air de la colonne du point, ou la hauteur minimale si elle est vide. */
    public int getHighestBlockYAt(Location location) {
        int x = location.getBlockX();
        int z = location.getBlockZ();
        for (int y = HAUTEUR_MAX - 1; y > HAUTEUR_MIN; y--) {
            if (blocs.containsKey(cle(x, y, z))) return y;
        }
        return HAUTEUR_MIN;
    }

    public List<Entity> getEntities() {
        return List.copyOf(entites);
    }

    /**
     * Fait apparaître une entité du type donné (un bateau, un wagonnet, un shulker, une fusée…) et
     * l'annonce par un {@link EntitySpawnEvent} ; annulé, elle n'apparaît pas.
     */
    public Entity spawnEntity(Location location, EntityType type) {
        Location lieu = new Location(this, location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
        Entity entite = switch (type) {
            case OAK_BOAT -> new Boat(lieu);
            case MINECART -> new Minecart(lieu);
            case SHULKER -> new Shulker(lieu);
            case FIREWORK_ROCKET -> new Firework(lieu);
            case ZOMBIE, HAPPY_GHAST -> new LivingEntity(type, lieu);
            default -> new Entity(type, lieu);
        };
        if (Connexions.appeler(new EntitySpawnEvent(entite)).isCancelled()) return entite;
        entites.add(entite);
        return entite;
    }

    /** Ajoute au monde une entité déjà construite (un joueur qui se connecte). */
    public void ajouter(Entity entite) {
        entites.add(entite);
    }

    /** Retire une entité du monde. */
    public void retirer(Entity entite) {
        entites.remove(entite);
    }

    private static long cle(int x, int y, int z) {
        return ((long) x & 0x3FF_FFFFL) << 38 | ((long) y & 0xFFFL) << 26 | ((long) z & 0x3FF_FFFFL);
    }
}
