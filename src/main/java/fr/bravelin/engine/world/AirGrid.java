/*
 * Stores a box of blocks as one bit per block, set when the block is air, packed into longs in
 * x-major, then y, then z order. de copies the caller's array, truncated or zero-padded to the
 * word count that motsRequis also computes, and estAir reports false for any block outside the
 * box.
 */
package fr.bravelin.engine.world;

import java.util.Arrays;

public final class AirGrid {

    /**
     * Shared grid for non-positive sizes; couvre is false everywhere, so it reports no air.
     */
    public static final AirGrid VIDE = new AirGrid(0, 0, 0, 0, 0, 0, new long[0]);

    private final int minX;
    private final int minY;
    private final int minZ;
    private final int tailleX;
    private final int tailleY;
    private final int tailleZ;
    private final long[] bits;

    private AirGrid(
            int minX, int minY, int minZ, int tailleX, int tailleY, int tailleZ, long[] bits) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.tailleX = tailleX;
        this.tailleY = tailleY;
        this.tailleZ = tailleZ;
        this.bits = bits;
    }

    public static AirGrid de(
            int minX, int minY, int minZ, int tailleX, int tailleY, int tailleZ, long[] bits) {
        if (tailleX <= 0 || tailleY <= 0 || tailleZ <= 0) {
            return VIDE;
        }
        // Ceiling of cells/64: a 4x4x4 box has 64 cells and needs 1 word, while 65 cells need 2.
        // Arrays.copyOf pads with zeros, so missing words read as non-air.
        int mots = (tailleX * tailleY * tailleZ + 63) >>> 6;
        return new AirGrid(
                minX,
                minY,
                minZ, tailleX, tailleY, tailleZ, Arrays.copyOf(bits, mots));
    }

    public static int motsRequis(int tailleX, int tailleY, int tailleZ) {
        return (tailleX * tailleY * tailleZ + 63) >>> 6;
    }

    public static int index(int dx, int dy, int dz, int tailleY, int tailleZ) {
        // Example: with tailleY 3 and tailleZ 4, offset (1,2,3) maps to (1*3+2)*4+3 = 23.
        return (dx * tailleY + dy) * tailleZ + dz;
    }

    public boolean couvre(int bx, int by, int bz) {
        int dx = bx - this.minX;
        int dy = by - this.minY;
        int dz = bz - this.minZ;
        return dx >= 0 && dx < this.tailleX && dy >= 0 && dy < this.tailleY && dz >= 0
                && dz < this.tailleZ;
    }

    public boolean estAir(int bx, int by, int bz) {
        if (!couvre(bx, by, bz)) {
            return false;
        }
        int i = index(bx - this.minX, by - this.minY, bz - this.minZ, this.tailleY, this.tailleZ);
        // Word i/64 holds the cell, at bit i mod 64 within it.
        return (this.bits[i >>> 6] & (1L << (i & 63))) != 0L;
    }
}
