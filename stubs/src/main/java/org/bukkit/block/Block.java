// Stand-in de l'API Paper/Bukkit (org.bukkit.block.Block), pas la vraie : une case d'un monde
// stand-in ; son type est lu et écrit dans le monde.
package org.bukkit.block;

import java.util.List;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public BlockData getBlockData() {
        return new BlockData(getType());
    }

    /** Un conteneur (coffre, entonnoir) rend un état qui est un {@code InventoryHolder}. */
    public BlockState getState() {
        Material type = getType();
        return type == Material.CHEST || type == Material.HOPPER
                ? new Container(this) : new BlockState(this);
    }

    /** Forme de collision, relative au coin de la case : le cube plein pour un bloc solide, vide sinon. */
    public VoxelShape getCollisionShape() {
        return new VoxelShape(getType().isSolid() ? List.of(new BoundingBox(0, 0, 0, 1, 1, 1)) : List.of());
    }

    /** Contour dans le monde : la case pleine pour un bloc solide, une boîte nulle au coin sinon. */
    public BoundingBox getBoundingBox() {
        return getType().isSolid()
                ? new BoundingBox(x, y, z, x + 1, y + 1, z + 1)
                : new BoundingBox(x, y, z, x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getUID(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}";
    }
}
