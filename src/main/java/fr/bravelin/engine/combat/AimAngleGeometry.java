package fr.bravelin.engine.combat;

import fr.bravelin.engine.world.Aabb;

/**
 * Primitives de géométrie angulaire — pur Java, sans classe Minecraft.
 */
public final class AimAngleGeometry {
    /** Itérations de la recherche ternaire. */
    private static final int SEARCH_ITERATIONS = 32;

    private AimAngleGeometry() {
    }

    /** Décomposition d'un yaw/pitch en vecteur unité, convention Minecraft
     * (yaw 0 → +Z, yaw 90 → -X, pitch -90 → +Y). */
    public static double lookX(float yawDeg, float pitchDeg) {
        // Example: yaw 90 and pitch 0 give (-1, 0, 0). Yaw 0 and pitch 0 give (0, 0, 1).
        return -Math.sin(Math.toRadians(yawDeg)) * Math.cos(Math.toRadians(pitchDeg));
    }

    public static double lookY(float pitchDeg) {
        // A positive pitch looks down: pitch 90 gives -1 on Y.
        return -Math.sin(Math.toRadians(pitchDeg));
    }

    public static double lookZ(float yawDeg, float pitchDeg) {
        return Math.cos(Math.toRadians(yawDeg)) * Math.cos(Math.toRadians(pitchDeg));
    }

    /**
     * Écart angulaire (en degrés) entre le regard {@code (dirX, dirY, dirZ)} (non nécessairement unitaire)
     * depuis {@code (eyeX, eyeY, eyeZ)} et la boîte {@code box}. {@code 0} si le regard traverse la boîte
     * (slab test) ou si le regard est nul/non fini ; sinon recherche ternaire du point du rayon le plus
     * proche de la boîte, puis {@code asin(distance minimale / distance du coin le plus éloigné)}.
     */
    public static double angleToHitbox(double eyeX, double eyeY, double eyeZ,
                                       double dirX, double dirY, double dirZ, Aabb box) {
        double norm = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        // A zero or non-finite look vector returns 0, so the arbiter counts it as on target (under
        // the threshold).
        if (norm == 0.0D || !Double.isFinite(norm)) {
            return 0.0D;
        }
        double dx = dirX / norm;
        double dy = dirY / norm;
        double dz = dirZ / norm;
        if (rayIntersects(eyeX, eyeY, eyeZ, dx, dy, dz, box)) {
            return 0.0D;
        }
        // Distance du coin le plus éloigné : borne du paramètre t et diviseur de normalisation.
        double maxCornerDist = maxCornerDistance(eyeX, eyeY, eyeZ, box);
        if (maxCornerDist == 0.0D) {
            return 0.0D; // boîte réduite à un point confondu avec l'œil.
        }
        // t starts at 0, so ray points behind the eye are never considered.
        double lo = 0.0D;
        double hi = maxCornerDist;
        // Ternary search works because the distance from a point moving along a line to a convex
        // box is convex in t. After 32 iterations the interval shrinks to (2/3)^32 ≈ 2.3e-6 of its
        // start, about 1.1e-4 blocks over 48 blocks.
        for (int i = 0; i < SEARCH_ITERATIONS; i++) {
            double m1 = lo + (hi - lo) / 3.0D;
            double m2 = hi - (hi - lo) / 3.0D;
            double f1 = box.distanceToPoint(eyeX + m1 * dx, eyeY + m1 * dy, eyeZ + m1 * dz);
            double f2 = box.distanceToPoint(eyeX + m2 * dx, eyeY + m2 * dy, eyeZ + m2 * dz);
            if (f1 <= f2) {
                hi = m2;
            } else {
                lo = m1;
            }
        }
        double tBest = (lo + hi) / 2.0D;
        double minRayDist = box.distanceToPoint(eyeX + tBest * dx, eyeY + tBest * dy, eyeZ + tBest * dz);
        // The clamp keeps asin in its domain. Example: a minimum distance of 1 and a farthest
        // corner at 2 give asin(0.5) = 30°. A ratio clamped to 1 gives 90°.
        double ratio = Math.clamp(minRayDist / maxCornerDist, 0.0D, 1.0D);
        return Math.toDegrees(Math.asin(ratio));
    }

    /**
     * Écart angulaire « vrai » (observatoire) : angle (degrés) entre le regard ({@code dirX, dirY, dirZ},
     * non nécessairement unitaire) et le vecteur œil → centre de {@code box}. Aucun slab test. {@code -1} si
     * le regard est nul/non fini ou si l'œil coïncide avec le centre.
     */
    public static double ecartVraiVersCentre(double eyeX, double eyeY, double eyeZ,
                                             double dirX, double dirY, double dirZ, Aabb box) {
        double norm = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        if (norm == 0.0D || !Double.isFinite(norm)) {
            return -1.0D;
        }
        double vx = (box.minX() + box.maxX()) / 2.0D - eyeX;
        double vy = (box.minY() + box.maxY()) / 2.0D - eyeY;
        double vz = (box.minZ() + box.maxZ()) / 2.0D - eyeZ;
        double vNorm = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vNorm == 0.0D || !Double.isFinite(vNorm)) {
            return -1.0D;
        }
        // Clamped because rounding can push the cosine slightly past ±1, which would make acos
        // return NaN.
        double cos = Math.clamp((dirX * vx + dirY * vy + dirZ * vz) / (norm * vNorm), -1.0D, 1.0D);
        return Math.toDegrees(Math.acos(cos));
    }

    /** Slab test : le regard jusqu'à l'infini touche-t-il la boîte ? Un axe où la direction est nulle exige
     * juste que l'œil soit entre les deux plans — jamais de division par zéro. */
    private static boolean rayIntersects(double eyeX, double eyeY, double eyeZ,
                                         double dx, double dy, double dz, Aabb box) {
        // tMin starts at 0, so a box lying wholly behind the eye does not count. An eye inside the
        // box yields true.
        double tMin = 0.0D;
        double tMax = Double.POSITIVE_INFINITY;
        double[] eye = {eyeX, eyeY, eyeZ};
        double[] dir = {dx, dy, dz};
        double[] min = {box.minX(), box.minY(), box.minZ()};
        double[] max = {box.maxX(), box.maxY(), box.maxZ()};
        for (int axis = 0; axis < 3; axis++) {
            // The exact comparison to 0.0 is safe here because nonzero components are divided,
            // never zero ones.
            if (dir[axis] == 0.0D) {
                if (eye[axis] < min[axis] || eye[axis] > max[axis]) {
                    return false;
                }
            } else {
                double t1 = (min[axis] - eye[axis]) / dir[axis];
                double t2 = (max[axis] - eye[axis]) / dir[axis];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
            }
        }
        return tMax >= tMin;
    }

    /** Distance euclidienne du coin de {@code box} le plus éloigné de {@code (eyeX, eyeY, eyeZ)}, à partir du
     * plus grand écart par axe aux deux plans de la boîte. */
    private static double maxCornerDistance(double eyeX, double eyeY, double eyeZ, Aabb box) {
        double fx = Math.max(Math.abs(box.minX() - eyeX), Math.abs(box.maxX() - eyeX));
        double fy = Math.max(Math.abs(box.minY() - eyeY), Math.abs(box.maxY() - eyeY));
        double fz = Math.max(Math.abs(box.minZ() - eyeZ), Math.abs(box.maxZ() - eyeZ));
        return Math.sqrt(fx * fx + fy * fy + fz * fz);
    }
}
