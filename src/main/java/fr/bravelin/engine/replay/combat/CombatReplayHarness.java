package fr.bravelin.engine.replay.combat;

import fr.bravelin.engine.combat.AimAngleArbiter;
import fr.bravelin.engine.combat.AimAngleDetector;
import fr.bravelin.engine.combat.AngularSpreadArbiter;
import fr.bravelin.engine.combat.AngularSpreadDetector;
import fr.bravelin.engine.combat.EntityHistorySnapshot;
import fr.bravelin.engine.combat.MultiRotationDetector;
import fr.bravelin.engine.combat.MultiTargetDetector;
import fr.bravelin.engine.combat.ReachArbiter;
import fr.bravelin.engine.combat.ReachDetector;
import fr.bravelin.engine.combat.RotationHistory;
import fr.bravelin.engine.combat.SwingPairDetector;
import fr.bravelin.engine.noslow.NoSlowArbiter;
import fr.bravelin.engine.noslow.NoSlowDetector;
import fr.bravelin.engine.noslow.NoSlowUseSample;
import fr.bravelin.engine.transaction.VelocityBracket;
import fr.bravelin.engine.transaction.VelocityVerdict;
import fr.bravelin.engine.world.Aabb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rejoueur de bout en bout d'un {@link CombatTrace} contre les détecteurs de
 * combat et leurs arbitres statiques.
 *
 * <p>Chaque {@code replay…} renvoie le NOMBRE de flags émis sur la trace.
 */
public final class CombatReplayHarness {

    /**
     * Holder of static replay methods; never instantiated.
     */
    private CombatReplayHarness() {
    }

    /** Fenêtre d'âge de l'historique des entités. */
    private static final long HISTORY_WINDOW_MILLIS = 1000L;

    /** Nombre maximal d'échantillons conservés par entité. */
    private static final int HISTORY_MAX_SAMPLES = 20;

    /** Instant sentinelle « aucune grâce ». */
    private static final long NO_GRACE_INSTANT = -(1L << 62);

    /** Identifiant de transaction utilisé pour armer et acquitter le bracket velocity. */
    private static final int ID_TRANSACTION_REJEU = -1;

    /**
     * The three onHit replays all take eye usability from ReachArbiter through this one call.
     */
    private static boolean eyeUsable(boolean hasAttackerPos, long lastInVehicleMillis, long eyeBaseMillis) {
        return ReachArbiter.isEyeUsable(hasAttackerPos, lastInVehicleMillis, eyeBaseMillis);
    }

    /**
     * Vrai si l'instant suit de 1000 ms au plus le dernier passage en véhicule.
     */
    private static boolean vehicleEyeTainted(long ts, long lastInVehicleMillis) {
        // With lastInVehicleMillis at NO_GRACE_INSTANT (-2^62), ts - lastInVehicleMillis becomes
        // ts + 2^62. That is far above 1000 and does not overflow for any ts below 2^62, so
        // nothing is tainted before the first Veh. Long.MIN_VALUE would overflow here and taint
        // every event. The bound is inclusive: a Veh at 5000 taints a Pos at 6000 but not one at
        // 6001.
        return ts - lastInVehicleMillis <= ReachArbiter.VEHICLE_EYE_TAINT_MILLIS;
    }

    // ---- killAura (multi-cible) ----------------------------------------------

    /**
     * killAura : chaque {@link CombatEvent.Attack} passe par
     * {@code MultiTargetDetector.onAttack(tick, targetEntityId)}.
     * @return les flags émis sur la trace.
     */
    public static int replayKillAura(CombatTrace trace) {
        // Only Attack events reach this detector; every other event is ignored.
        MultiTargetDetector detector = new MultiTargetDetector();
        int flags = 0;
        for (CombatEvent event : trace.events()) {
            if (event instanceof CombatEvent.Attack atk) {
                if (detector.onAttack(atk.tick(), atk.targetEntityId()).flagged()) {
                    flags++;
                }
            }
        }
        return flags;
    }

    // ---- killAura (sans swing) -----------------------------------------------

