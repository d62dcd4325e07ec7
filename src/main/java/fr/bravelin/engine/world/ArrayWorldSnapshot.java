/*
 * Answers collision and ground queries against a fixed list of axis-aligned boxes, using a uniform
 * XZ grid of one-unit cells built once in the constructor. Each cell lists the indices of the
 * boxes whose XZ bounds touch it, stored as start offsets plus a flat index array. Boxes with
 * non-finite X or Z bounds sit in a separate list that is checked on every query. When the grid
 * would be empty or exceed 4096 cells, queries scan all boxes instead.
 */
package fr.bravelin.engine.world;

import java.util.List;

public final class ArrayWorldSnapshot implements WorldSnapshot {

    public static final ArrayWorldSnapshot EMPTY = new ArrayWorldSnapshot(List.of());

    /**
     * Cap on grid cells; a wider footprint skips the grid, which bounds memory and build time.
     */
    private static final int CELLULES_MAX = 4096;

    private final Aabb[] boxes;
    private final Aabb region;
    private final long capturedAtMillis;
    private final int minCelluleX;
    private final int minCelluleZ;
    /**
     * Number of cells along X, zero when there is no grid; the Z count is recovered as
     * (debut.length - 1) / nbX.
     */
    private final int nbX;

    /**
     * Prefix sums: the boxes of cell c are indices[debut[c]] up to but excluding indices[debut[c +
     * 1]]; length is the cell count plus one, or null when there is no grid.
     */
    private final int[] debut;

    /**
     * Box indices into boxes, grouped by cell; a box spanning several cells appears once per cell.
     */
    private final int[] indices;

    /**
     * Boxes that cannot be mapped to cells because an X or Z bound is not finite.
     */
    private final Aabb[] horsGrille;

    public ArrayWorldSnapshot(List<Aabb> boxes) {
        this(boxes, null);
    }

    public ArrayWorldSnapshot(List<Aabb> boxes, Aabb region) {
        this(boxes, region, NEVER_CAPTURED);
    }

