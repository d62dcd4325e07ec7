package fr.bravelin.engine.combat;

import java.util.OptionalDouble;

/**
 * Garde d'admissibilité du détecteur de cône angulaire. Pur Java, sans classe Minecraft.
 *
 * <p>Les grâces passent par {@link AngularSpreadDetector#onHardAbstain()}, les autres abstentions par
 * {@link AngularSpreadDetector#onSoftAbstain()}.</p>
 */
public final class AngularSpreadArbiter {
    /** Marge de base (en blocs) du cône. */
    public static final double EYE_SLACK_BASE = 0.7D;
    /** Butée de la part knockback de la marge. */
    public static final double KB_SLACK_CAP = 1.0D;
    /** Saut d'une position à l'autre (en blocs) au-delà duquel le déplacement est jugé anormal. */
    public static final double BIG_STEP_BLOCKS = 1.0D;
    /** Durée de grâce après un saut > {@link #BIG_STEP_BLOCKS}. */
    public static final long BIG_STEP_GRACE_MILLIS = 500L;

    private AngularSpreadArbiter() {
    }

    /**
     * Juge (ou s'abstient de juger) un coup d'épée et met le détecteur à jour.
     *
     * @param now                      heure du coup (ms).
     * @param targetId                 identifiant de la cible frappée.
     * @param joinTime                 heure d'arrivée de l'attaquant sur le serveur (ms).
     * @param lastMovementResetMillis  dernière réinitialisation de mouvement.
     * @param lastVelocityTime         dernière impulsion reçue.
     * @param lastVelocityKbMag        magnitude horizontale de l'impulsion la plus récente (blocs).
     * @param lastCombatBigStepMillis  dernier saut > {@link #BIG_STEP_BLOCKS} observé au fil de combat.
     * @param eyeUsable                œil de l'attaquant utilisable.
     * @param eyeFreshMillis           heure de la dernière position attaquant du fil de combat.
     * @param combatLastX              position X de l'attaquant.
     * @param combatLastZ              position Z de l'attaquant.
     * @param rotations                rotations de l'attaquant (vide ⇒ abstention).
     * @param snapshot                 historiques de hitbox des entités suivies.
     * @param detector                 machine à états, modifiée en place.
     */
    public static AngularSpreadVerdict onHit(long now, int targetId, long joinTime, long lastMovementResetMillis,
                                             long lastVelocityTime, double lastVelocityKbMag,
                                             long lastCombatBigStepMillis, boolean eyeUsable, long eyeFreshMillis,
                                             double combatLastX, double combatLastZ, RotationHistory rotations,
                                             EntityHistorySnapshot snapshot, AngularSpreadDetector detector) {
        return onHit(now, targetId, joinTime, lastMovementResetMillis, lastVelocityTime, lastVelocityKbMag,
                lastCombatBigStepMillis, eyeUsable, eyeFreshMillis, combatLastX, combatLastZ, rotations,
                snapshot, detector, null);
    }