    /**
     * killAura sans swing : chaque {@link CombatEvent.Swing} passe par
     * {@code onMainHandSwing}, chaque {@link CombatEvent.Attack} par
     * {@code onAttack} du {@code SwingPairDetector}.
     * @return les flags émis sur la trace.
     */
    public static int replayKillAuraNoSwing(CombatTrace trace) {
        SwingPairDetector detector = new SwingPairDetector();
        int flags = 0;
        for (CombatEvent event : trace.events()) {
            // Swings and attacks are fed in trace order, so reordering them changes the pairing
            // the detector sees. Any other event counts as not flagged.
            boolean flagged = switch (event) {
                case CombatEvent.Swing swg -> detector.onMainHandSwing(swg.tick()).flagged();
                case CombatEvent.Attack atk -> detector.onAttack(atk.tick()).flagged();
                default -> false;
            };
            if (flagged) {
                flags++;
            }
        }
        return flags;
    }

    // ---- reach (onHit) -------------------------------------------------------

    /**
     * reach : {@link CombatEvent.EntityPos} alimente l'historique des entités
     * (un tick est persisté dès qu'il est clos) ; {@link CombatEvent.Pos} fige
     * la position de l'attaquant, rafraîchie par {@link CombatEvent.Rot} ;
     * chaque {@link CombatEvent.Attack} est évaluée par {@code ReachArbiter.onHit}.
     * @return les flags émis sur la trace.
     */
    public static int replayReach(CombatTrace trace) {
        // The entity history, attacker eye and grace state rebuilt here are repeated in
        // replayAimAngle and replayAngularSpread. A change to one loop must be mirrored in the
        // other two, or the replays stop agreeing.
        ReachDetector detector = new ReachDetector();
        EntityHistorySnapshot snapshot = EntityHistorySnapshot.EMPTY;
        // Null means no entity tick is being collected. Otherwise this holds the boxes of tick
        // pendingTickTs, keyed by entity id, and a repeated id within the same tick replaces the
        // earlier box.
        Map<Integer, Aabb> pendingTick = null;
        long pendingTickTs = 0L;
        // État attaquant transmis à ReachArbiter.onHit ; `attackerX/Y/Z` = dernière
        // position Pos hors teinte véhicule.
        boolean hasAttackerPos = false;
        double attackerX = 0.0D;
        double attackerY = 0.0D;
        double attackerZ = 0.0D;
        long eyeFreshMillis = 0L;   // dernier paquet œil (pos OU rot) frais
        long eyeBaseMillis = 0L;    // dernière position reçue
        // This stays at NO_GRACE_INSTANT until the first VelGrace arrives.
        long lastVelocityTime = NO_GRACE_INSTANT;
        // Dernier instant passager (`CombatEvent.Veh`) — teinte l'œil.
        long lastInVehicleMillis = NO_GRACE_INSTANT;
        int flags = 0;
        List<CombatEvent> events = trace.events();
        for (int i = 0; i < events.size(); i++) {
            CombatEvent event = events.get(i);
            if (event instanceof CombatEvent.EntityPos e) {
                // Un nouvel horodatage clôt le tick précédent (advance).
                if (pendingTick != null && e.ts() != pendingTickTs) {
                    snapshot = EntityHistorySnapshot.advance(
                            snapshot, pendingTick, pendingTickTs, HISTORY_WINDOW_MILLIS, HISTORY_MAX_SAMPLES);
                    pendingTick = null;
                }
                if (pendingTick == null) {
                    pendingTick = new HashMap<>();
                    pendingTickTs = e.ts();
                }
                pendingTick.put(e.entityId(),
                        new Aabb(e.minX(), e.minY(), e.minZ(), e.maxX(), e.maxY(), e.maxZ()));
                continue;
            }
            // Tout non-EntityPos : si le tick entity en cours est complet,
            // persiste-le AVANT de traiter l'événement.
            if (pendingTick != null && captureComplete(events, i, pendingTickTs)) {
                snapshot = EntityHistorySnapshot.advance(
                        snapshot, pendingTick, pendingTickTs, HISTORY_WINDOW_MILLIS, HISTORY_MAX_SAMPLES);
                pendingTick = null;
            }
            switch (event) {
                case CombatEvent.Veh v -> lastInVehicleMillis = v.ts();
                case CombatEvent.Pos p -> {
                    // A tainted Pos drops the eye but leaves the coordinates and eyeBaseMillis as
                    // they were. Only a later untainted Pos sets hasAttackerPos again.
                    if (vehicleEyeTainted(p.ts(), lastInVehicleMillis)) {
                        hasAttackerPos = false;
                        break;
                    }
                    hasAttackerPos = true;
                    attackerX = p.x();
                    attackerY = p.y();
                    attackerZ = p.z();
                    eyeFreshMillis = p.ts();
                    eyeBaseMillis = p.ts();
                }
                case CombatEvent.Rot r -> {
                    // A tainted Rot also drops the eye, and an untainted Rot cannot restore it. It
                    // only refreshes eyeFreshMillis while a position is already held.
                    if (vehicleEyeTainted(r.ts(), lastInVehicleMillis)) {
                        hasAttackerPos = false;
                        break;
                    }
                    if (hasAttackerPos) {
                        eyeFreshMillis = r.ts();
                    }
                }
                case CombatEvent.VelGrace v -> lastVelocityTime = v.ts();
                case CombatEvent.Attack atk -> {
                    // The two NO_GRACE_INSTANT arguments are fed no grace on every replayed hit;
                    // only lastVelocityTime comes from the trace.
                    if (ReachArbiter.onHit(
                            atk.ts(), atk.targetEntityId(), NO_GRACE_INSTANT, NO_GRACE_INSTANT, lastVelocityTime,
                            eyeUsable(hasAttackerPos, lastInVehicleMillis, eyeBaseMillis), eyeFreshMillis,
                            attackerX, attackerY, attackerZ, snapshot, detector).flagged()) {
                        flags++;
                    }
                }
                default -> { /* ignoré */ }
            }
        }
        return flags;
    }

