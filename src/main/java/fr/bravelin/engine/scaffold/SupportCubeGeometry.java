package fr.bravelin.engine.scaffold;

public final class SupportCubeGeometry {

    /**
     * Each box takes six doubles: min X, Y, Z, then max X, Y, Z.
     */
    public static final int BOX_STRIDE = 6;

    public static final int MAX_COLLISION_BOXES_READ = 2;

    private SupportCubeGeometry() {}

    /**
     * True only when the outline and the single collision box are both exactly the full block.
     * Bounds are compared as exact doubles, so a max of 0.9999 is rejected.
     */
    public static boolean isUnitCubeSupport(
            int blockX, int blockY, int blockZ,
            double outlineMinX, double outlineMinY, double outlineMinZ,
            double outlineMaxX, double outlineMaxY, double outlineMaxZ,
            double[] collisionBoxes) {
        // La bbox d'outline doit être exactement le cube unité du bloc.
        if (!isUnitCubeAt(outlineMinX, outlineMinY, outlineMinZ, outlineMaxX, outlineMaxY, outlineMaxZ,
                blockX, blockY, blockZ)) {
            return false;
        }
        // Une seule boîte de collision attendue ; sinon le support n'est pas retenu.
        if (collisionBoxes == null || collisionBoxes.length != BOX_STRIDE) {
            // A null array, an empty array or several boxes all return false.
            return false;
        }
        // La boîte de collision peut être en coordonnées locales ou absolues.
        return isUnitCubeAt(collisionBoxes[0], collisionBoxes[1], collisionBoxes[2],
                collisionBoxes[3], collisionBoxes[4], collisionBoxes[5], 0, 0, 0)
                || isUnitCubeAt(collisionBoxes[0], collisionBoxes[1], collisionBoxes[2],
                collisionBoxes[3], collisionBoxes[4], collisionBoxes[5], blockX, blockY, blockZ);
    }

    // Cube unité à l'origine donnée : comparaison exacte des bornes.
    private static boolean isUnitCubeAt(
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            int originX, int originY, int originZ) {
        return minX == originX && minY == originY && minZ == originZ
                && maxX == originX + 1.0 && maxY == originY + 1.0 && maxZ == originZ + 1.0;
    }
}
