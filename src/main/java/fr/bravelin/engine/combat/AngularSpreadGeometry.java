/*
 * Computes the horizontal yaw wedge that an entity's padded hitbox spanned, seen from an eye
 * point, over the samples within a time range. Each corner's bearing is measured as a signed delta
 * from the first corner seen, and the extreme deltas give the wedge's center and half-width.
 */
package fr.bravelin.engine.combat;

import fr.bravelin.engine.world.Aabb;

public final class AngularSpreadGeometry {

    private AngularSpreadGeometry() {}

    public static YawWedge wedge(double eyeX,
            double eyeZ,
            EntityHitboxHistory history,
            long minTime,
            long maxTime,
            double pad) {
        boolean any = false;
        double refDeg = 0.0;
        double minDelta = 0.0;
        double maxDelta = 0.0;
        // Goes newest first, so the reference bearing is a corner of the newest in-range sample.
        for (int s = history.size() - 1; s >= 0; s--) {
            long t = history.timeAt(s);
            if (t < minTime || t > maxTime) {
                continue;
            }
            Aabb box = history.boxAt(s);
            double minX = box.minX() - pad;
            double maxX = box.maxX() + pad;
            double minZ = box.minZ() - pad;
            double maxZ = box.maxZ() + pad;

            if (eyeX >= minX && eyeX <= maxX && eyeZ >= minZ && eyeZ <= maxZ) {
                return YawWedge.FULL;
            }

            double[] xs = {minX, maxX};
            double[] zs = {minZ, maxZ};
            for (double cx : xs) {
                for (double cz : zs) {
                    // Bearing zero points to +Z and 90 points to -X: dx -1 and dz 0 give atan2(1,
                    // 0), which is 90 degrees.
                    double bearing = Math.toDegrees(Math.atan2(-(cx - eyeX), cz - eyeZ));
                    if (!any) {
                        any = true;
                        refDeg = bearing;
                    } else {
                        double d = YawWedge.signedDelta(refDeg, bearing);
                        if (d < minDelta) {
                            minDelta = d;
                        }
                        if (d > maxDelta) {
                            maxDelta = d;
                        }
                    }
                }
            }
        }
        // Null when no sample falls in the time range.
        if (!any) {
            return null;
        }
        // Deltas spanning 180 or more yield the full wedge; otherwise deltas from -10 to 30 give
        // center ref+10 and half-width 20.
        if (maxDelta - minDelta >= 180.0) {
            return YawWedge.FULL;
        }
        double center = refDeg + (minDelta + maxDelta) / 2.0;
        double halfWidth = (maxDelta - minDelta) / 2.0;
        return new YawWedge(center, halfWidth);
    }
}