    // ---- aimAngle (onHit) ----------------------------------------------------

    /**
     * aimAngle : même construction d'historique et d'œil que {@link #replayReach},
     * plus l'historique des rotations ({@code Rot}) ; chaque attaque est évaluée
     * par {@code AimAngleArbiter.onHit}.
     */
    public static int replayAimAngle(CombatTrace trace) {
        AimAngleDetector detector = new AimAngleDetector();
        RotationHistory rotations = new RotationHistory();
        EntityHistorySnapshot snapshot = EntityHistorySnapshot.EMPTY;
        Map<Integer, Aabb> pendingTick = null;
        long pendingTickTs = 0L;
        // Même état attaquant que replayReach, transmis à AimAngleArbiter.onHit.
        boolean hasAttackerPos = false;
        double attackerX = 0.0D;
        double attackerY = 0.0D;
        double attackerZ = 0.0D;
        long eyeFreshMillis = 0L;
        long eyeBaseMillis = 0L;
        long lastVelocityTime = NO_GRACE_INSTANT;
        long lastInVehicleMillis = NO_GRACE_INSTANT;
        int flags = 0;
        List<CombatEvent> events = trace.events();
        for (int i = 0; i < events.size(); i++) {
            CombatEvent event = events.get(i);
            if (event instanceof CombatEvent.EntityPos e) {
                if (pendingTick != null && e.ts() != pendingTickTs) {
                    snapshot = EntityHistorySnapshot.advance(
                            snapshot, pendingTick, pendingTickTs, HISTORY_WINDOW_MILLIS, HISTORY_MAX_SAMPLES);
                    pendingTick = null;
                }
                if (pendingTick == null) {
                    pendingTick = new HashMap<>();
                    pendingTickTs = e.ts();
                }
                pendingTick.put(e.entityId(),
                        new Aabb(e.minX(), e.minY(), e.minZ(), e.maxX(), e.maxY(), e.maxZ()));
                continue;
            }
            if (pendingTick != null && captureComplete(events, i, pendingTickTs)) {
                snapshot = EntityHistorySnapshot.advance(
                        snapshot, pendingTick, pendingTickTs, HISTORY_WINDOW_MILLIS, HISTORY_MAX_SAMPLES);
                pendingTick = null;
            }
            switch (event) {
                case CombatEvent.Rot r -> {
                    // Empile l'angle ; l'œil n'est rafraîchi que hors teinte véhicule
                    // et si une position réelle a déjà été reçue.
                    rotations.add(r.yaw(), r.pitch(), r.ts());
                    if (vehicleEyeTainted(r.ts(), lastInVehicleMillis)) {
                        hasAttackerPos = false;
                        break;
                    }
                    if (hasAttackerPos) {
                        eyeFreshMillis = r.ts();
                    }
                }
                case CombatEvent.Veh v -> lastInVehicleMillis = v.ts();
                case CombatEvent.Pos p -> {
                    if (vehicleEyeTainted(p.ts(), lastInVehicleMillis)) {
                        hasAttackerPos = false;
                        break;
                    }
                    hasAttackerPos = true;
                    attackerX = p.x();
                    attackerY = p.y();
                    attackerZ = p.z();
                    eyeFreshMillis = p.ts();
                    eyeBaseMillis = p.ts();
                }
                case CombatEvent.VelGrace v -> lastVelocityTime = v.ts();
                case CombatEvent.Attack atk -> {
                    if (AimAngleArbiter.onHit(atk.ts(), atk.targetEntityId(), NO_GRACE_INSTANT, NO_GRACE_INSTANT,
                            lastVelocityTime,
                            eyeUsable(hasAttackerPos, lastInVehicleMillis, eyeBaseMillis), eyeFreshMillis,
                            attackerX, attackerY, attackerZ, rotations, snapshot, detector).flagged()) {
                        flags++;
                    }
                }
                default -> { /* ignoré */ }
            }
        }
        return flags;
    }

