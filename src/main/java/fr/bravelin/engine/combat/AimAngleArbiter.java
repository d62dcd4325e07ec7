package fr.bravelin.engine.combat;

import fr.bravelin.engine.world.Aabb;

import java.util.OptionalDouble;

/**
 * Garde d'admissibilité du détecteur d'angle de visée. Pur Java, sans classe Minecraft.
 *
 * <p>Chaque coup non jugé reçoit un motif ({@link AimAngleAbstention}), transmis à l'ombre d'observatoire
 * lorsqu'elle est fournie.</p>
 */
public final class AimAngleArbiter {
    /** Seuil d'angle (°) au-delà duquel un coup compte pour le tampon. */
    public static final double ANGLE_THRESHOLD_DEG = 45.0;
    /** Coups consécutifs au-dessus du seuil nécessaires à un flag. */
    public static final int FLAG_STREAK = 6;
    /** Nombre minimal de cibles visées de façon plausible (sous le seuil) pour s'abstenir pour foule. */
    public static final int CROWD_MIN_PLAUSIBLE = 2;

    /** Hauteurs d'œil sondées au-dessus des pieds. */
    private static final double[] EYE_HEIGHTS = {1.62, 1.27, 0.40};

    private AimAngleArbiter() {
    }

    /**
     * Juge (ou s'abstient de juger) un coup d'épée et met le {@link AimAngleDetector} à jour. Ce chemin
     * produit toujours un {@link AimAngleVerdict}, y compris en cas d'abstention.
     *
     * <p><b>ROTATION_INCONNUE</b> : {@link RotationHistory#size()} égal à 0.</p>
     *
     * <p><b>Candidat</b> : parmi les rotations de la fenêtre, celle de plus petit angle contre la cible
     * réellement frappée.</p>
     *
     * @param now                     heure du coup (ms).
     * @param targetId                identifiant de la cible frappée.
     * @param joinTime                heure d'arrivée de l'attaquant sur le serveur (ms).
     * @param lastMovementResetMillis dernière réinitialisation de mouvement.
     * @param lastVelocityTime        dernière impulsion reçue.
     * @param eyeUsable               œil de l'attaquant utilisable.
     * @param eyeFreshMillis          heure de la dernière position attaquant du fil de combat.
     * @param combatLastX             position X de l'attaquant.
     * @param combatLastY             position Y de l'attaquant (pieds).
     * @param combatLastZ             position Z de l'attaquant.
     * @param rotations               séquence chronologique des rotations de l'attaquant.
     * @param snapshot                historiques de hitbox des entités suivies.
     * @param detector                machine à états angulaire, modifiée en place.
     */
    public static AimAngleVerdict onHit(long now, int targetId, long joinTime, long lastMovementResetMillis,
                                        long lastVelocityTime, boolean eyeUsable, long eyeFreshMillis,
                                        double combatLastX, double combatLastY, double combatLastZ,
                                        RotationHistory rotations, EntityHistorySnapshot snapshot,
                                        AimAngleDetector detector) {
        return onHit(now, targetId, joinTime, lastMovementResetMillis, lastVelocityTime, eyeUsable, eyeFreshMillis,
                combatLastX, combatLastY, combatLastZ, rotations, snapshot, detector, null);
    }

