package fr.bravelin.engine.combat;

import java.util.OptionalDouble;

/**
 * Arbitre de la reach sous lag à l'instant du coup : la reach est testée contre les positions
 * vécues par la cible dans la fenêtre de latence ({@link #LAG_WINDOW_MILLIS}), via
 * {@code EntityHitboxHistory#minEyeDistance} sur le snapshot figé au coup.
 *
 * <p><b>Pur</b> : tous les temps arrivent en paramètre (jamais {@code System.currentTimeMillis()}).
 * Le verdict est délégué au {@link ReachDetector}, qui ne reçoit qu'un booléen d'abstention.
 *
 * <p><b>Abstentions</b> (jamais de sanction sans preuve), dans cet ordre :
 * <ul>
 *   <li>grâce respawn/téléport : {@code now − lastMovementResetMillis ≤ RESET_GRACE_MILLIS} ;</li>
 *   <li>grâce vélocité : {@code now − lastVelocityTime ≤ VELOCITY_GRACE_MILLIS} ;</li>
 *   <li>grâce post-join : {@code now − joinTime ≤ JOIN_GRACE_MILLIS} ;</li>
 *   <li>œil inutilisable ;</li>
 *   <li>position attaquant trop vieille : {@code now − eyeFreshMillis > MAX_ATTACKER_POS_AGE_MILLIS} ;</li>
 *   <li>cible non suivie par le snapshot ;</li>
 *   <li>aucune position de la cible dans la fenêtre de latence ;</li>
 *   <li>distance au-delà du plafond de sanité {@link #MAX_PLAUSIBLE_EYE_DISTANCE}.</li>
 * </ul>
 * Le motif est transmis à l'ombre {@link ReachShadowStats} si elle est fournie.
 */
public final class ReachArbiter {

    /** Portée maximale du combat. */
    public static final double MAX_REACH = 3.0;

    /** Expansion de la hitbox de la cible. */
    public static final double HITBOX_EXPAND = 0.1;

    /** Tolérance ajoutée à {@link #MAX_REACH} avant de compter un coup comme trop long. */
    public static final double DISTANCE_TOLERANCE = 0.4;

    /** Seuil de flag du gabarit bufferisé {@link ReachDetector}. */
    public static final int FLAG_THRESHOLD = 4;

    /** Fenêtre de latence : la distance minimale est cherchée sur les positions
     * de la cible de {@code now − LAG_WINDOW_MILLIS} à {@code now}. */
    public static final long LAG_WINDOW_MILLIS = 500L;

    /**
     * Âge maximal de la position attaquant : au-delà, le coup n'est pas jugé. Frontière
     * inclusive : exactement cet âge s'évalue encore, une milliseconde de plus abstient.
     */
    public static final long MAX_ATTACKER_POS_AGE_MILLIS = 300L;

    /**
     * Plafond de sanité sur la distance œil→hitbox : au-delà, la donnée est rejetée
     * (abstention) et la distance ramenée à 0.
     */
    public static final double MAX_PLAUSIBLE_EYE_DISTANCE = 48.0;

    /** Durée pendant laquelle l'œil reste inutilisable après un passage en véhicule. */
    public static final long VEHICLE_EYE_TAINT_MILLIS = 1_000L;

    /** Hauteur d'œil standard du joueur debout. */
    public static final double EYE_HEIGHT = 1.62;

    /**
     * Hauteurs d'œil échantillonnées : la plus petite distance obtenue sur l'une d'elles est
     * retenue. Tableau figé (aucune allocation par coup).
     */
    public static final double[] EYE_HEIGHTS = {1.62, 1.27, 0.4};

    /** Grâce post-respawn/téléport. */
    public static final long RESET_GRACE_MILLIS = 500L;

    /** Grâce post-vélocité. */
    public static final long VELOCITY_GRACE_MILLIS = 500L;

    /** Grâce post-join. */
    public static final long JOIN_GRACE_MILLIS = 3_000L;

    /**
     * Holder for constants and static checks only; it is never instantiated.
     */
    private ReachArbiter() {}

    /**
     * Prédicat d'utilisabilité de l'œil : il faut une base d'œil, et le dernier passage en
     * véhicule doit être strictement antérieur à l'instant de cette base.
     */
    public static boolean isEyeUsable(boolean hasEyeBase, long lastInVehicleMillis, long eyeBaseMillis) {
        // Strict comparison: a vehicle exit stamped at the same millisecond as the eye base leaves
        // the eye unusable.
        return hasEyeBase && lastInVehicleMillis < eyeBaseMillis;
    }