    // ---- angularSpread (onHit) -----------------------------------------------

    /**
     * angularSpread : {@code Rot} (historique) ; {@code Pos} (œil XZ + pas
     * horizontal > 1 bloc ⇒ lastBigStepMillis, jamais au premier Pos) ;
     * {@code VelGrace} (instant et magnitude du knockback) ; {@code EntityPos}
     * (capture). Chaque attaque est évaluée par {@code AngularSpreadArbiter.onHit}.
     */
    public static int replayAngularSpread(CombatTrace trace) {
        AngularSpreadDetector detector = new AngularSpreadDetector();
        RotationHistory rotations = new RotationHistory();
        EntityHistorySnapshot snapshot = EntityHistorySnapshot.EMPTY;
        Map<Integer, Aabb> pendingTick = null;
        long pendingTickTs = 0L;
        boolean hasAttackerPos = false;
        boolean hasBigStepRef = false;
        double attackerX = 0.0D;
        double attackerZ = 0.0D;
        long eyeFreshMillis = 0L;
        long eyeBaseMillis = 0L;
        long lastVelocityTime = NO_GRACE_INSTANT;
        double lastVelocityKbMag = 0.0D;
        long lastBigStepMillis = NO_GRACE_INSTANT;
        long lastInVehicleMillis = NO_GRACE_INSTANT;
        int flags = 0;
        List<CombatEvent> events = trace.events();
        for (int i = 0; i < events.size(); i++) {
            CombatEvent event = events.get(i);
            if (event instanceof CombatEvent.EntityPos e) {
                if (pendingTick != null && e.ts() != pendingTickTs) {
                    snapshot = EntityHistorySnapshot.advance(
                            snapshot, pendingTick, pendingTickTs, HISTORY_WINDOW_MILLIS, HISTORY_MAX_SAMPLES);
                    pendingTick = null;
                }
                if (pendingTick == null) {
                    pendingTick = new HashMap<>();
                    pendingTickTs = e.ts();
                }
                pendingTick.put(e.entityId(),
                        new Aabb(e.minX(), e.minY(), e.minZ(), e.maxX(), e.maxY(), e.maxZ()));
                continue;
            }
            if (pendingTick != null && captureComplete(events, i, pendingTickTs)) {
                snapshot = EntityHistorySnapshot.advance(
                        snapshot, pendingTick, pendingTickTs, HISTORY_WINDOW_MILLIS, HISTORY_MAX_SAMPLES);
                pendingTick = null;
            }
            switch (event) {
                case CombatEvent.Rot r -> {
                    rotations.add(r.yaw(), r.pitch(), r.ts());
                    if (vehicleEyeTainted(r.ts(), lastInVehicleMillis)) {
                        hasAttackerPos = false;
                        break;
                    }
                    if (hasAttackerPos) {
                        eyeFreshMillis = r.ts();
                    }
                }
                case CombatEvent.Veh v -> lastInVehicleMillis = v.ts();
                case CombatEvent.Pos p -> {
                    if (vehicleEyeTainted(p.ts(), lastInVehicleMillis)) {
                        hasAttackerPos = false;
                        break;
                    }
                    // Distance mesurée AVANT le remplacement de la position de
                    // référence ; hasBigStepRef = une référence existe déjà.
                    if (hasBigStepRef && Math.hypot(p.x() - attackerX, p.z() - attackerZ) > AngularSpreadArbiter.BIG_STEP_BLOCKS) {
                        lastBigStepMillis = p.ts();
                    }
                    hasAttackerPos = true;
                    hasBigStepRef = true;
                    attackerX = p.x();
                    attackerZ = p.z();
                    eyeFreshMillis = p.ts();
                    eyeBaseMillis = p.ts();
                }
                case CombatEvent.VelGrace v -> {
                    lastVelocityTime = v.ts();
                    // The magnitude is replaced together with the instant on each VelGrace.
                    lastVelocityKbMag = v.m();
                }
                case CombatEvent.Attack atk -> {
                    if (AngularSpreadArbiter.onHit(atk.ts(), atk.targetEntityId(),
                            NO_GRACE_INSTANT, NO_GRACE_INSTANT,
                            lastVelocityTime, lastVelocityKbMag, lastBigStepMillis,
                            eyeUsable(hasAttackerPos, lastInVehicleMillis, eyeBaseMillis), eyeFreshMillis, attackerX, attackerZ,
                            rotations, snapshot, detector).flagged()) {
                        flags++;
                    }
                }
                default -> { /* ignoré */ }
            }
        }
        return flags;
    }