    /** Surcharge avec ombre d'observatoire : {@code shadow==null} équivaut à la méthode ci-dessus ; sinon les
     * compteurs de l'ombre sont mis à jour. */
    public static AimAngleVerdict onHit(long now, int targetId, long joinTime, long lastMovementResetMillis,
                                        long lastVelocityTime, boolean eyeUsable, long eyeFreshMillis,
                                        double combatLastX, double combatLastY, double combatLastZ,
                                        RotationHistory rotations, EntityHistorySnapshot snapshot,
                                        AimAngleDetector detector, AimAngleShadowStats shadow) {
        // Grâce : 500 ms après une réinitialisation de mouvement ou une impulsion, 3 s après l'arrivée.
        boolean graceMovement = now - lastMovementResetMillis <= 500L
                || now - lastVelocityTime <= 500L;
        // Both grace checks are inclusive: a hit exactly 500 ms after a reset, or exactly 3000 ms
        // after joining, still gets grace. A timestamp later than now gives a negative difference,
        // which also counts as grace.
        boolean graceJoin = now - joinTime <= 3000L;
        boolean eyeUnusable = !eyeUsable;
        // Position attaquant du fil de combat plus ancienne que 300 ms.
        boolean attackerPosStale = now - eyeFreshMillis > 300L;

        // The motif follows a fixed precedence: grace, then unusable eye, then stale position. A
        // hit that meets several conditions is still counted once, under the first one.
        if (graceMovement || graceJoin || eyeUnusable || attackerPosStale) {
            AimAngleAbstention reason = graceMovement || graceJoin ? AimAngleAbstention.GRACE
                    : eyeUnusable ? AimAngleAbstention.OEIL_INUTILISABLE : AimAngleAbstention.POSITION_PERIMEE;
            // Passe par la porte d'abstention du détecteur (remise à zéro du tampon).
            AimAngleVerdict verdict = detector.onHit(0.0, ANGLE_THRESHOLD_DEG, true, FLAG_STREAK);
            if (shadow != null) {
                shadow.onCoup(reason, 0.0, verdict.flagged(), now);
            }
            return verdict;
        }

        // Fenêtre de 500 ms avant le coup.
        long windowStart = now - 500L;
        int total = rotations.size();
        // This check must come before the backward walk below, which reads timeAt(total - 1).
        if (total == 0) {
            AimAngleVerdict verdict = detector.onHit(0.0, ANGLE_THRESHOLD_DEG, true, FLAG_STREAK);
            if (shadow != null) {
                shadow.onCoup(AimAngleAbstention.ROTATION_INCONNUE, 0.0, verdict.flagged(), now);
            }
            return verdict;
        }
        // Première rotation dans la fenêtre.
        int firstCandidate = total - 1;
        // Walks back while the previous rotation is still inside the window. Example: times 100,
        // 400, 700, 900 with now=1000 (windowStart=500). The walk starts at index 3 and stops at
        // index 2, because 400 < 500.
        while (firstCandidate > 0 && rotations.timeAt(firstCandidate - 1) >= windowStart) {
            firstCandidate--;
        }
        // Continuing the example, index 2 (time 700) is in the window, so index 1 (time 400) is
        // also taken. That rotation was still in effect at 500. If every rotation is older than
        // the window, only the last one is used.
        if (firstCandidate > 0 && rotations.timeAt(firstCandidate) >= windowStart) {
            firstCandidate--; // inclut aussi la rotation en vigueur au début de la fenêtre.
        }

        // Distance œil-hitbox (élargie de 0,1) de la cible sur la fenêtre : absente ou au-delà de 48 blocs,
        // aucun jugement.
        EntityHitboxHistory targetHistory = snapshot.get(targetId);
        if (targetHistory == null) {
            AimAngleVerdict verdict = detector.onHit(0.0, ANGLE_THRESHOLD_DEG, true, FLAG_STREAK);
            if (shadow != null) {
                shadow.onCoup(AimAngleAbstention.VICTIME_NON_SUIVIE, 0.0, verdict.flagged(), now);
            }
            return verdict;
        }
        // Only the standing eye height (1.62) is used for this sanity distance. The 0.1 expansion
        // matches the box expansion in minGap.
        OptionalDouble eyeDistance = targetHistory.minEyeDistance(combatLastX, combatLastY + EYE_HEIGHTS[0], combatLastZ, windowStart,
                now, 0.1);
        if (eyeDistance.isEmpty() || eyeDistance.getAsDouble() > 48.0) {
            AimAngleVerdict verdict = detector.onHit(0.0, ANGLE_THRESHOLD_DEG, true, FLAG_STREAK);
            if (shadow != null) {
                shadow.onCoup(AimAngleAbstention.PLAFOND_SANITE, 0.0, verdict.flagged(), now);
            }
            return verdict;
        }

        // Meilleure rotation de la fenêtre contre la hitbox de la cible frappée.
        double targetGap = minGap(rotations, firstCandidate, combatLastX, combatLastY, combatLastZ, targetHistory,
                windowStart, now);
        // NaN means the target has no sample timed inside [windowStart, now].
        if (Double.isNaN(targetGap)) {
            AimAngleVerdict verdict = detector.onHit(0.0, ANGLE_THRESHOLD_DEG, true, FLAG_STREAK);
            if (shadow != null) {
                shadow.onCoup(AimAngleAbstention.ANGLE_INCALCULABLE, 0.0, verdict.flagged(), now);
            }
            return verdict;
        }
        // Foule : abstention dès la 2e cible visée de façon plausible sous le seuil.
        if (targetGap > ANGLE_THRESHOLD_DEG) {
            int plausible = 0;
            for (EntityHitboxHistory history : snapshot.histories()) {
                // Only samples inside the 500 ms window count. The struck target's window samples
                // give targetGap, which is above the threshold, so it is never counted here.
                double gap = minGap(rotations, firstCandidate, combatLastX, combatLastY, combatLastZ, history,
                        windowStart, now);
                if (Double.isNaN(gap)) {
                    continue;
                }
                // ++plausible runs only when gap is at or below the threshold, so only plausible
                // histories are counted. The method returns at the second one.
                if (gap <= ANGLE_THRESHOLD_DEG && ++plausible >= CROWD_MIN_PLAUSIBLE) {
                    AimAngleVerdict verdict = detector.onHit(0.0, ANGLE_THRESHOLD_DEG, true, FLAG_STREAK);
                    if (shadow != null) {
                        shadow.onCoup(AimAngleAbstention.FOULE, 0.0, verdict.flagged(), now);
                    }
                    return verdict;
                }
            }
        }

        // Fewer than CROWD_MIN_PLAUSIBLE plausible targets were found, so the over-threshold or
        // under-threshold gap is judged as it stands.
        AimAngleVerdict verdict = detector.onHit(targetGap, ANGLE_THRESHOLD_DEG, false, FLAG_STREAK);
        if (shadow != null) {
            shadow.onCoup(AimAngleAbstention.AUCUNE, targetGap, verdict.flagged(), now);
            // Écart angulaire « vrai » : dernier regard contre le centre de la dernière boîte de la cible ;
            // sans effet sur le verdict.
            shadow.onEcartVrai(ecartVraiObservatoire(rotations, combatLastX, combatLastY, combatLastZ, targetHistory));
        }
        return verdict;
    }