    /** Surcharge avec ombre d'observatoire : {@code shadow==null} équivaut à la méthode ci-dessus, sans aucun
     * changement de comportement. */
    public static AngularSpreadVerdict onHit(long now, int targetId, long joinTime, long lastMovementResetMillis,
                                             long lastVelocityTime, double lastVelocityKbMag,
                                             long lastCombatBigStepMillis, boolean eyeUsable, long eyeFreshMillis,
                                             double combatLastX, double combatLastZ, RotationHistory rotations,
                                             EntityHistorySnapshot snapshot, AngularSpreadDetector detector,
                                             AngularSpreadShadowStats shadow) {
        // Grâces (abstention dure) : réinitialisation de mouvement, arrivée, grand saut récent.
        boolean graceReset = now - lastMovementResetMillis <= 500L;
        // Grace windows are inclusive: exactly 500 ms or 3000 ms still counts.
        boolean graceJoin = now - joinTime <= 3000L;
        boolean bigStepGrace = now - lastCombatBigStepMillis <= BIG_STEP_GRACE_MILLIS;
        if (graceReset || graceJoin || bigStepGrace) {
            // Precedence is reset, then join, then big step. Only one motif is recorded per hit.
            AngularSpreadAbstention cause = graceReset ? AngularSpreadAbstention.GRACE_RESET
                    : graceJoin ? AngularSpreadAbstention.GRACE_JOIN
                    : AngularSpreadAbstention.GRACE_BIG_STEP;
            return abstenir(detector.onHardAbstain(), shadow, now, cause);
        }

        // Abstentions ordinaires : œil, fraîcheur de position, rotations, puis cible.
        if (!eyeUsable) {
            return abstenir(detector.onSoftAbstain(), shadow, now, AngularSpreadAbstention.OEIL_INUTILISABLE);
        }
        if (now - eyeFreshMillis > 300L) {
            return abstenir(detector.onSoftAbstain(), shadow, now, AngularSpreadAbstention.POSITION_PERIMEE);
        }
        // An empty rotation history is refused here, so detector.onHit is never reached without a
        // rotation.
        if (rotations.size() == 0) {
            return abstenir(detector.onSoftAbstain(), shadow, now, AngularSpreadAbstention.ROTATION_INCONNUE);
        }
        EntityHitboxHistory targetHistory = snapshot.get(targetId);
        if (targetHistory == null) {
            return abstenir(detector.onSoftAbstain(), shadow, now, AngularSpreadAbstention.VICTIME_NON_SUIVIE);
        }
        // Same 500 ms window as the aim angle detector. Both the sanity distance and the wedge use
        // it.
        long histoSince = now - 500L;
        // Horizontal distance only: Y plays no part in this detector.
        OptionalDouble horizontalDistance = targetHistory.minHorizontalDistance(combatLastX, combatLastZ, histoSince, now,
                0.1);
        if (horizontalDistance.isEmpty() || horizontalDistance.getAsDouble() > 48.0) {
            return abstenir(detector.onSoftAbstain(), shadow, now,
                    AngularSpreadAbstention.PLAFOND_SANITE);
        }

        // Marge élargie : base + 0,1 de marge de hitbox + part knockback de l'impulsion récente.
        double slack = EYE_SLACK_BASE + 0.1
                + (now - lastVelocityTime <= 500L
                        ? Math.min(Math.max(0.0D, lastVelocityKbMag), KB_SLACK_CAP) : 0.0D);
        YawWedge wedge = AngularSpreadGeometry.wedge(combatLastX, combatLastZ, targetHistory, histoSince, now, slack);
        // A null wedge is the geometry's signal that no cone could be computed for this window.
        if (wedge == null) {
            return abstenir(detector.onSoftAbstain(), shadow, now,
                    AngularSpreadAbstention.WEDGE_INCALCULABLE);
        }

        // Only this path calls detector.onHit. Every other path goes through one of the abstain
        // methods.
        AngularSpreadVerdict verdict = detector.onHit(now, targetId, wedge, rotations);
        if (shadow != null) {
            shadow.onCoup(AngularSpreadAbstention.AUCUNE, verdict.spreadDeg(), verdict.distinctTargets(), verdict.streak(),
                    verdict.flagged(), now);
        }
        return verdict;
    }

    /** Enregistre l'abstention dans l'ombre (si présente) et renvoie le verdict du détecteur. */
    private static AngularSpreadVerdict abstenir(AngularSpreadVerdict verdict, AngularSpreadShadowStats shadow,
                                                 long now, AngularSpreadAbstention motif) {
        if (shadow != null) {
            // Abstentions are recorded with zero spread, zero targets and zero streak. Only the
            // flag comes from the detector.
            shadow.onCoup(motif, 0.0D, 0, 0, verdict.flagged(), now);
        }
        return verdict;
    }
}