    // ---- rotation multiple ---------------------------------------------------

    /**
     * Chaque {@link CombatEvent.Rot} alimente le {@code MultiRotationDetector} ;
     * un {@code tick < 0L} ou un {@code abstain} marque la rotation comme abstention.
     */
    public static int replayMultiRotation(CombatTrace trace) {
        MultiRotationDetector detector = new MultiRotationDetector();
        int flags = 0;
        for (CombatEvent event : trace.events()) {
            if (event instanceof CombatEvent.Rot r) {
                // A tick below zero forces abstention even when the event's own abstain flag is
                // false.
                boolean abstain = r.tick() < 0L || r.abstain();
                if (detector.onRotation(r.tick(), r.yaw(), r.pitch(), r.ts(), abstain).flagged()) {
                    flags++;
                }
            }
        }
        return flags;
    }

    /** Vrai si le prochain {@link CombatEvent.EntityPos} après {@code fromIndex}
     *  appartient à un autre tick, ou s'il n'y en a plus : le tick entity en
     *  cours est alors complet. */
    private static boolean captureComplete(List<CombatEvent> events, int fromIndex, long pendingTs) {
        // Only the next EntityPos matters; other events in between are skipped. Reaching the end
        // returns true, so the last tick is committed before any trailing events are handled.
        for (int j = fromIndex + 1; j < events.size(); j++) {
            if (events.get(j) instanceof CombatEvent.EntityPos e) {
                return e.ts() != pendingTs;
            }
        }
        return true;
    }

    // ---- velocity (VelocityBracket) ------------------------------------------

