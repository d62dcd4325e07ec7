package fr.bravelin.engine.criticals;

import fr.bravelin.engine.nofall.PlayerEnvState;
import fr.bravelin.engine.world.Aabb;
import fr.bravelin.engine.world.WorldSnapshot;

/**
 * Anneau CritGround : fait avancer la série de positions « à fleur de sol ». Le compteur monte à chaque position
 * posée au sol (à moins de {@code FLUSH_TOLERANCE} sous les pieds) et repart à zéro sur grâce, exemption de
 * mouvement, snapshot absent, périmé ou ne couvrant pas la sonde, ou position hors sol.
 */
public final class CritGroundEvaluator {

    private CritGroundEvaluator() {}

    /** Tolérance verticale sous les pieds pour considérer la position au sol. */
    public static final double FLUSH_TOLERANCE = 0.03;

    /** Plancher de la série de flush à partir duquel un crit est une violation. */
    public static final int FLUSH_THRESHOLD = 10;

    /** Hauteur de la boîte de sonde des pieds. */
    public static final double PROBE_HEIGHT = 0.5;

    /** Âge maximal du snapshot accepté. */
    public static final long MAX_SNAPSHOT_AGE_MILLIS = 200;

    /** Plafond de la série publiée. */
    public static final int MAX_STREAK_PUBLIE = 10_000;

    /**
     * @param previousStreak série courante.
     * @return la nouvelle série : {@code previousStreak + 1} (plafonnée à {@code MAX_STREAK_PUBLIE}) si la position
     *         est au sol, {@code 0} sinon.
     */
    public static int advance(int previousStreak, WorldSnapshot snapshot, PlayerEnvState env,
                              double x, double y, double z, long receivedAtMillis, boolean temporalGrace) {
        if (temporalGrace || env.exemptForMotion()) {
            // Abstenu : le compteur repart de zéro.
            return 0;
        }
        long capturedAt = snapshot.capturedAtMillis();
        // The sentinel is tested before subtracting, because receivedAtMillis - Long.MIN_VALUE
        // would overflow to a negative age and pass the check.
        if (capturedAt == WorldSnapshot.NEVER_CAPTURED
                || receivedAtMillis - capturedAt > MAX_SNAPSHOT_AGE_MILLIS) {
            return 0; // snapshot absent ou périmé : le compteur repart de zéro.
        }
        // The probe is 0.6 wide and PROBE_HEIGHT tall, taken at the player's feet.
        Aabb feet = Aabb.player(x, y, z, 0.6, PROBE_HEIGHT);
        // Sonde étendue de FLUSH_TOLERANCE sous les pieds : le snapshot doit la couvrir entièrement.
        Aabb flushed = new Aabb(feet.minX(), feet.minY() - FLUSH_TOLERANCE, feet.minZ(),
                feet.maxX(), feet.maxY(), feet.maxZ());
        if (!snapshot.covers(flushed)) {
            return 0; // snapshot incomplet : le compteur repart de zéro.
        }
        // The ground test uses the unextended feet box with the tolerance. Only the coverage check
        // uses the extended box.
        boolean onGround = snapshot.isOnGround(feet, FLUSH_TOLERANCE);
        if (!onGround) return 0;
        // When previousStreak comes from an earlier call it never exceeds MAX_STREAK_PUBLIE, so
        // the +1 cannot overflow.
        return Math.min(MAX_STREAK_PUBLIE, previousStreak + 1);
    }
}
