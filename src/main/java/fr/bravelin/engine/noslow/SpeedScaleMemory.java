/*
 * Keeps the last windowTicks speed scales in a ring and returns the largest on each push, never
 * less than 1.0. A window of zero or less holds a single value.
 */
package fr.bravelin.engine.noslow;

public final class SpeedScaleMemory {

    private final double[] ring;
    private int size;
    private int index;

    public SpeedScaleMemory(int windowTicks) {
        this.ring = new double[Math.max(1, windowTicks)];
    }

    public double push(double scale) {
        ring[index] = scale;
        index = (index + 1) % ring.length;
        if (size < ring.length) {
            size++;
        }
        double max = 1.0;
        for (int i = 0; i < size; i++) {
            if (ring[i] > max) {
                max = ring[i];
            }
        }
        return max;
    }
}
