/*
 * An immutable, time-ordered list of an entity's hitboxes; append returns a new history and leaves
 * this one unchanged. Queries scan the samples within a time range for the closest approach to a
 * point, either in 3D with a swept box or horizontally only.
 */
package fr.bravelin.engine.combat;

import fr.bravelin.engine.world.Aabb;

import java.util.Arrays;
import java.util.OptionalDouble;

public final class EntityHitboxHistory {

    public static final EntityHitboxHistory EMPTY = new EntityHitboxHistory(new TimedHitbox[0]);

    private final TimedHitbox[] samples;

    private EntityHitboxHistory(TimedHitbox[] samples) {
        this.samples = samples;
    }

    public EntityHitboxHistory append(long timeMillis, Aabb box, int maxSamples, long minTimeMillis) {
        // A cap below 1 is raised to 1 so the new sample always fits.
        int cap = Math.max(1, maxSamples);
        int kept = 0;
        for (TimedHitbox s : samples) {
            if (s.timeMillis() >= minTimeMillis) {
                kept++;
            }
        }
        int total = kept + 1;
        // Samples older than minTimeMillis go first, then the oldest remaining ones, keeping at
        // most cap. Example: five recent samples and cap 4 give total 6 and start 2, so two are
        // skipped, three kept and the new one added.
        int start = Math.max(0, total - cap);
        int size = total - start;
        TimedHitbox[] next = new TimedHitbox[size];
        int idx = 0;
        int skipped = 0;
        for (TimedHitbox s : samples) {
            if (s.timeMillis() >= minTimeMillis) {
                if (skipped < start) {
                    skipped++;
                } else {
                    next[idx++] = s;
                }
            }
        }
        // The new sample goes last whatever its time, so callers append in time order.
        next[idx] = new TimedHitbox(timeMillis, box);
        return new EntityHitboxHistory(next);
    }

    public OptionalDouble minEyeDistance(double eyeX, double eyeY, double eyeZ,
            long minTimeMillis, long maxTimeMillis, double expand) {
        double best = Double.POSITIVE_INFINITY;
        boolean found = false;
        for (int i = 0; i < samples.length; i++) {
            TimedHitbox s = samples[i];
            long t = s.timeMillis();
            if (t < minTimeMillis || t > maxTimeMillis) {
                continue;
            }
            Aabb box = s.box();
            // Joining with the previous sample, even one outside the time range, covers the
            // movement between the two positions.
            if (i > 0) {
                box = box.union(samples[i - 1].box());
            }
            if (expand > 0.0) {
                box = box.expand(expand, expand, expand);
            }
            double d = box.distanceToPoint(eyeX, eyeY, eyeZ);
            if (d < best) {
                best = d;
            }
            found = true;
        }
        // Empty when no sample falls in range, so callers can tell missing data from a large
        // distance.
        return found ? OptionalDouble.of(best) : OptionalDouble.empty();
    }

    public OptionalDouble minHorizontalDistance(double x, double z,
            long minTimeMillis, long maxTimeMillis, double expand) {
        double best = Double.POSITIVE_INFINITY;
        boolean found = false;
        for (TimedHitbox s : samples) {
            long t = s.timeMillis();
            if (t < minTimeMillis || t > maxTimeMillis) {
                continue;
            }
            Aabb box = expand > 0.0 ? s.box().expand(expand, expand, expand) : s.box();
            // This is the per-axis gap, zero inside that axis's range; e.g. an x span of 0 to 1
            // with x 3 gives dx 2.
            double dx = Math.max(Math.max(box.minX() - x, x - box.maxX()), 0.0);
            double dz = Math.max(Math.max(box.minZ() - z, z - box.maxZ()), 0.0);
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < best) {
                best = d;
            }
            found = true;
        }
        return found ? OptionalDouble.of(best) : OptionalDouble.empty();
    }

    public Aabb latestBox(long minTimeMillis) {
        if (samples.length == 0) {
            return null;
        }
        TimedHitbox last = samples[samples.length - 1];
        // Null for an empty history or when the newest sample is older than minTimeMillis.
        return last.timeMillis() >= minTimeMillis ? last.box() : null;
    }

    public long timeAt(int i) {
        return samples[i].timeMillis();
    }

    public Aabb boxAt(int i) {
        return samples[i].box();
    }

    public int size() {
        return samples.length;
    }

    public boolean isEmpty() {
        return samples.length == 0;
    }

    @Override
    public String toString() {
        return "EntityHitboxHistory" + Arrays.toString(samples);
    }
}
