package fr.bravelin.engine.combat;

/**
 * Anneau circulaire d'échantillons de rotation (yaw, pitch, instant), sans allocation après
 * construction. Le plus vieux échantillon est écrasé quand l'anneau est plein.
 */
public final class RotationHistory {

    /** Nombre maximal d'échantillons conservés. */
    public static final int CAPACITY = 64;

    private final float[] yaws = new float[CAPACITY];
    private final float[] pitches = new float[CAPACITY];
    private final long[] times = new long[CAPACITY];
    private int head;       // prochain emplacement libre
    private int count;      // échantillons valides (≤ CAPACITY)

    /** Mémorise l'échantillon le plus récent (écrase le plus vieux si plein). */
    public void add(float yaw, float pitch, long timeMillis) {
        yaws[head] = yaw;
        pitches[head] = pitch;
        times[head] = timeMillis;
        // Wraps to 0 after slot 63, so the next write overwrites the oldest sample once the ring
        // is full.
        head = (head + 1) % CAPACITY;
        if (count < CAPACITY) count++;
    }

    public int size() {
        return count;
    }

    /** i-ème échantillon par ancienneté croissante (0 = le plus vieux conservé). */
    public float yawAt(int i) {
        return yaws[physicalIndex(i)];
    }

    public float pitchAt(int i) {
        return pitches[physicalIndex(i)];
    }

    public long timeAt(int i) {
        return times[physicalIndex(i)];
    }

    private int physicalIndex(int i) {
        // Adding CAPACITY keeps the left operand non-negative before %. Example: head 2, count 64,
        // i 0 gives slot 2, the oldest. i is expected in [0, size()).
        return (head - count + i + CAPACITY) % CAPACITY;
    }
}
