/*
 * Matches server position corrections with client acknowledgements and excuses one later response
 * per match. Each correction sent goes into an eight-slot ring. onAcceptTeleportation takes the
 * matching entry out of the ring and holds it as the single credit. consumeTeleportResponse then
 * spends that credit, granting it only when the declared Y echoes the ordered Y or the ordered Y
 * was relative. Every step bumps an atomic counter, and snapshotAndReset reads and zeroes all the
 * counters.
 */
package fr.bravelin.engine.teleport;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class TeleportAnchor {

    /**
     * Once eight corrections are waiting at the same time, each new one overwrites the oldest
     * slot, and that loss is counted in correctionsSansAccuse.
     */
    public static final int RING_SIZE = 8;

    /**
     * Largest absolute Y gap that still counts as an echo: with ordered 64.0, a declared 64.0008
     * passes and 64.002 is refused.
     */
    public static final double ECHO_EPSILON = 0.001;

    private record Pending(int teleportId, double orderedY, boolean yRelative) {
    }

    private final AtomicReferenceArray<Pending> ring = new AtomicReferenceArray<>(RING_SIZE);

    /**
     * Grows without bound. floorMod keeps the slot in 0..7 even after the int wraps: MAX_VALUE
     * maps to 7, then MIN_VALUE maps to 0.
     */
    private final AtomicInteger cursor = new AtomicInteger();
    /**
     * Holds at most one matched correction; a second acknowledgement before consumption replaces
     * it.
     */
    private Pending credit;
    private final AtomicLong correctionsEmises = new AtomicLong();

    private final AtomicLong correctionsSansAccuse = new AtomicLong();
    private final AtomicLong accusesRecus = new AtomicLong();

    private final AtomicLong accusesOrphelins = new AtomicLong();
    private final AtomicLong gracesAccordees = new AtomicLong();

    private final AtomicLong gracesRefuseesEcho = new AtomicLong();
    private final AtomicLong gracesEchoNonVerifiable = new AtomicLong();

    public void onServerCorrectionSent(int teleportId, double orderedY, boolean yRelative) {
        int slot = Math.floorMod(cursor.getAndIncrement(), RING_SIZE);
        // getAndSet hands back the previous occupant in the same atomic step, so an eviction is
        // never missed.
        Pending evicted = ring.getAndSet(slot, new Pending(teleportId, orderedY, yRelative));
        correctionsEmises.incrementAndGet();
        if (evicted != null) {
            correctionsSansAccuse.incrementAndGet();
        }
    }

    public void onAcceptTeleportation(int teleportId) {
        accusesRecus.incrementAndGet();
        for (int i = 0; i < RING_SIZE; i++) {
            Pending p = ring.get(i);
            // compareAndSet empties the slot only while it still holds p, so one acknowledgement
            // consumes one entry, and a repeated id then finds nothing and counts as orphan. If
            // two entries share an id, the lowest slot index wins.
            if (p != null && p.teleportId() == teleportId && ring.compareAndSet(i, p, null)) {
                credit = p;
                return;
            }
        }
        accusesOrphelins.incrementAndGet();
    }

    /**
     * Any call that finds a credit clears it, so a credit is spent once whether it is granted or
     * refused.
     */
    public boolean consumeTeleportResponse(double declaredY) {
        Pending p = credit;
        if (p == null) {
            return false;
        }
        credit = null;
        // A relative Y can't be compared with an absolute declared Y, so it is granted without a
        // check and counted apart.
        if (p.yRelative()) {
            gracesEchoNonVerifiable.incrementAndGet();
            gracesAccordees.incrementAndGet();
            return true;
        }
        if (Math.abs(declaredY - p.orderedY()) <= ECHO_EPSILON) {
            gracesAccordees.incrementAndGet();
            return true;
        }
        gracesRefuseesEcho.incrementAndGet();
        return false;
    }

    public record Snapshot(
            long correctionsEmises,
            long correctionsSansAccuse,
            long accusesRecus,
            long accusesOrphelins,
            long gracesAccordees,
            long gracesRefuseesEcho,
            long gracesEchoNonVerifiable) {

        /**
         * Within one update, each unchecked counter moves only together with a checked one
         * (sansAccuse with correctionsEmises, orphelins with accusesRecus, echoNonVerifiable with
         * gracesAccordees), so these four suffice.
         */
        public boolean vide() {
            return correctionsEmises == 0 && accusesRecus == 0
                    && gracesAccordees == 0 && gracesRefuseesEcho == 0;
        }

        public String text() {
            return "corrections=" + correctionsEmises
                    + " sansAccuse=" + correctionsSansAccuse
                    + " accuses=" + accusesRecus
                    + " orphelins=" + accusesOrphelins
                    + " graces=" + gracesAccordees
                    + " refuseesEcho=" + gracesRefuseesEcho
                    + " echoNonVerifiable=" + gracesEchoNonVerifiable;
        }
    }

    /**
     * Each counter is swapped to zero on its own, so an update that races the snapshot can be
     * split between this snapshot and the next.
     */
    public Snapshot snapshotAndReset() {
        return new Snapshot(
                correctionsEmises.getAndSet(0),
                correctionsSansAccuse.getAndSet(0),
                accusesRecus.getAndSet(0),
                accusesOrphelins.getAndSet(0),
                gracesAccordees.getAndSet(0),
                gracesRefuseesEcho.getAndSet(0),
                gracesEchoNonVerifiable.getAndSet(0));
    }
}