    /** Écart angulaire « vrai » de l'observatoire : œil debout, dernier regard, centre de la dernière boîte de
     * la cible. {@code -1} si les données manquent. */
    private static double ecartVraiObservatoire(RotationHistory rotations, double footX, double footY, double footZ,
                                                EntityHitboxHistory targetHistory) {
        // -1 is the missing-data value that onEcartVrai discards.
        if (rotations.size() == 0 || targetHistory.size() == 0) {
            return -1.0;
        }
        int r = rotations.size() - 1;
        return AimAngleGeometry.ecartVraiVersCentre(footX, footY + EYE_HEIGHTS[0], footZ,
                AimAngleGeometry.lookX(rotations.yawAt(r), rotations.pitchAt(r)),
                AimAngleGeometry.lookY(rotations.pitchAt(r)),
                AimAngleGeometry.lookZ(rotations.yawAt(r), rotations.pitchAt(r)),
                targetHistory.boxAt(targetHistory.size() - 1));
    }

    /** Angle minimal œil → hitbox élargie, des rotations de {@code firstCandidate} à la dernière, contre les
     * échantillons de la cible sur une plage d'heures. {@link Double#NaN} si aucun échantillon ne convient. */
    private static double minGap(RotationHistory rotations, int firstCandidate, double footX, double footY, double footZ,
                                 EntityHitboxHistory history, long minTime, long maxTime) {
        // NaN stays the result only if no sample falls in [minTime, maxTime]. The first computed
        // gap always replaces it.
        double best = Double.NaN;
        for (int r = rotations.size() - 1; r >= firstCandidate; r--) {
            double dirX = AimAngleGeometry.lookX(rotations.yawAt(r), rotations.pitchAt(r));
            double dirY = AimAngleGeometry.lookY(rotations.pitchAt(r));
            double dirZ = AimAngleGeometry.lookZ(rotations.yawAt(r), rotations.pitchAt(r));
            for (int s = history.size() - 1; s >= 0; s--) {
                long t = history.timeAt(s);
                if (t < minTime || t > maxTime) {
                    continue;
                }
                // Same 0.1 expansion per side as the sanity distance in onHit.
                Aabb box = history.boxAt(s).expand(0.1, 0.1, 0.1);
                // All three eye heights are tried, and the smallest angle over heights, samples
                // and rotations wins.
                for (double eyeHeight : EYE_HEIGHTS) {
                    double gap = AimAngleGeometry.angleToHitbox(footX, footY + eyeHeight, footZ, dirX, dirY, dirZ, box);
                    if (Double.isNaN(best) || gap < best) {
                        best = gap;
                    }
                    // After the early return, a value at or below the threshold may be larger than
                    // the true minimum. Only its side of the threshold is exact, and that side is
                    // all the detector tests.
                    if (best <= ANGLE_THRESHOLD_DEG) {
                        return best; // court-circuit dès qu'une visée sous le seuil existe.
                    }
                }
            }
        }
        return best;
    }
}