    public ArrayWorldSnapshot(List<Aabb> boxes, Aabb region, long capturedAtMillis) {
        this.boxes = boxes.toArray(new Aabb[0]);
        this.region = region;
        this.capturedAtMillis = capturedAtMillis;
        // First pass counts unindexable boxes and finds the cell range spanned by the rest.
        int hors = 0;
        int cxMin = Integer.MAX_VALUE;
        int cxMax = Integer.MIN_VALUE;
        int czMin = Integer.MAX_VALUE;
        int czMax = Integer.MIN_VALUE;
        for (Aabb b : this.boxes) {
            if (!indexable(b)) {
                hors++;
                continue;
            }
            cxMin = Math.min(cxMin, cellule(b.minX()));
            cxMax = Math.max(cxMax, cellule(b.maxX()));
            czMin = Math.min(czMin, cellule(b.minZ()));
            czMax = Math.max(czMax, cellule(b.maxZ()));
        }
        horsGrille = new Aabb[hors];
        if (hors > 0) {
            int k = 0;
            for (Aabb b : this.boxes) {
                if (!indexable(b)) {
                    horsGrille[k++] = b;
                }
            }
        }

        // cxMax < cxMin means no indexable box was seen; the long product keeps large spans from
        // wrapping, e.g. X cells 0..9 and Z cells 0..4 give 50.
        long cellules =
                cxMax < cxMin ? 0L : (long) (cxMax - cxMin + 1) * (czMax - czMin + 1);
        if (cellules <= 0L || cellules > CELLULES_MAX) {
            minCelluleX = 0;
            minCelluleZ = 0;
            nbX = 0;
            debut = null;
            indices = null;
            return;
        }
        minCelluleX = cxMin;
        minCelluleZ = czMin;
        nbX = cxMax - cxMin + 1;
        int nbZ = czMax - czMin + 1;
        int n = nbX * nbZ;

        // Counts are stored one slot ahead so the prefix sum below turns them into start offsets;
        // a box from x 0.5 to 2.0 counts in cells 0, 1 and 2, since both bounds are floored.
        int[] compte = new int[n + 1];
        int total = 0;
        for (Aabb b : this.boxes) {
            if (!indexable(b)) {
                continue;
            }
            int x0 = cellule(b.minX()) - cxMin;
            int x1 = cellule(b.maxX()) - cxMin;
            int z0 = cellule(b.minZ()) - czMin;
            int z1 = cellule(b.maxZ()) - czMin;
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    compte[x * nbZ + z + 1]++;
                    total++;
                }
            }
        }

        // Running sum: counts [0,2,1,3] become offsets [0,2,3,6], so cell 0 spans slots 0 to 1 and
        // cell 1 only slot 2.
        for (int i = 1; i <= n; i++) {
            compte[i] += compte[i - 1];
        }

        // Second pass fills each cell's slice in box order, using a per-cell write cursor that
        // starts at that cell's offset.
        int[] curseur = new int[n];
        System.arraycopy(compte, 0, curseur, 0, n);
        int[] plat = new int[total];
        for (int i = 0; i < this.boxes.length; i++) {
            Aabb b = this.boxes[i];
            if (!indexable(b)) {
                continue;
            }
            int x0 = cellule(b.minX()) - cxMin;
            int x1 = cellule(b.maxX()) - cxMin;
            int z0 = cellule(b.minZ()) - czMin;
            int z1 = cellule(b.maxZ()) - czMin;
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    plat[curseur[x * nbZ + z]++] = i;
                }
            }
        }
        debut = compte;
        indices = plat;
    }

    /**
     * Floors, so negative coordinates fall into the cell below: -0.5 maps to -1, not 0.
     */
    private static int cellule(double coord) {
        return (int) Math.floor(coord);
    }

    private static boolean indexable(Aabb b) {
        return Double.isFinite(b.minX())
                && Double.isFinite(b.maxX())
                && Double.isFinite(b.minZ())
                && Double.isFinite(b.maxZ());
    }

    @Override
    public long capturedAtMillis() {
        return capturedAtMillis;
    }

    @Override
    public boolean covers(Aabb queryBox) {
        // A null region means the snapshot claims to cover nothing.
        return region != null && region.contains(queryBox);
    }

    @Override
    public boolean collides(Aabb box) {

        // Without a grid, or for a query box with a non-finite X or Z bound, every box is tested
        // in turn.
        if (debut == null || !indexable(box)) {
            for (Aabb b : boxes) {
                if (b.intersects(box)) {
                    return true;
                }
            }
            return false;
        }
        // Off-grid boxes are listed in no cell, so they are tested separately.
        for (Aabb b : horsGrille) {
            if (b.intersects(box)) {
                return true;
            }
        }
        int nbZ = (this.debut.length - 1) / this.nbX;
        // Query cells are clamped to the grid; a query wholly outside it gives an empty range,
        // such as x0 0 with x1 -1.
        int x0 = Math.max(0, cellule(box.minX()) - minCelluleX);
        int x1 = Math.min(nbX - 1, cellule(box.maxX()) - this.minCelluleX);
        int z0 = Math.max(0, cellule(box.minZ()) - this.minCelluleZ);
        int z1 = Math.min(nbZ - 1, cellule(box.maxZ()) - this.minCelluleZ);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int c = x * nbZ + z;
                // A box listed in several scanned cells may be tested more than once, which
                // repeats work but not the answer.
                for (int k = this.debut[c]; k < this.debut[c + 1]; k++) {
                    if (this.boxes[this.indices[k]].intersects(box)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isOnGround(Aabb playerBox, double tolerance) {
        // A box that already overlaps something does not count as standing; otherwise it is
        // shifted down by tolerance and probed.
        if (collides(playerBox)) {
            return false;
        }
        return collides(playerBox.offset(0.0, -tolerance, 0.0));
    }

    @Override
    public double downwardCollisionDistance(Aabb playerBox, double maxDistance) {
        // An overlapping box has no room to fall, so the distance is zero.
        if (collides(playerBox)) {
            return 0.0;
        }
        // Starts at maxDistance and only decreases, so the result never exceeds it and equals it
        // when nothing lies below.
        double best = maxDistance;

        if (debut == null || !indexable(playerBox)) {
            for (Aabb b : boxes) {
                best = descente(playerBox, b, best);
            }
            return best;
        }
        for (Aabb b : horsGrille) {
            best = descente(playerBox, b, best);
        }
        // Only cells under the player's XZ footprint are scanned; a box overlapping the player in
        // X and Z must share at least one of those cells.
        int nbZ = (this.debut.length - 1) / this.nbX;
        int x0 = Math.max(0, cellule(playerBox.minX()) - this.minCelluleX);
        int x1 = Math.min(nbX - 1, cellule(playerBox.maxX()) - this.minCelluleX);
        int z0 = Math.max(0, cellule(playerBox.minZ()) - this.minCelluleZ);
        int z1 = Math.min(nbZ - 1, cellule(playerBox.maxZ()) - this.minCelluleZ);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int c = x * nbZ + z;
                for (int k = this.debut[c]; k < this.debut[c + 1]; k++) {
                    best = descente(playerBox, this.boxes[this.indices[k]], best);
                }
            }
        }
        return best;
    }

    /**
     * Returns the smaller of best and the gap from b's top down to the player's feet, counting
     * only boxes that overlap the player strictly in X and Z and whose top is at or below the
     * feet; feet at 64.0 over a top at 63.5 give 0.5.
     */
    private static double descente(Aabb playerBox, Aabb b, double best) {
        boolean xzOverlap =
                playerBox.minX() < b.maxX()
                        && playerBox.maxX() > b.minX()
                        && playerBox.minZ() < b.maxZ()
                        && playerBox.maxZ() > b.minZ();
        if (xzOverlap && b.maxY() <= playerBox.minY()) {
            double gap = playerBox.minY() - b.maxY();
            if (gap < best) {
                return gap;
            }
        }
        return best;
    }

    @Override
    public boolean isEmpty() {
        // Counts every box, including off-grid ones.
        return boxes.length == 0;
    }
}