    /**
     * velocity : {@code Velocity} ouvre le bracket et arme la transaction ;
     * {@code Pong} l'acquitte puis tente l'évaluation ; {@code Pos} échantillonne
     * puis tente l'évaluation.
     */
    public static int replayVelocity(CombatTrace trace) {
        VelocityBracket bracket = new VelocityBracket();
        int flags = 0;
        for (CombatEvent event : trace.events()) {
            VelocityVerdict verdict = switch (event) {
                case CombatEvent.Velocity v -> {
                    // For vx = 3 and vz = 4, expectedH is 5 and the direction is (0.6, 0.8). A
                    // zero horizontal knockback gives direction (0, 0) instead of NaN from 0/0.
                    double expectedH = Math.hypot(v.vx(), v.vz());
                    double dirX = expectedH > 0.0D ? v.vx() / expectedH : 0.0D;
                    double dirZ = expectedH > 0.0D ? v.vz() / expectedH : 0.0D;
                    bracket.open(expectedH, dirX, dirZ, v.ts(), v.abstain());
                    // Every Velocity arms the same id, -1, so a Pong confirms whatever is armed at
                    // that moment, with no matching to a particular Velocity.
                    bracket.armerTransaction(ID_TRANSACTION_REJEU);
                    // Opening never evaluates; verdicts come only from Pong and Pos.
                    yield null;
                }
                case CombatEvent.Pong po -> {
                    bracket.confirmApplied(ID_TRANSACTION_REJEU);
                    yield bracket.tryEvaluate(po.ts());
                }
                case CombatEvent.Pos p -> {
                    bracket.sample(true, p.x(), p.y(), p.z(), false, p.ts());
                    yield bracket.tryEvaluate(p.ts());
                }
                default -> null;
            };
            if (verdict != null && verdict.flagged()) {
                flags++;
            }
        }
        return flags;
    }

    // ---- noSlow (useSeq + NoSlowArbiter) -------------------------------------

    /**
     * noSlow : les {@code UseState} sont indexés par {@code seq} (la dernière
     * version gagne). Chaque {@code Pos} dérive tickDelta et vitesse moyenne
     * depuis le {@code Pos} précédent, résout l'échantillon d'usage et le
     * soumet à {@code NoSlowArbiter.onMove}. Un {@code tick < 0} alimente le
     * détecteur d'un mouvement neutre et efface la position précédente.
     */
    public static int replayNoSlow(CombatTrace trace) {
        // Dernière version du UseState par seq.
        Map<Long, CombatEvent.UseState> useBySeq = new HashMap<>();
        // This first pass covers the whole trace, so a Pos can resolve a UseState recorded after
        // it. With a repeated seq, the last one in trace order wins.
        for (CombatEvent event : trace.events()) {
            if (event instanceof CombatEvent.UseState us) {
                useBySeq.put(us.seq(), us);
            }
        }

        NoSlowDetector detector = new NoSlowDetector();
        boolean hasPrev = false;
        double prevX = 0.0D;
        double prevZ = 0.0D;
        long prevTick = 0L;
        int flags = 0;
        for (CombatEvent event : trace.events()) {
            if (event instanceof CombatEvent.Pos p) {
                // Point sans tick exploitable : mouvement neutre transmis au
                // détecteur, et il ne sert pas de position précédente.
                if (p.tick() < 0L) {
                    // The next Pos starts a fresh window because hasPrev is cleared.
                    detector.onMove(0.0D, Double.MAX_VALUE, true, 1, NoSlowArbiter.FLAG_THRESHOLD);
                    hasPrev = false;
                    continue;
                }
                int tickDelta = NoSlowArbiter.windowTickDelta(hasPrev, p.tick(), prevTick);
                double avgSpeed = NoSlowArbiter.windowAvgSpeed(prevX, prevZ, p.x(), p.z(), tickDelta);

                // A negative useSeq and a seq with no UseState in the trace both give the INACTIVE
                // sample.
                CombatEvent.UseState us = (p.useSeq() >= 0L) ? useBySeq.get(p.useSeq()) : null;
                NoSlowUseSample sample = (us == null)
                        ? NoSlowUseSample.INACTIVE
                        : new NoSlowUseSample(us.seq(), us.active(), us.item(), us.activeTicks(),
                                us.speedScale(), us.ticksSinceExempt(), us.crowded(), us.ts());

                var verdict = NoSlowArbiter.onMove(
                        p.ts(), avgSpeed, tickDelta, p.clientUseActive(), p.clientUseTicks(), sample,
                        p.kbMag(), p.kbTs(), p.graceRemainingMillis(), detector);
                if (verdict.flagged()) {
                    flags++;
                }
                // Only points with tick >= 0 become the previous position.
                hasPrev = true;
                prevX = p.x();
                prevZ = p.z();
                prevTick = p.tick();
            }
        }
        return flags;
    }

}
