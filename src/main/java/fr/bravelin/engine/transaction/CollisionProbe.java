/*
 * Decides whether something could have blocked a horizontal push along (dirX, dirZ). True means an
 * obstacle is plausible or the data can't rule one out. The block check sweeps a 0.6 by 1.8 player
 * box along the direction through a fresh world snapshot. obstaclePlausible runs the entity check
 * only when the block check is false: any tracked entity whose latest box centre lies within 1.5
 * blocks, inside a 60-degree half-angle cone around the direction, counts. A zero direction, a
 * stale or uncovered snapshot, or an entity without a fresh box all answer true.
 */
package fr.bravelin.engine.transaction;

import fr.bravelin.engine.combat.EntityHistorySnapshot;
import fr.bravelin.engine.combat.EntityHitboxHistory;
import fr.bravelin.engine.world.Aabb;
import fr.bravelin.engine.world.WorldSnapshot;

public final class CollisionProbe {

    public static final double WALL_PROBE_DISTANCE = 0.6;

    public static final double ENTITY_PROBE_DISTANCE = 1.5;

    /**
     * A cosine of 0.5 is a 60-degree half-angle on each side of the direction.
     */
    public static final double RECOIL_CONE_MIN_COS = 0.5;

    public static final long SNAPSHOT_FRESHNESS_MILLIS = 200L;

    private CollisionProbe() {
    }

    public static boolean blockObstaclePlausible(double x, double y, double z, double dirX, double dirZ,
                                                 double expectedH, WorldSnapshot world, long now,
                                                 long freshnessMillis) {
        double norm = Math.hypot(dirX, dirZ);
        // This guard also covers obstaclePlausible, which divides by the same norm only after this
        // method returned false.
        if (!Double.isFinite(norm) || norm < 1e-9) {
            return true;
        }
        double ux = dirX / norm;
        double uz = dirZ / norm;
        long capturedAt = world.capturedAtMillis();
        // NEVER_CAPTURED means the world was never captured; an older capture than freshnessMillis
        // is treated as unknown.
        if (capturedAt == WorldSnapshot.NEVER_CAPTURED || now - capturedAt > freshnessMillis) {
            return true;
        }
        // The probe reaches at least 0.6 blocks, or further when more displacement is expected:
        // expectedH 0.9 sweeps 0.9.
        double probeDistance = Math.max(WALL_PROBE_DISTANCE, expectedH);
        Aabb start = Aabb.player(x, y, z, 0.6, 1.8);
        Aabb end = start.offset(ux * probeDistance, 0.0, uz * probeDistance);
        // Union of the start and end boxes in X and Z, with Y unchanged, so it holds every
        // position along the straight path.
        Aabb sweep = new Aabb(
                Math.min(start.minX(), end.minX()), start.minY(), Math.min(start.minZ(), end.minZ()),
                Math.max(start.maxX(), end.maxX()), start.maxY(), Math.max(start.maxZ(), end.maxZ()));
        // A region outside the snapshot is unknown, so it counts as plausible.
        if (!world.covers(sweep)) {
            return true;
        }
        if (world.collides(sweep)) {
            return true;
        }
        return false;
    }

    public static boolean obstaclePlausible(double x, double y, double z, double dirX, double dirZ,
                                            double expectedH, WorldSnapshot world,
                                            EntityHistorySnapshot entities, long now, long freshnessMillis) {
        if (blockObstaclePlausible(x, y, z, dirX, dirZ, expectedH, world, now, freshnessMillis)) {
            return true;
        }
        double norm = Math.hypot(dirX, dirZ);
        double ux = dirX / norm;
        double uz = dirZ / norm;
        long minFreshMillis = now - freshnessMillis;
        for (EntityHitboxHistory history : entities.histories()) {
            Aabb latest = history.latestBox(minFreshMillis);
            // One entity without a box newer than minFreshMillis makes the whole answer true.
            if (latest == null) {
                return true;
            }
            if (inRecoilCone(x, z, ux, uz, latest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Player at the origin, direction (1,0), box centre (1,1): dist 1.414 ≤ 1.5 and cos 0.707 ≥
     * 0.5, so it is in the cone. A centre at the player's own position counts too.
     */
    private static boolean inRecoilCone(double x, double z, double ux, double uz, Aabb box) {
        double cx = (box.minX() + box.maxX()) / 2.0;
        double cz = (box.minZ() + box.maxZ()) / 2.0;
        double dx = cx - x;
        double dz = cz - z;
        double dist = Math.hypot(dx, dz);
        if (dist > ENTITY_PROBE_DISTANCE) {
            return false;
        }
        if (dist < 1e-9) {
            return true;
        }
        return (dx * ux + dz * uz) / dist >= RECOIL_CONE_MIN_COS;
    }
}