    /**
     * Juge un coup au tick {@code now}, sans ombre.
     *
     * @param now                      instant du coup
     * @param targetId                 id de la cible
     * @param joinTime                 instant de join de l'attaquant
     * @param lastMovementResetMillis  dernier respawn/téléport
     * @param lastVelocityTime         dernière vélocité reçue
     * @param eyeUsable                œil de l'attaquant utilisable (cf. {@link #isEyeUsable})
     * @param eyeFreshMillis           instant de la dernière position connue de l'attaquant
     * @param combatLastX/Y/Z          position de l'attaquant servant de base à l'œil
     * @param snapshot                 historique des hitbox figé au coup
     * @param detector                 gabarit bufferisé
     */
    public static ReachVerdict onHit(long now, int targetId, long joinTime, long lastMovementResetMillis,
                                     long lastVelocityTime, boolean eyeUsable, long eyeFreshMillis,
                                     double combatLastX, double combatLastY, double combatLastZ,
                                     EntityHistorySnapshot snapshot, ReachDetector detector) {
        return onHit(now, targetId, joinTime, lastMovementResetMillis, lastVelocityTime, eyeUsable,
                eyeFreshMillis, combatLastX, combatLastY, combatLastZ, snapshot, detector, null);
    }

    /**
     * Variante avec ombre : le motif d'abstention (ou {@link ReachAbstention#AUCUNE}) est
     * transmis à {@code shadow} après le verdict ; {@code shadow} peut être {@code null}.
     */
    public static ReachVerdict onHit(long now, int targetId, long joinTime, long lastMovementResetMillis,
                                     long lastVelocityTime, boolean eyeUsable, long eyeFreshMillis,
                                     double combatLastX, double combatLastY, double combatLastZ,
                                     EntityHistorySnapshot snapshot, ReachDetector detector,
                                     ReachShadowStats shadow) {
        // Every abstention path keeps or puts minDistance back to 0, so the detector and shadow
        // never see a distance for an unjudged hit.
        boolean abstain = false;
        double minDistance = 0.0D;
        ReachAbstention motif = ReachAbstention.AUCUNE;

        // All three graces are inclusive: a teleport 500 ms ago is still graced, at 501 ms the hit
        // is judged. Which grace applied is not kept, so all report GRACE.
        boolean graced = now - lastMovementResetMillis <= RESET_GRACE_MILLIS
                || now - lastVelocityTime <= VELOCITY_GRACE_MILLIS
                || now - joinTime <= JOIN_GRACE_MILLIS;

        // Example: now 1000, eyeFreshMillis 700 gives age 300 and the hit is judged; at 699 the
        // age is 301 and it abstains. A future eyeFreshMillis gives a negative age and is judged.
        long attackerAgeMs = now - eyeFreshMillis;
        boolean positionStale = attackerAgeMs > MAX_ATTACKER_POS_AGE_MILLIS;

        // The nested ternary sets priority: grace beats an unusable eye, which beats a stale
        // position, matching the order in the class doc.
        if (graced || !eyeUsable || positionStale) {
            abstain = true;
            motif = graced ? ReachAbstention.GRACE
                    : !eyeUsable ? ReachAbstention.OEIL_INUTILISABLE
                    : ReachAbstention.POSITION_PERIMEE;
        } else {
            // The snapshot is only read once the cheap checks pass, so a missing target is
            // reported only when no grace or eye motif applies.
            EntityHitboxHistory hbHist = snapshot.get(targetId);
            if (hbHist == null) {
                abstain = true;
                motif = ReachAbstention.VICTIME_NON_SUIVIE;
            } else {
                // Distance minimale sur toutes les hauteurs d'œil, dans la fenêtre de latence.
                long windowFrom = now - LAG_WINDOW_MILLIS;
                // Only the height varies between samples; X and Z stay at the attacker's base
                // position.
                double eyeX = combatLastX;
                double eyeZ = combatLastZ;
                OptionalDouble best = OptionalDouble.empty();
                // The smallest distance over all heights wins, in the attacker's favour: 3.5, 3.2
                // and 3.8 give 3.2. Heights with no sample in the window are skipped.
                for (double eyeHeight : EYE_HEIGHTS) {
                    OptionalDouble candidate = hbHist.minEyeDistance(
                            eyeX, combatLastY + eyeHeight, eyeZ, windowFrom, now, HITBOX_EXPAND);
                    if (candidate.isPresent()
                            && (best.isEmpty() || candidate.getAsDouble() < best.getAsDouble())) {
                        best = candidate;
                    }
                }
                // Empty only when no height found any target position in the window.
                if (best.isEmpty()) {
                    abstain = true;
                    motif = ReachAbstention.HORS_FENETRE_LATENCE;
                } else {
                    minDistance = best.getAsDouble();
                    // Plafond de sanité : une distance aberrante est rejetée sans être jugée.
                    if (minDistance > MAX_PLAUSIBLE_EYE_DISTANCE) {
                        abstain = true;
                        motif = ReachAbstention.PLAFOND_SANITE;
                        minDistance = 0.0D;
                    }
                }
            }
        }

        // The detector is called on abstentions too, so every unjudged hit clears its buffer and
        // breaks a run of long hits.
        ReachVerdict verdict = detector.onHit(minDistance, MAX_REACH, DISTANCE_TOLERANCE,
                abstain, FLAG_THRESHOLD);
        // L'ombre est alimentée après le verdict, jamais à sa place.
        if (shadow != null) {
            // Receives the same minDistance the detector got, which is 0 for every abstention.
            shadow.onCoup(motif, minDistance, verdict.flagged(), now);
        }
        return verdict;
    }
}
