/*
 * Holds the per-player state that the movement, combat, placement and inventory checks read and
 * update. An instance is built once from a Bukkit Player, and callers then change it through
 * setters and helper methods. Violation levels are kept per check name, each beside a decay
 * anchor: addViolation halves a level once for each elapsed half-life before counting the new hit,
 * and forgetViolationsUpTo subtracts an earlier snapshot. Most subsystems own one detector or
 * predictor instance, a last position with a has-position flag, and a client tick counter.
 * resetMovementData clears short-lived movement, streak and placement state, but keeps violations,
 * predictors and per-subsystem positions.
 */
package fr.bravelin.data;

import fr.bravelin.engine.airplace.AirPlaceShadowStats;
import fr.bravelin.engine.badpackets.HeldSlotDetector;
import fr.bravelin.engine.badpackets.SprintToggleDetector;
import fr.bravelin.engine.badpackets.SprintToggleShadowStats;
import fr.bravelin.engine.blink.BlinkShadowStats;
import fr.bravelin.engine.combat.AimAngleDetector;
import fr.bravelin.engine.combat.AimAngleShadowStats;
import fr.bravelin.engine.combat.AngularSpreadDetector;
import fr.bravelin.engine.combat.AngularSpreadShadowStats;
import fr.bravelin.engine.combat.EntityHistorySnapshot;
import fr.bravelin.engine.combat.MultiRotationDetector;
import fr.bravelin.engine.combat.MultiTargetDetector;
import fr.bravelin.engine.combat.ReachArbiter;
import fr.bravelin.engine.combat.ReachDetector;
import fr.bravelin.engine.combat.ReachShadowStats;
import fr.bravelin.engine.combat.RotationHistory;
import fr.bravelin.engine.combat.SwingPairDetector;
import fr.bravelin.engine.combat.SwingPairShadowStats;
import fr.bravelin.engine.corpus.EnTeteSegment;
import fr.bravelin.engine.criticals.CritGroundAttackLatch;
import fr.bravelin.engine.criticals.CritGroundDetector;
import fr.bravelin.engine.criticals.CritGroundShadowStats;
import fr.bravelin.engine.criticals.MultiPositionDetector;
import fr.bravelin.engine.elytra.ElytraEnvState;
import fr.bravelin.engine.elytra.ElytraGlidePredictor;
import fr.bravelin.engine.elytra.ElytraShadowStats;
import fr.bravelin.engine.inventory.InventoryMoveDetector;
import fr.bravelin.engine.inventory.InventoryMoveShadowStats;
import fr.bravelin.engine.jesus.JesusDetector;
import fr.bravelin.engine.motion.HorizontalShadowStats;
import fr.bravelin.engine.motion.HorizontalSpeedPredictor;
import fr.bravelin.engine.motion.VerticalMotionPredictor;
import fr.bravelin.engine.motion.VerticalShadowStats;
import fr.bravelin.engine.nofall.GroundSpoofDetector;
import fr.bravelin.engine.nofall.PlayerEnvState;
import fr.bravelin.engine.noslow.BlockSlowState;
import fr.bravelin.engine.noslow.NoSlowArbiter;
import fr.bravelin.engine.noslow.NoSlowDetector;
import fr.bravelin.engine.noslow.NoSlowKb;
import fr.bravelin.engine.noslow.NoSlowShadowStats;
import fr.bravelin.engine.noslow.NoSlowUseSample;
import fr.bravelin.engine.noslow.SneakSample;
import fr.bravelin.engine.noslow.SneakShadowStats;
import fr.bravelin.engine.noslow.SpeedScaleMemory;
import fr.bravelin.engine.noslow.StuckShadowStats;
import fr.bravelin.engine.noslow.StuckSpeedDetector;
import fr.bravelin.engine.scaffold.PendingPlace;
import fr.bravelin.engine.scaffold.PlaceRateDetector;
import fr.bravelin.engine.scaffold.ScaffoldDetector;
import fr.bravelin.engine.scaffold.ScaffoldShadowStats;
import fr.bravelin.engine.sprint.OmniSprintDetector;
import fr.bravelin.engine.sprint.OmniSprintShadowStats;
import fr.bravelin.engine.step.StepArbiter;
import fr.bravelin.engine.teleport.TeleportAnchor;
import fr.bravelin.engine.tickloop.TickLoopShadowStats;
import fr.bravelin.engine.timer.TimerBalance;
import fr.bravelin.engine.transaction.VelocityShadowStats;
import fr.bravelin.engine.version.FlagsSuspendusStats;
import fr.bravelin.engine.violation.VelocityGrace;
import fr.bravelin.engine.violation.ViolationDecay;
import fr.bravelin.engine.world.AirGrid;
import fr.bravelin.engine.world.ArrayWorldSnapshot;
import fr.bravelin.engine.world.WorldSnapshot;
import fr.bravelin.engine.xray.XrayMiningStats;
import fr.bravelin.record.TraceSink;
import fr.bravelin.record.combat.CombatEventSink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Fields that are volatile or held in an AtomicReference can be read from another thread. The
 * plain fields and maps have no synchronization, so each must be read and written from a single
 * thread.
 */
public class PlayerData {
    
    /**
     * The identity fields are captured once in the constructor. A later name change on the Player
     * is not reflected here.
     */
    private final UUID uuid;
    private final String name;
    private final long joinTime;

    /**
     * Maps a check name to its current level. Every stored level is at least 1: a counter that
     * would reach 0 is removed instead, so a missing key reads as 0.
     */
    private final Map<String, Integer> violations;
    /**
     * Holds the time from which halvings are counted for each check. It is kept in step with
     * violations: whenever a counter is removed, its anchor is removed too.
     */
    private final Map<String, Long> violationDecayAnchorMillis;
    
    // Données de mouvement actuelles
    private double lastX, lastY, lastZ;
    /**
     * Written by the constructor and by updateLocation from the Bukkit Location, not from raw
     * packets.
     */
    private float lastYaw, lastPitch;
    private long lastMoveTime;
    /**
     * Set only through setters. resetMovementData zeroes these together with lastDeltaY and
     * horizontalDistance.
     */
    private double deltaX, deltaY, deltaZ;
    private double lastDeltaY;
    private double horizontalDistance;
    /**
     * Comes from Player.isOnGround. updateLocation shifts the previous value into wasOnGround
     * before reading the new one.
     */
    private boolean onGround;
    private boolean wasOnGround;
    /**
     * Callers increment these counters each tick, and resetMovementData sets them back to 0.
     */
    private int airTicks;
    private int groundTicks;
    private long lastJumpTime;
    private boolean jumped;
    private long lastAttackTime;
    
    /**
     * Holds the raw components of the last setVelocity call. resetMovementData does not clear
     * them.
     */
    private double velocityX, velocityY, velocityZ;
    /**
     * Wall-clock time of the last setVelocity call, 0 until the first one.
     */
    private volatile long lastVelocityTime;
    // Norme horizontale (x, z) du dernier knockback reçu.
    private volatile double lastVelocityKbMag;
    // Fin de la grace Velocity de ce joueur.
    private volatile long velocityGraceUntilMillis;
    
    /**
     * Seeded once from the "observer.alerts" permission. Later permission changes only apply
     * through setAlertsEnabled.
     */
    private boolean alertsEnabled;

    /**
     * Tick counters in this block grow only through their increment methods and are reset by the
     * caller through the setters.
     */
    private boolean wasGliding;
    private int ticksSinceGliding;
    private int ticksSinceJump;

    /**
     * Timestamps start at 0, so the hasRecently... checks below answer false until the first real
     * use is recorded.
     */
    private long lastMaceUseTime;
    private boolean usingMace;
    private long lastRiptideUseTime;
    private boolean usingRiptide;
    private long lastSlimeBounceTime;
    private int ticksSinceSlimeBounce;

    /**
     * Read by hasRecentlyExitedWater, which counts a tick value of 0 as not recent.
     */
    private int ticksSinceWaterExit;
    private boolean wasInWater;

    private int ticksSinceBubbleExit;

    /**
     * Compared against a 5 second window in hasRecentlyChangedArmor.
     */
    private long lastArmorChangeTime;

    /**
     * The count and the timestamp work together in setBlockPlaced and hasRecentlyPlacedBlock.
     */
    private long lastBlockPlaceTime;
    private int blocksPlacedRecently;

    private long lastBlockDamageTime;

    private int ticksSinceVehicleExit;

    /**
     * Built with the default tolerance and burst budget. resetPacketMovementState only asks it to
     * reset and does not clear it directly.
     */
    private final TimerBalance timerBalance = new TimerBalance(TimerBalance.DEFAULT_TOLERANCE_MS, TimerBalance.DEFAULT_BURST_BUDGET_MS);

    /**
     * Both recorders stay null until a setter installs one, so readers must handle null.
     */
    private volatile TraceSink traceRecorder;
    private volatile CombatEventSink combatRecorder;

    /**
     * These start at the EMPTY, VIDE and UNKNOWN constants, so readers see a non-null value unless
     * a setter passes null.
     */
    private volatile WorldSnapshot worldSnapshot = ArrayWorldSnapshot.EMPTY;
    private volatile AirGrid airGrid = AirGrid.VIDE;
    private volatile PlayerEnvState playerEnvState = PlayerEnvState.UNKNOWN;
    /**
     * Owned by this player and never replaced.
     */
    private final GroundSpoofDetector groundSpoofDetector = new GroundSpoofDetector();
    /**
     * Wall-clock millis supplied by the caller. The field is 0 until a moving piston is reported.
     */
    private volatile long lastMovingPistonSeenMillis;

    /**
     * Written only by resetMovementData, with the time of that reset.
     */
    private volatile long lastMovementResetMillis;

    /**
     * Both correction stamps take the caller's clock value, not System.currentTimeMillis.
     */
    private volatile long lastServerCorrectionMillis;

    // Horodatage de la dernière correction serveur portée par une entité.
    private volatile long lastEntityCorrectionMillis;
   
    /**
     * In this group and the step, horizontal, elytra, stuck, jesus and sneak groups below, the
     * last position is paired with a has-position flag because (0, 0, 0) is a valid coordinate.
     * Each subsystem keeps its own copy, so resetting one tick counter leaves the other subsystems
     * untouched.
     */
    private final VerticalMotionPredictor motionPredictor = new VerticalMotionPredictor();
    private double motionLastX, motionLastY, motionLastZ;
    private boolean motionHasLastPosition;
    private int motionClientTicks;

    /**
     * stepCarriedClientTicks collects the ticks that carryStepClientTicks moves out of
     * stepClientTicks. resetStepClientTicks clears both.
     */
    private final StepArbiter stepArbiter = new StepArbiter();
    private double stepLastX, stepLastY, stepLastZ;
    private boolean stepHasLastPosition;
    private int stepClientTicks;
    private int stepCarriedClientTicks;

    /**
     * Owned per player and never replaced.
     */
    private final TeleportAnchor teleportAnchor = new TeleportAnchor();
    /**
     * Holds -1 until a window start is stored, which no real wall-clock timestamp can equal.
     */
    private long teleportAnchorWindowStartMillis = -1L;

    /**
     * Its positions and ticks follow the same pattern as the vertical group, kept in separate
     * fields.
     */
    private final HorizontalSpeedPredictor horizontalSpeedPredictor = new HorizontalSpeedPredictor();
    private double horizontalLastX, horizontalLastY, horizontalLastZ;
    private boolean horizontalHasLastPosition;
    private int horizontalClientTicks;

    /**
     * Collects counts for the horizontal checks, including the unreadable-attribute events routed
     * by incrementMotionAttrIllisible.
     */
    private final HorizontalShadowStats horizontalShadowStats = new HorizontalShadowStats();
    /**
     * A one-way flag: markMotionAttrIllisibleSignaled sets it, and nothing in this class clears
     * it.
     */
    private boolean motionAttrIllisibleSignale;
    /**
     * This group tracks rotation as well as position, each with its own has-flag, so a rotation
     * can be known before a position is, or the other way round.
     */
    private final ElytraGlidePredictor elytraGlidePredictor = new ElytraGlidePredictor();
    private double elytraLastX, elytraLastY, elytraLastZ;
    private boolean elytraHasLastPosition;
    private int elytraClientTicks;
    private float elytraLastYaw;
    private float elytraLastPitch;
    private boolean elytraHasLastRotation;

    /**
     * Set by the caller, and 0 until the first item use is recorded.
     */
    private long elytraLastUseItemMillis;

    // Cache du résultat bedrock : elytraBedrock n'est valide que si elytraBedrockResolved.
    private boolean elytraBedrockResolved;
    private boolean elytraBedrock;

    /**
     * The volatile fields in this block are written by setters with caller-supplied values and
     * read without locking.
     */
    private volatile ElytraEnvState elytraEnvState = ElytraEnvState.UNKNOWN;

    private volatile long lastGlideToggleMillis;

    private volatile long lastSlowFallingSeenMillis;

    /**
     * The stuck group adds a volatile BlockSlowState next to the usual position and tick fields.
     */
    private final StuckSpeedDetector stuckSpeedDetector = new StuckSpeedDetector();
    private final StuckShadowStats stuckShadowStats = new StuckShadowStats();
    /**
     * Starts as UNKNOWN, so a reader sees a defined state before the first update.
     */
    private volatile BlockSlowState blockSlowState = BlockSlowState.UNKNOWN;
    private double stuckLastX, stuckLastY, stuckLastZ;
    private boolean stuckHasLastPosition;
    private int stuckClientTicks;

    /**
     * Volatile flag, false until a caller sets it.
     */
    private volatile boolean overLiquidNoSolidSupport;

    private final JesusDetector jesusDetector = new JesusDetector();
    private double jesusLastX, jesusLastY, jesusLastZ;
    private boolean jesusHasLastPosition;
    private int jesusClientTicks;

    /**
     * Starts as EMPTY and is swapped whole by setEntityHistorySnapshot, so a reader always gets
     * one consistent snapshot.
     */
    private volatile EntityHistorySnapshot entityHistorySnapshot = EntityHistorySnapshot.EMPTY;
    private final ReachDetector reachDetector = new ReachDetector();
    // Execution / MultiTarget
    private final MultiTargetDetector multiTargetDetector = new MultiTargetDetector();
    /**
     * A plain field written and read through the accessors just below.
     */
    private long multiTargetFlagMillis;

    public void setMultiTargetFlagMillis(long millis) { this.multiTargetFlagMillis = millis; }
    public long getMultiTargetFlagMillis() { return multiTargetFlagMillis; }

    private final SwingPairDetector swingPairDetector = new SwingPairDetector();

    private final RotationHistory combatRotationHistory = new RotationHistory();
    private final AimAngleDetector aimAngleDetector = new AimAngleDetector();

    private final AngularSpreadDetector angularSpreadDetector = new AngularSpreadDetector();
    private final MultiRotationDetector multiRotationDetector = new MultiRotationDetector();
    private final MultiPositionDetector multiPositionDetector = new MultiPositionDetector();
    /**
     * Volatile because latchCritGroundStreakAtAttack reads it inside its compare-and-set loop.
     * resetMovementData sets it back to 0.
     */
    private volatile int critGroundFlushStreak;

    /**
     * Cleared by resetMovementData, like the other streaks.
     */
    private int crystalAuraStreak;

    /**
     * Maps an entity id to a transaction id in insertion order. Putting an existing key updates
     * its value without moving it in the eviction order. The map is not synchronized.
     */
    private final LinkedHashMap<Integer, Integer> crystalSpawnTx = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Integer> e) {
            // Checked after each put, so the map holds at most 256 entries. The 257th distinct id
            // evicts the oldest inserted one.
            return size() > CRYSTAUX_SUIVIS_MAX;
        }
    };
    /**
     * A compile-time constant, so the anonymous subclass above can use it even though it is
     * declared later.
     */
    private static final int CRYSTAUX_SUIVIS_MAX = 256;

    /**
     * Starts at EMPTY. latchCritGroundStreakAtAttack updates it with a compare-and-set loop, and
     * consumeCritGroundAttackLatch takes it with getAndSet.
     */
    private final AtomicReference<CritGroundAttackLatch> critGroundAttackLatch =
            new AtomicReference<>(CritGroundAttackLatch.EMPTY);

    private final CritGroundDetector critGroundDetector = new CritGroundDetector();

    /**
     * Last position stored by setCombatLastPosition. Y is kept but is not used by the big-step
     * test.
     */
    private double combatLastX, combatLastY, combatLastZ;
    /**
     * Set by setCombatLastPosition and cleared by invalidateCombatEye. It gates
     * refreshCombatEyeFreshness and is passed to ReachArbiter.isEyeUsable.
     */
    private boolean combatHasEyeBase;
    /**
     * Time of the last stored combat position. refreshCombatEyeFreshness does not move it.
     */
    private long combatEyeBaseMillis;
    /**
     * Starts equal to the base time and can move forward through refreshCombatEyeFreshness while
     * the base is valid.
     */
    private long combatEyeFreshMillis;
    /**
     * A counter that only grows. setNoSlowLastPosition stamps positions with its current value.
     */
    private long combatTick;
    /**
     * Records when a horizontal step above 1.0 was last seen. It is guarded by
     * combatHasBigStepRef, so the first stored position can never count as a step.
     */
    private long lastCombatBigStepMillis;
    private boolean combatHasBigStepRef;
    /**
     * Passed to ReachArbiter.isEyeUsable together with the eye base time.
     */
    private volatile long lastInVehicleMillis;

    /**
     * Starts as INACTIVE and is replaced whole by its setter.
     */
    private volatile NoSlowUseSample noSlowUseSample = NoSlowUseSample.INACTIVE;

    /**
     * Starts as NONE and changes only through updateNoSlowKb's compare-and-set loop.
     */
    private final AtomicReference<NoSlowKb> noSlowKb = new AtomicReference<>(NoSlowKb.NONE);

    /**
     * Starts at -1 so that the first nextNoSlowSeq returns 0.
     */
    private long noSlowSeq = -1;

    /**
     * Plain tick counters set by the no-slow caller.
     */
    private int noSlowActiveTicks;

    private int noSlowTicksSinceExempt;

    /**
     * The sneak path below has its own instance of the same size, so their histories never mix.
     */
    private final SpeedScaleMemory noSlowScaleMemory = new SpeedScaleMemory(NoSlowArbiter.SCALE_MEMORY_TICKS);

    /**
     * Changing the active state through setNoSlowClientUse always restarts the tick count.
     */
    private boolean noSlowClientUseActive;
    private int noSlowClientUseTicks;

    /**
     * Horizontal only. The combat tick stamp records when the position was taken.
     */
    private double noSlowLastX, noSlowLastZ;
    private boolean noSlowHasLastPosition;
    /**
     * The combatTick value passed with the last setNoSlowLastPosition call.
     */
    private long noSlowLastPosCombatTick;

    private final NoSlowDetector noSlowDetector = new NoSlowDetector();
    private final NoSlowShadowStats noSlowShadowStats = new NoSlowShadowStats();

    /**
     * Starts as INACTIVE.
     */
    private volatile SneakSample sneakSample = SneakSample.INACTIVE;
    private int sneakActiveTicks;

    private final SpeedScaleMemory sneakScaleMemory = new SpeedScaleMemory(NoSlowArbiter.SCALE_MEMORY_TICKS);

    /**
     * A plain flag set by its setter.
     */
    private boolean sneakClientShift;

    /**
     * Starts far in the past at half of Long.MIN_VALUE, so now minus this value cannot overflow.
     * With a now near 1.7e12, the difference is about 4.6e18, still below Long.MAX_VALUE. Using
     * Long.MIN_VALUE itself would wrap the difference to a negative number.
     */
    private long lastSneakJumpInputMillis = Long.MIN_VALUE / 2;

    /**
     * Same position pattern as the other subsystems, kept apart from the no-slow fields.
     */
    private double sneakLastX, sneakLastY, sneakLastZ;
    private boolean sneakHasLastPosition;
    private int sneakClientTicks;

    /**
     * Set by the caller. resetMovementData does not clear it.
     */
    private int sneakFlatStreak;

    /**
     * A second NoSlowDetector, separate from noSlowDetector, so sneak samples and item-use samples
     * keep independent state.
     */
    private final NoSlowDetector sneakDetector = new NoSlowDetector();
    private final SneakShadowStats sneakShadowStats = new SneakShadowStats();

    /**
     * Each stats object from here to flagsSuspendus is owned by this player, exposed through a
     * getter, and never replaced or cleared here.
     */
    private final TickLoopShadowStats tickLoopShadowStats = new TickLoopShadowStats();

    private final VelocityShadowStats velocityShadowStats = new VelocityShadowStats();
    private final ReachShadowStats reachShadowStats = new ReachShadowStats();

    private final AimAngleShadowStats aimAngleShadowStats = new AimAngleShadowStats();
    private final SwingPairShadowStats swingPairShadowStats = new SwingPairShadowStats();
    private final AngularSpreadShadowStats angularSpreadShadowStats = new AngularSpreadShadowStats();
    private final CritGroundShadowStats critGroundShadowStats = new CritGroundShadowStats();
    private final AirPlaceShadowStats airPlaceShadowStats = new AirPlaceShadowStats();
    private final BlinkShadowStats blinkShadowStats = new BlinkShadowStats();
    private final ElytraShadowStats elytraShadowStats = new ElytraShadowStats();

    private final InventoryMoveShadowStats inventoryMoveShadowStats = new InventoryMoveShadowStats();
    private final OmniSprintShadowStats omniSprintShadowStats = new OmniSprintShadowStats();
    private final SprintToggleShadowStats sprintToggleShadowStats = new SprintToggleShadowStats();

    /** Flags avalés pendant la suspension des checks (version client non prouvée). */
    private final FlagsSuspendusStats flagsSuspendus = new FlagsSuspendusStats();

    /**
     * Platform codes stored in miningPlatform. Any other int is named like UNKNOWN by
     * nomPlateforme.
     */
    public static final int MINING_PLATFORM_UNKNOWN = 0;
    public static final int MINING_PLATFORM_MODERN_JAVA = 1;
    public static final int MINING_PLATFORM_LEGACY_JAVA = 2;
    public static final int MINING_PLATFORM_BEDROCK = 3;

    /**
     * Volatile, and MINING_PLATFORM_UNKNOWN until a setter stores a code.
     */
    private volatile int miningPlatform = MINING_PLATFORM_UNKNOWN;

    /** Nom d'un code MINING_PLATFORM_* ; un code inconnu se nomme comme UNKNOWN. */
    public static String nomPlateforme(int code) {
        // The names are string literals except for code 0 and unknown codes, which take
        // EnTeteSegment.PLATEFORME_INCONNUE.
        return switch (code) {
            case MINING_PLATFORM_MODERN_JAVA -> "MODERN_JAVA";
            case MINING_PLATFORM_LEGACY_JAVA -> "LEGACY_JAVA";
            case MINING_PLATFORM_BEDROCK -> "BEDROCK";
            default -> EnTeteSegment.PLATEFORME_INCONNUE;
        };
    }

    private final XrayMiningStats xrayMiningStats = new XrayMiningStats();

    private final InventoryMoveDetector inventoryMoveDetector = new InventoryMoveDetector();

    /**
     * Updated both when a screen opens and when the server closes one.
     */
    private volatile long lastInventoryScreenSignalMillis;

    /**
     * Posé uniquement par une clôture côté serveur (noteInventoryScreenClosedByServer) ;
     * une réouverture ne le modifie pas, contrairement à lastInventoryScreenSignalMillis.
     */
    private volatile long lastInventoryScreenCloseMillis;

    /**
     * The detector fields in this block are owned per player and reached only through their
     * getters.
     */
    private final OmniSprintDetector omniSprintDetector = new OmniSprintDetector();

    private final HeldSlotDetector heldSlotDetector = new HeldSlotDetector();

    private final SprintToggleDetector sprintToggleDetector = new SprintToggleDetector();

    /**
     * A running maximum: accumulateNukerMaxPositionsPerTick only raises it, and only its setter
     * can lower it.
     */
    private volatile int nukerMaxPositionsPerTick;

    // Placement en attente, consommé une seule fois.
    private final AtomicReference<PendingPlace> pendingPlace = new AtomicReference<>();

    /**
     * Owned per player. resetMovementData resets scaffoldDetector but not placeRateDetector.
     */
    private final PlaceRateDetector placeRateDetector = new PlaceRateDetector();

    private final ScaffoldDetector scaffoldDetector = new ScaffoldDetector();
    private final ScaffoldShadowStats scaffoldShadowStats = new ScaffoldShadowStats();

    /**
     * Same running-maximum rule as nukerMaxPositionsPerTick.
     */
    private volatile int scaffoldMaxDistinctPerTick;

    /**
     * Returned by getVerticalShadowStats.
     */
    private final VerticalShadowStats verticalShadowStats = new VerticalShadowStats();

    /**
     * Set by marquerBlinkPositionVue and read and cleared by blinkFinDeTick.
     */
    private volatile boolean blinkPositionVueCeTick;
    private volatile int blinkSilenceTicks;
    private volatile boolean blinkInputPendantSilence;
    private volatile double blinkDernierX;
    private volatile double blinkDernierZ;
    /**
     * The largest single horizontal jump seen since the last tick that had a position.
     * blinkFinDeTick zeroes it.
     */
    private volatile double blinkDeplacement;
    /**
     * Stored and returned unchanged. Nothing in this class interprets it.
     */
    private volatile long worldToken;
    /**
     * A pong counter cleared by resetBlinkPongs.
     */
    private volatile int blinkPongsDepuisPosition;

    /**
     * Last pose stored by notePoseGeometrie. poseDeltaRotation keeps its old value when a packet
     * carries no rotation.
     */
    private volatile double poseX;
    private volatile double poseY;
    private volatile double poseZ;
    private volatile float poseYaw;
    private volatile float posePitch;
    private volatile double poseDeltaRotation;

    /**
     * A one-slot pending record. consommerPoseEnAttente only clears the flag, so the values stay
     * readable afterwards.
     */
    private boolean poseEnAttente;
    private double poseVisX;
    private double poseVisY;
    private double poseVisZ;
    private double poseAngleAvant;
    private double poseDeltaRotAvant;

    /**
     * Set by the caller. resetMovementData does not clear it.
     */
    private int placeAngleStreak;

    private int blinkStreak;

    private int airPlaceStreak;

    /**
     * Reads the Player once for identity, the alert permission and the starting location. joinTime
     * and lastMoveTime come from two separate clock reads.
     */
    public PlayerData(Player player) {
        this.uuid = player.getUniqueId();
        this.name = player.getName();
        this.joinTime = System.currentTimeMillis();
        this.violations = new HashMap<>();
        this.violationDecayAnchorMillis = new HashMap<>();
        // Checked only here. Later permission changes do not update the field.
        this.alertsEnabled = player.hasPermission("observer.alerts");
        Location loc = player.getLocation();
        this.lastX = loc.getX();
        this.lastY = loc.getY();
        this.lastZ = loc.getZ();
        this.lastYaw = loc.getYaw();
        this.lastPitch = loc.getPitch();
        this.lastMoveTime = System.currentTimeMillis();
        // wasOnGround stays false until the first updateLocation call.
        this.onGround = player.isOnGround();
    }

    /**
     * Decay runs first, so the old level is reduced before the new hit is counted. The returned
     * level therefore reflects both the decay and the increment.
     */
    public int addViolation(String checkName, long nowMillis, long halfLifeMillis) {
        // Also removes a stray anchor when no counter exists, which lets the putIfAbsent below
        // start a fresh clock.
        decayViolation(checkName, nowMillis, halfLifeMillis);
        int level = violations.merge(checkName, 1, Integer::sum);
        // Only the first violation of a run sets the anchor. Later hits keep the existing anchor
        // so the half-life clock is not restarted.
        violationDecayAnchorMillis.putIfAbsent(checkName, nowMillis);
        return level;
    }

    /**
     * Applies whole half-lives only. When the elapsed time is shorter than one half-life, neither
     * the level nor the anchor changes, so the elapsed time keeps adding up.
     */
    public void decayViolation(String checkName, long nowMillis, long halfLifeMillis) {
        Integer level = violations.get(checkName);
        // No counter means there is nothing to decay. Any leftover anchor is dropped so the two
        // maps stay in step.
        if (level == null) {
            violationDecayAnchorMillis.remove(checkName);
            return;
        }
        Long anchor = violationDecayAnchorMillis.get(checkName);
        // A counter without an anchor starts its clock now, and no decay is applied on this call.
        if (anchor == null) {
            violationDecayAnchorMillis.put(checkName, nowMillis);
            return;
        }
        // The elapsed time is measured from the anchor, not from the last call. Calling this often
        // therefore does not slow the decay.
        long halvings = ViolationDecay.halvings(nowMillis - anchor, halfLifeMillis);
        // No whole half-life has passed yet, so the anchor is left where it is.
        if (halvings <= 0L) {
            return;
        }
        int decayed = ViolationDecay.applyHalvings(level, halvings);
        // A level that decays to 0 removes both entries. getViolations then reads 0, and the next
        // addViolation starts a new anchor.
        if (decayed <= 0) {
            violations.remove(checkName);
            violationDecayAnchorMillis.remove(checkName);
            return;
        }
        // For example, if ViolationDecay.halvings reports 3 for an anchor of 1000 and a half-life
        // of 500, the anchor moves to 2500. If now is 2700, the remaining 200 ms count toward the
        // next halving.
        violations.put(checkName, decayed);
        // L'ancre avance d'un nombre entier de demi-vies pour garder le reste de la période.
        violationDecayAnchorMillis.put(checkName, anchor + halvings * halfLifeMillis);
    }

    /**
     * A half-life of 0 or less turns decay off for every check.
     */
    public void decayAllViolations(long nowMillis, long halfLifeMillis) {
        if (halfLifeMillis > 0L && !violations.isEmpty()) {
            // Iterates over a copy of the keys because decayViolation can remove entries while the
            // loop runs.
            for (String checkName : new ArrayList<>(violations.keySet())) {
                decayViolation(checkName, nowMillis, halfLifeMillis);
            }
        }
    }

    /**
     * Returns the stored level without decay. Call decayViolation first to get a time-adjusted
     * value.
     */
    public int getViolations(String checkName) { return violations.getOrDefault(checkName, 0); }

    /**
     * Sums the stored levels as they are, without applying any decay.
     */
    public int getTotalViolations() {
        return violations.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * An immutable snapshot, suitable as the countersAtBound argument of forgetViolationsUpTo.
     */
    public Map<String, Integer> getViolationsSnapshot() { return Map.copyOf(violations); }

    /**
     * Both maps are cleared together so no anchor outlives its counter.
     */
    public void clearViolations() {
        violations.clear();
        violationDecayAnchorMillis.clear();
    }

    /**
     * Uses the current levels as the bound, so every in-scope counter is reduced by its whole
     * value and removed. The result is true when at least one in-scope counter existed.
     */
    public boolean forgetViolations(Collection<String> checkIds) {
        return forgetViolationsUpTo(checkIds, getViolationsSnapshot()).lowered() > 0;
    }

    /**
     * lowered counts counters that went down. survivors counts in-scope counters left above 0.
     */
    public record CounterPurge(int lowered, int survivors) {
        public static final CounterPurge NONE = new CounterPurge(0, 0);
    }

    // Retire de chaque compteur concerné la valeur qu'il avait dans countersAtBound.
    public CounterPurge forgetViolationsUpTo(Collection<String> checkIds, Map<String, Integer> countersAtBound) {
        // Out-of-scope counters affect neither count.
        int lowered = 0;
        int survivors = 0;
        // Iterates over a copy of the keys because counters can be removed inside the loop.
        for (String key : new ArrayList<>(violations.keySet())) {
            if (!inScope(key, checkIds)) {
                continue;
            }
            int current = violations.getOrDefault(key, 0);
            // A null map or a missing key means there is nothing to subtract. The counter keeps
            // its value and counts as a survivor.
            Integer photo = countersAtBound == null ? null : countersAtBound.get(key);
            int rest = Math.max(0, current - (photo == null ? 0 : photo));
            // With current 7 and a snapshot of 4, the rest is 3: the counter is lowered and
            // survives. With current 3 and a snapshot of 5, the rest is clamped to 0 and the
            // counter is removed.
            if (rest < current) {
                lowered++;
            }
            // The anchor goes with the counter so that a later addViolation starts a fresh clock.
            if (rest <= 0) {
                violations.remove(key);
                violationDecayAnchorMillis.remove(key);
                continue;
            }
            // The anchor is kept, so the decay period already under way continues.
            violations.put(key, rest);
            survivors++;
        }
        return new CounterPurge(lowered, survivors);
    }

    // Une liste nulle ou vide couvre tous les checks.
    private static boolean inScope(String checkId, Collection<String> checkIds) {
        if (checkIds != null && !checkIds.isEmpty()) {
            for (String id : checkIds) {
                if (id.equalsIgnoreCase(checkId)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A mutable copy, unlike the immutable getViolationsSnapshot. Changing it does not affect the
     * counters.
     */
    public Map<String, Integer> getViolationsMap() { return new HashMap<>(violations); }

    /**
     * Clears deltas, air and ground ticks, streaks, blink silence, the pending placement and the
     * crystal transactions. Velocity, the predictors, the per-subsystem last positions and the
     * violation counters are left as they are.
     */
    public void resetMovementData() {
        deltaX = 0.0D;
        deltaY = 0.0D;
        deltaZ = 0.0D;
        lastDeltaY = 0.0D;
        horizontalDistance = 0.0D;
        airTicks = 0;
        groundTicks = 0;
        jumped = false;
        usingMace = false;
        // Only requests a timer reset. TimerBalance decides when the reset takes effect.
        resetPacketMovementState();
        // Stamped after the clearing so readers can tell how recent the reset is.
        lastMovementResetMillis = System.currentTimeMillis();
        // Drops a placement recorded before the reset so it cannot be consumed afterwards.
        pendingPlace.set(null);
        scaffoldDetector.reset();
        critGroundFlushStreak = 0;
        crystalAuraStreak = 0;
        airPlaceStreak = 0;
        blinkStreak = 0;
        blinkSilenceTicks = 0;
        blinkPositionVueCeTick = false;
        blinkInputPendantSilence = false;
        // These two fields are declared further down. -1 marks that no cadence tick has been seen
        // yet.
        useCadenceStreak = 0;
        useCadenceDernierTick = -1L;
        // Empties the map of pending crystal transactions so that consume and peek return null for
        // entities spawned before the reset.
        crystalSpawnTx.clear();
        critGroundAttackLatch.set(CritGroundAttackLatch.EMPTY);
        // Sets both inventory-screen stamps to now, the same as a server-side close.
        noteInventoryScreenClosedByServer();
    }

    public UUID getUuid() { return uuid; }
    public String getName() { return name; }
    public long getJoinTime() { return joinTime; }

    public double getLastX() { return lastX; }
    public void setLastX(double lastX) { this.lastX = lastX; }
    public double getLastY() { return lastY; }
    public void setLastY(double lastY) { this.lastY = lastY; }
    public double getLastZ() { return lastZ; }
    public void setLastZ(double lastZ) { this.lastZ = lastZ; }
    public float getLastYaw() { return lastYaw; }
    public void setLastYaw(float lastYaw) { this.lastYaw = lastYaw; }
    public float getLastPitch() { return lastPitch; }
    public void setLastPitch(float lastPitch) { this.lastPitch = lastPitch; }
    public long getLastMoveTime() { return lastMoveTime; }
    public void setLastMoveTime(long lastMoveTime) { this.lastMoveTime = lastMoveTime; }
    public double getDeltaX() { return deltaX; }
    public void setDeltaX(double deltaX) { this.deltaX = deltaX; }
    public double getDeltaY() { return deltaY; }
    public void setDeltaY(double deltaY) { this.deltaY = deltaY; }
    public double getDeltaZ() { return deltaZ; }
    public void setDeltaZ(double deltaZ) { this.deltaZ = deltaZ; }
    public double getLastDeltaY() { return lastDeltaY; }
    public void setLastDeltaY(double lastDeltaY) { this.lastDeltaY = lastDeltaY; }
    public double getHorizontalDistance() { return horizontalDistance; }
    public void setHorizontalDistance(double horizontalDistance) { this.horizontalDistance = horizontalDistance; }
    public boolean isOnGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean wasOnGround() { return wasOnGround; }
    public void setWasOnGround(boolean wasOnGround) { this.wasOnGround = wasOnGround; }
    public int getAirTicks() { return airTicks; }
    public void setAirTicks(int airTicks) { this.airTicks = airTicks; }
    public void incrementAirTicks() { airTicks++; }
    public int getGroundTicks() { return groundTicks; }
    public void setGroundTicks(int groundTicks) { this.groundTicks = groundTicks; }
    public void incrementGroundTicks() { groundTicks++; }
    public long getLastJumpTime() { return lastJumpTime; }
    public void setLastJumpTime(long lastJumpTime) { this.lastJumpTime = lastJumpTime; }
    public boolean hasJumped() { return jumped; }
    public void setJumped(boolean jumped) { this.jumped = jumped; }
    public long getLastAttackTime() { return lastAttackTime; }
    public void setLastAttackTime(long lastAttackTime) { this.lastAttackTime = lastAttackTime; }

    public double getVelocityX() { return velocityX; }
    public double getVelocityY() { return velocityY; }
    public double getVelocityZ() { return velocityZ; }

    /**
     * Stores the raw components, stamps the time, and arms the normal grace of
     * VELOCITY_GRACE_TICKS ticks.
     */
    public void setVelocity(double x, double y, double z) {
        velocityX = x;
        velocityY = y;
        velocityZ = z;
        // Only the horizontal part counts: x = 0.3, z = 0.4 gives a magnitude of 0.5.
        lastVelocityKbMag = Math.hypot(x, z);
        lastVelocityTime = System.currentTimeMillis();
        // Always the normal length. A longer grace has to be armed separately through
        // armVelocityGrace.
        armVelocityGrace(VELOCITY_GRACE_TICKS);
    }

    public long getLastVelocityTime() { return lastVelocityTime; }
    public double getLastVelocityKbMag() { return lastVelocityKbMag; }

    /**
     * The current deadline is passed to VelocityGrace.extend, which decides how the new grace
     * combines with one already running.
     */
    public void armVelocityGrace(int ticks) {
        velocityGraceUntilMillis = VelocityGrace.extend(velocityGraceUntilMillis, System.currentTimeMillis(), ticks);
    }

    /**
     * Recomputed from the stored deadline and the current clock on every call, with no cached
     * flag.
     */
    public boolean isWaitingForVelocity() {
        return VelocityGrace.active(velocityGraceUntilMillis, System.currentTimeMillis());
    }

    public long getVelocityGraceUntilMillis() { return velocityGraceUntilMillis; }

    public boolean hasAlertsEnabled() { return alertsEnabled; }
    public void setAlertsEnabled(boolean enabled) { this.alertsEnabled = enabled; }

    /**
     * Refreshes the last pose from the Bukkit location and shifts the ground state. The delta
     * fields are not changed.
     */
    public void updateLocation(Player player) {
        Location loc = player.getLocation();
        lastX = loc.getX();
        lastY = loc.getY();
        lastZ = loc.getZ();
        lastYaw = loc.getYaw();
        lastPitch = loc.getPitch();
        lastMoveTime = System.currentTimeMillis();
        // Must run before onGround is overwritten, or both fields would end up holding the new
        // value.
        wasOnGround = onGround;
        onGround = player.isOnGround();
    }

    public boolean wasGliding() { return wasGliding; }
    public void setWasGliding(boolean wasGliding) { this.wasGliding = wasGliding; }
    public int getTicksSinceGliding() { return ticksSinceGliding; }
    public void setTicksSinceGliding(int ticksSinceGliding) { this.ticksSinceGliding = ticksSinceGliding; }
    public void incrementTicksSinceGliding() { ticksSinceGliding++; }
    public int getTicksSinceJump() { return ticksSinceJump; }
    public void setTicksSinceJump(int ticksSinceJump) { this.ticksSinceJump = ticksSinceJump; }
    public void incrementTicksSinceJump() { ticksSinceJump++; }

    public long getLastMaceUseTime() { return lastMaceUseTime; }
    public void setLastMaceUseTime(long lastMaceUseTime) { this.lastMaceUseTime = lastMaceUseTime; }
    public boolean isUsingMace() { return usingMace; }
    public void setUsingMace(boolean usingMace) { this.usingMace = usingMace; }
    /**
     * Uses a 10 s window. With the initial 0 timestamp the difference is huge, so the result is
     * false.
     */
    public boolean hasRecentlyUsedMace() { return System.currentTimeMillis() - lastMaceUseTime < 10000L; }

    public long getLastRiptideUseTime() { return lastRiptideUseTime; }
    public void setLastRiptideUseTime(long lastRiptideUseTime) { this.lastRiptideUseTime = lastRiptideUseTime; }
    public boolean isUsingRiptide() { return usingRiptide; }
    public void setUsingRiptide(boolean usingRiptide) { this.usingRiptide = usingRiptide; }
    public boolean hasRecentlyUsedRiptide() { return System.currentTimeMillis() - lastRiptideUseTime < 8000L; }

    /**
     * Restarts the tick count at 0 and records a non-zero timestamp, which
     * hasRecentlyBouncedOnSlime requires.
     */
    public void setSlimeBounce() {
        lastSlimeBounceTime = System.currentTimeMillis();
        ticksSinceSlimeBounce = 0;
    }
    public void incrementSlimeBounceTicks() { ticksSinceSlimeBounce++; }
    public int getTicksSinceSlimeBounce() { return ticksSinceSlimeBounce; }
    /**
     * The timestamp check stops the initial tick count of 0 from counting as a recent bounce when
     * no bounce ever happened.
     */
    public boolean hasRecentlyBouncedOnSlime() { return lastSlimeBounceTime != 0L && ticksSinceSlimeBounce < 20; }

    public void setWasInWater(boolean wasInWater) { this.wasInWater = wasInWater; }
    public boolean wasInWater() { return wasInWater; }
    public int getTicksSinceWaterExit() { return ticksSinceWaterExit; }
    public void setTicksSinceWaterExit(int ticks) { this.ticksSinceWaterExit = ticks; }
    public void incrementWaterExitTicks() { ticksSinceWaterExit++; }
    /**
     * Ticks 1 to 19 count as recent. A value of 0, including the starting value, does not.
     */
    public boolean hasRecentlyExitedWater() { return ticksSinceWaterExit > 0 && ticksSinceWaterExit < 20; }

    public int getTicksSinceBubbleExit() { return ticksSinceBubbleExit; }
    public void setTicksSinceBubbleExit(int ticks) { this.ticksSinceBubbleExit = ticks; }
    public void incrementBubbleExitTicks() { ticksSinceBubbleExit++; }
    /**
     * Same rule as water, over ticks 1 to 79.
     */
    public boolean hasRecentlyExitedBubbleColumn() { return ticksSinceBubbleExit > 0 && ticksSinceBubbleExit < 80; }

    public long getLastArmorChangeTime() { return lastArmorChangeTime; }
    public void setLastArmorChangeTime(long lastArmorChangeTime) { this.lastArmorChangeTime = lastArmorChangeTime; }
    /**
     * Uses a 5 s window. The initial 0 timestamp gives false.
     */
    public boolean hasRecentlyChangedArmor() { return System.currentTimeMillis() - lastArmorChangeTime < 5000L; }

    /**
     * The count starts again when more than 5 s have passed since the last placement. Placements
     * at 0 s, 1 s and 2 s give 3, and a placement at 8 s sets the count back to 1.
     */
    public void setBlockPlaced() {
        long now = System.currentTimeMillis();
        // The gap is measured before lastBlockPlaceTime is overwritten.
        if (now - lastBlockPlaceTime > 5000L) {
            blocksPlacedRecently = 0;
        }
        lastBlockPlaceTime = now;
        blocksPlacedRecently++;
    }

    /**
     * Three or more recent placements widen the window from 3 s to 10 s.
     */
    public boolean hasRecentlyPlacedBlock() {
        long timeSince = System.currentTimeMillis() - lastBlockPlaceTime;
        // The count is only reset by setBlockPlaced or resetBlocksPlaced, so a burst keeps the
        // wider window until it expires.
        if (blocksPlacedRecently >= 3) {
            return timeSince < 10000L;
        }
        return timeSince < 3000L;
    }

    public int getBlocksPlacedRecently() { return blocksPlacedRecently; }
    public void resetBlocksPlaced() { blocksPlacedRecently = 0; }

    public void setBlockDamage() { lastBlockDamageTime = System.currentTimeMillis(); }
    /**
     * Uses a 1.5 s window. The initial 0 timestamp gives false.
     */
    public boolean isRecentlyMining() { return System.currentTimeMillis() - lastBlockDamageTime < 1500L; }

    public int getTicksSinceVehicleExit() { return ticksSinceVehicleExit; }
    public void setTicksSinceVehicleExit(int ticks) { this.ticksSinceVehicleExit = ticks; }
    public void incrementVehicleExitTicks() { ticksSinceVehicleExit++; }

    public TimerBalance getTimerBalance() { return timerBalance; }
    /**
     * Called from resetMovementData, and can also be called alone to reset only the timer.
     */
    public void resetPacketMovementState() { timerBalance.requestReset(); }

    /**
     * Both getters return null until a recorder is installed.
     */
    public TraceSink getTraceRecorder() { return traceRecorder; }
    public void setTraceRecorder(TraceSink traceRecorder) { this.traceRecorder = traceRecorder; }
    public CombatEventSink getCombatRecorder() { return combatRecorder; }
    public void setCombatRecorder(CombatEventSink combatRecorder) { this.combatRecorder = combatRecorder; }

    /**
     * The setters replace the whole reference, and readers pick up the new object through the
     * volatile field.
     */
    public WorldSnapshot getWorldSnapshot() { return worldSnapshot; }
    public void setWorldSnapshot(WorldSnapshot worldSnapshot) { this.worldSnapshot = worldSnapshot; }
    public AirGrid getAirGrid() { return airGrid; }
    public void setAirGrid(AirGrid airGrid) { this.airGrid = airGrid; }
    public PlayerEnvState getPlayerEnvState() { return playerEnvState; }
    public void setPlayerEnvState(PlayerEnvState playerEnvState) { this.playerEnvState = playerEnvState; }
    public GroundSpoofDetector getGroundSpoofDetector() { return groundSpoofDetector; }

    /**
     * These fields hold wall-clock millis. The correction stamps take the caller's value.
     */
    public long getLastMovementResetMillis() { return lastMovementResetMillis; }
    public long getLastServerCorrectionMillis() { return lastServerCorrectionMillis; }
    /**
     * Overwrites the previous stamp, so only the latest correction is remembered.
     */
    public void noteServerCorrection(long nowMillis) { this.lastServerCorrectionMillis = nowMillis; }
    public long getLastEntityCorrectionMillis() { return lastEntityCorrectionMillis; }
    public void noteEntityCorrection(long nowMillis) { this.lastEntityCorrectionMillis = nowMillis; }
    public long getLastMovingPistonSeenMillis() { return lastMovingPistonSeenMillis; }
    public void setLastMovingPistonSeenMillis(long millis) { this.lastMovingPistonSeenMillis = millis; }

    public VerticalMotionPredictor getMotionPredictor() { return motionPredictor; }
    public boolean hasMotionLastPosition() { return motionHasLastPosition; }
    public double getMotionLastX() { return motionLastX; }
    public double getMotionLastY() { return motionLastY; }
    public double getMotionLastZ() { return motionLastZ; }
    /**
     * Sets the has-position flag. Nothing in this class clears it, so after the first call it
     * stays true; the same holds for every subsystem's setter.
     */
    public void setMotionLastPosition(double x, double y, double z) {
        motionLastX = x; motionLastY = y; motionLastZ = z; motionHasLastPosition = true;
    }
    public int getMotionClientTicks() { return motionClientTicks; }
    public void incrementMotionClientTicks() { motionClientTicks++; }
    public void resetMotionClientTicks() { motionClientTicks = 0; }

    public StepArbiter getStepArbiter() { return stepArbiter; }
    public boolean hasStepLastPosition() { return stepHasLastPosition; }
    public double getStepLastX() { return stepLastX; }
    public double getStepLastY() { return stepLastY; }
    public double getStepLastZ() { return stepLastZ; }
    public void setStepLastPosition(double x, double y, double z) {
        stepLastX = x; stepLastY = y; stepLastZ = z; stepHasLastPosition = true;
    }
    public int getStepClientTicks() { return stepClientTicks; }
    public int getStepCarriedClientTicks() { return stepCarriedClientTicks; }
    public void incrementStepClientTicks() { stepClientTicks++; }
    /**
     * Clears the carried total as well, unlike carryStepClientTicks.
     */
    public void resetStepClientTicks() {
        stepClientTicks = 0;
        stepCarriedClientTicks = 0;
    }
    /**
     * Moves the current count into the carried total. Current 3 and carried 2 become current 0 and
     * carried 5.
     */
    public void carryStepClientTicks() {
        stepCarriedClientTicks += stepClientTicks;
        stepClientTicks = 0;
    }

    public TeleportAnchor getTeleportAnchor() { return teleportAnchor; }
    public long getTeleportAnchorWindowStartMillis() { return teleportAnchorWindowStartMillis; }
    /**
     * Storing -1 brings back the initial value.
     */
    public void setTeleportAnchorWindowStartMillis(long millis) { this.teleportAnchorWindowStartMillis = millis; }

    public ElytraGlidePredictor getElytraGlidePredictor() { return elytraGlidePredictor; }
    public boolean hasElytraLastPosition() { return elytraHasLastPosition; }
    public double getElytraLastX() { return elytraLastX; }
    public double getElytraLastY() { return elytraLastY; }
    public double getElytraLastZ() { return elytraLastZ; }
    public void setElytraLastPosition(double x, double y, double z) {
        elytraLastX = x; elytraLastY = y; elytraLastZ = z; elytraHasLastPosition = true;
    }
    public int getElytraClientTicks() { return elytraClientTicks; }
    public void incrementElytraClientTicks() { elytraClientTicks++; }
    public void resetElytraClientTicks() { elytraClientTicks = 0; }
    public boolean hasElytraLastRotation() { return elytraHasLastRotation; }
    public float getElytraLastYaw() { return elytraLastYaw; }
    public float getElytraLastPitch() { return elytraLastPitch; }
    public void setElytraLastRotation(float yaw, float pitch) {
        elytraLastYaw = yaw; elytraLastPitch = pitch; elytraHasLastRotation = true;
    }
    public long getElytraLastUseItemMillis() { return elytraLastUseItemMillis; }
    public void setElytraLastUseItemMillis(long millis) { this.elytraLastUseItemMillis = millis; }

    // null tant que le résultat n'a pas été mis en cache.
    public Boolean getElytraBedrockCached() {
        // Nothing clears the resolved flag, so once a value is cached it stays for the life of
        // this object.
        return elytraBedrockResolved ? Boolean.valueOf(elytraBedrock) : null;
    }
    /**
     * Stores the value before setting the flag.
     */
    public void setElytraBedrockCached(boolean bedrock) {
        elytraBedrock = bedrock;
        elytraBedrockResolved = true;
    }

    public ElytraEnvState getElytraEnvState() { return elytraEnvState; }
    public void setElytraEnvState(ElytraEnvState state) { this.elytraEnvState = state; }
    public long getLastGlideToggleMillis() { return lastGlideToggleMillis; }
    public void setLastGlideToggleMillis(long millis) { this.lastGlideToggleMillis = millis; }
    public long getLastSlowFallingSeenMillis() { return lastSlowFallingSeenMillis; }
    public void setLastSlowFallingSeenMillis(long millis) { this.lastSlowFallingSeenMillis = millis; }

    public HorizontalSpeedPredictor getHorizontalSpeedPredictor() { return horizontalSpeedPredictor; }
    public HorizontalShadowStats getHorizontalShadowStats() { return horizontalShadowStats; }
    public VerticalShadowStats getVerticalShadowStats() { return verticalShadowStats; }

    /**
     * Forwards to the horizontal stats. The one-shot flag below is kept separately from that
     * count.
     */
    public void incrementMotionAttrIllisible() { horizontalShadowStats.onAttributMouvementIllisible(); }
    /**
     * Lets a caller report the condition once per player while the count above keeps growing.
     */
    public boolean hasSignaledMotionAttrIllisible() { return motionAttrIllisibleSignale; }
    public void markMotionAttrIllisibleSignaled() { this.motionAttrIllisibleSignale = true; }

    public boolean hasHorizontalLastPosition() { return horizontalHasLastPosition; }
    public double getHorizontalLastX() { return horizontalLastX; }
    public double getHorizontalLastY() { return horizontalLastY; }
    public double getHorizontalLastZ() { return horizontalLastZ; }
    public void setHorizontalLastPosition(double x, double y, double z) {
        horizontalLastX = x; horizontalLastY = y; horizontalLastZ = z; horizontalHasLastPosition = true;
    }
    public int getHorizontalClientTicks() { return horizontalClientTicks; }
    public void incrementHorizontalClientTicks() { horizontalClientTicks++; }
    public void resetHorizontalClientTicks() { horizontalClientTicks = 0; }

    public StuckSpeedDetector getStuckSpeedDetector() { return stuckSpeedDetector; }
    public StuckShadowStats getStuckShadowStats() { return stuckShadowStats; }
    public BlockSlowState getBlockSlowState() { return blockSlowState; }
    public void setBlockSlowState(BlockSlowState blockSlowState) { this.blockSlowState = blockSlowState; }
    public boolean hasStuckLastPosition() { return stuckHasLastPosition; }
    public double getStuckLastX() { return stuckLastX; }
    public double getStuckLastY() { return stuckLastY; }
    public double getStuckLastZ() { return stuckLastZ; }
    public void setStuckLastPosition(double x, double y, double z) {
        stuckLastX = x; stuckLastY = y; stuckLastZ = z; stuckHasLastPosition = true;
    }
    public int getStuckClientTicks() { return stuckClientTicks; }
    public void incrementStuckClientTicks() { stuckClientTicks++; }
    public void resetStuckClientTicks() { stuckClientTicks = 0; }

    public boolean isOverLiquidNoSolidSupport() { return overLiquidNoSolidSupport; }
    public void setOverLiquidNoSolidSupport(boolean overLiquidNoSolidSupport) {
        this.overLiquidNoSolidSupport = overLiquidNoSolidSupport;
    }

    public JesusDetector getJesusDetector() { return jesusDetector; }
    public boolean hasJesusLastPosition() { return jesusHasLastPosition; }
    public double getJesusLastX() { return jesusLastX; }
    public double getJesusLastY() { return jesusLastY; }
    public double getJesusLastZ() { return jesusLastZ; }
    public void setJesusLastPosition(double x, double y, double z) {
        jesusLastX = x; jesusLastY = y; jesusLastZ = z; jesusHasLastPosition = true;
    }
    public int getJesusClientTicks() { return jesusClientTicks; }
    public void incrementJesusClientTicks() { jesusClientTicks++; }
    public void resetJesusClientTicks() { jesusClientTicks = 0; }

    public EntityHistorySnapshot getEntityHistorySnapshot() { return entityHistorySnapshot; }
    public void setEntityHistorySnapshot(EntityHistorySnapshot snapshot) { this.entityHistorySnapshot = snapshot; }
    public ReachDetector getReachDetector() { return reachDetector; }
    public RotationHistory getCombatRotationHistory() { return combatRotationHistory; }
    public AimAngleDetector getAimAngleDetector() { return aimAngleDetector; }
    public AngularSpreadDetector getAngularSpreadDetector() { return angularSpreadDetector; }
    public MultiRotationDetector getMultiRotationDetector() { return multiRotationDetector; }
    public MultiPositionDetector getMultiPositionDetector() { return multiPositionDetector; }
    public int getCritGroundFlushStreak() { return critGroundFlushStreak; }

    /**
     * A repeated entity id overwrites the transaction without refreshing its eviction order.
     * Beyond 256 entries, the oldest id is dropped.
     */
    public void rememberCrystalSpawnTransaction(int entityId, int txId) { crystalSpawnTx.put(entityId, txId); }
    /**
     * One-shot: returns null if the id was never stored, was evicted or was already consumed.
     */
    public Integer consumeCrystalSpawnTransaction(int entityId) { return crystalSpawnTx.remove(Integer.valueOf(entityId)); }
    /**
     * Reads without removing, so a later consume still returns the value.
     */
    public Integer peekCrystalSpawnTransaction(int entityId) { return crystalSpawnTx.get(entityId); }

    public double getBlinkDernierX() { return blinkDernierX; }
    public double getBlinkDernierZ() { return blinkDernierZ; }
    /**
     * Overwrites the reference directly. Storing (0, 0) makes the next marquerBlinkPositionVue
     * skip measuring displacement.
     */
    public void setBlinkDernierePosition(double x, double z) {
        blinkDernierX = x;
        blinkDernierZ = z;
    }

    /**
     * Stored and returned unchanged.
     */
    public long getWorldToken() { return worldToken; }
    public void setWorldToken(long worldToken) { this.worldToken = worldToken; }

    /**
     * Cleared only by a blinkFinDeTick call that saw a position, or by resetMovementData.
     */
    public void marquerBlinkInput() { blinkInputPendantSilence = true; }
    public boolean blinkInputPendantSilence() { return blinkInputPendantSilence; }

    // (0, 0) vaut « pas de position précédente » : aucun déplacement n'est alors mesuré.
    public void marquerBlinkPositionVue(double x, double z) {
        // Moving from (10, 0) to (13, 4) gives a distance of 5.
        if (blinkDernierX != 0.0D || blinkDernierZ != 0.0D) {
            double d = Math.hypot(x - blinkDernierX, z - blinkDernierZ);
            // Only raises the value, so it holds the largest single jump within the current
            // silence.
            if (d > blinkDeplacement) {
                blinkDeplacement = d;
            }
        }
        // The new position becomes the reference for the next measurement even when no distance
        // was measured.
        blinkDernierX = x;
        blinkDernierZ = z;
        blinkPositionVueCeTick = true;
    }

    public double getBlinkDeplacement() { return blinkDeplacement; }
    public boolean blinkPositionVueCeTick() { return blinkPositionVueCeTick; }
    public int getBlinkSilenceTicks() { return blinkSilenceTicks; }

    // Renvoie -1 si aucune position n'a été vue ce tick, sinon la durée du silence qui vient de finir.
    public int blinkFinDeTick() {
        // Read, then clear, so each tick starts unmarked. Call this once per tick, after that
        // tick's positions are marked.
        boolean vue = blinkPositionVueCeTick;
        blinkPositionVueCeTick = false;
        // Three empty ticks raise the silence to 1, 2 and 3, and each returns -1. The next tick
        // with a position returns 3.
        if (!vue) {
            blinkSilenceTicks++;
            return -1;
        }
        // The last blink position is not reset, so the next jump is measured from the last seen
        // position.
        int silence = blinkSilenceTicks;
        blinkSilenceTicks = 0;
        // The input flag and the displacement belong to the silence that just ended.
        blinkInputPendantSilence = false;
        blinkDeplacement = 0.0D;
        return silence;
    }

    /**
     * Plain counter helpers: reset sets it to 0 and increment adds 1.
     */
    public int getBlinkPongsDepuisPosition() { return blinkPongsDepuisPosition; }
    public void resetBlinkPongs() { blinkPongsDepuisPosition = 0; }
    public void incrementBlinkPongs() { blinkPongsDepuisPosition++; }

    public int getAirPlaceStreak() { return airPlaceStreak; }
    public void setAirPlaceStreak(int airPlaceStreak) { this.airPlaceStreak = airPlaceStreak; }
    public int getCrystalAuraStreak() { return crystalAuraStreak; }
    public void setCrystalAuraStreak(int crystalAuraStreak) { this.crystalAuraStreak = crystalAuraStreak; }
    public void setCritGroundFlushStreak(int critGroundFlushStreak) { this.critGroundFlushStreak = critGroundFlushStreak; }

    /**
     * Retries until the compare-and-set succeeds, rebuilding the next value from the latest latch
     * and the current streak each time. CritGroundAttackLatch.onAttack may therefore run more than
     * once per call.
     */
    public void latchCritGroundStreakAtAttack(long packetMillis) {
        CritGroundAttackLatch current;
        CritGroundAttackLatch next;
        do {
            current = critGroundAttackLatch.get();
            // The volatile streak is read again on each retry.
            next = CritGroundAttackLatch.onAttack(current, critGroundFlushStreak, packetMillis);
        } while (!critGroundAttackLatch.compareAndSet(current, next));
    }

    /**
     * Takes the latch and leaves EMPTY in one atomic step, so each latched attack is read only
     * once.
     */
    public CritGroundAttackLatch consumeCritGroundAttackLatch() {
        return critGroundAttackLatch.getAndSet(CritGroundAttackLatch.EMPTY);
    }

    public CritGroundDetector getCritGroundDetector() { return critGroundDetector; }

    /**
     * Declared here but also reset by resetMovementData.
     */
    private long useCadenceDernierTick = -1L;
    private int useCadenceStreak;

    public long getUseCadenceDernierTick() { return useCadenceDernierTick; }
    public void setUseCadenceDernierTick(long useCadenceDernierTick) { this.useCadenceDernierTick = useCadenceDernierTick; }
    public int getUseCadenceStreak() { return useCadenceStreak; }
    public void setUseCadenceStreak(int useCadenceStreak) { this.useCadenceStreak = useCadenceStreak; }
    public int getBlinkStreak() { return blinkStreak; }
    public void setBlinkStreak(int blinkStreak) { this.blinkStreak = blinkStreak; }

    public MultiTargetDetector getMultiTargetDetector() { return multiTargetDetector; }
    public SwingPairDetector getSwingPairDetector() { return swingPairDetector; }
    /**
     * Delegates to ReachArbiter with the base flag, the last vehicle time and the base time. The
     * fresh time is not passed.
     */
    public boolean isCombatEyeUsable() {
        return ReachArbiter.isEyeUsable(combatHasEyeBase, lastInVehicleMillis, combatEyeBaseMillis);
    }
    public double getCombatLastX() { return combatLastX; }
    public double getCombatLastY() { return combatLastY; }
    public double getCombatLastZ() { return combatLastZ; }
    public long getCombatEyeBaseMillis() { return combatEyeBaseMillis; }
    public long getCombatEyeFreshMillis() { return combatEyeFreshMillis; }

    /**
     * Does nothing while the base is invalid, so freshness stays frozen after invalidateCombatEye
     * until the next setCombatLastPosition.
     */
    public void refreshCombatEyeFreshness(long packetMillis) {
        if (combatHasEyeBase) {
            combatEyeFreshMillis = packetMillis;
        }
    }

    /**
     * Keeps the coordinates and the big-step reference, so the next position is still compared
     * against the old one.
     */
    public void invalidateCombatEye() {
        combatHasEyeBase = false;
    }
    public long getLastCombatBigStepMillis() { return lastCombatBigStepMillis; }

    /**
     * Stores the position and restamps both the base time and the fresh time, which makes the eye
     * usable again.
     */
    public void setCombatLastPosition(double x, double y, double z, long millis) {
        // Horizontal only. Going from (0, 0) to (0.8, 0.7) gives about 1.06 and is stamped. The
        // very first call has no reference and is never stamped.
        if (combatHasBigStepRef && Math.hypot(x - combatLastX, z - combatLastZ) > 1.0D) {
            lastCombatBigStepMillis = millis;
        }
        combatLastX = x;
        combatLastY = y;
        combatLastZ = z;
        combatEyeBaseMillis = millis;
        combatEyeFreshMillis = millis;
        combatHasEyeBase = true;
        combatHasBigStepRef = true;
    }

    public long getLastInVehicleMillis() { return lastInVehicleMillis; }
    public void setLastInVehicleMillis(long lastInVehicleMillis) { this.lastInVehicleMillis = lastInVehicleMillis; }
    public long getCombatTick() { return combatTick; }
    /**
     * Only grows. The noSlow position stamps compare against it.
     */
    public void incrementCombatTick() { combatTick += 1; }
    public NoSlowUseSample getNoSlowUseSample() { return noSlowUseSample; }
    public void setNoSlowUseSample(NoSlowUseSample noSlowUseSample) { this.noSlowUseSample = noSlowUseSample; }

    public NoSlowKb getNoSlowKb() { return noSlowKb.get(); }

    /**
     * Retries until the compare-and-set succeeds. NoSlowArbiter.kbCombine may run more than once
     * and gets the latest magnitude and timestamp on each try.
     */
    public void updateNoSlowKb(double mag, long hitTs, boolean additive) {
        NoSlowKb current;
        NoSlowKb next;
        do {
            current = noSlowKb.get();
            // Builds a new value rather than changing the current one, so a failed compare-and-set
            // leaves nothing half-written.
            next = NoSlowArbiter.kbCombine(mag, hitTs, current.mag(), current.ts(), additive);
        } while (!noSlowKb.compareAndSet(current, next));
    }

    /**
     * Pre-increment from -1, so the first value returned is 0.
     */
    public long nextNoSlowSeq() { return ++noSlowSeq; }
    public int getNoSlowActiveTicks() { return noSlowActiveTicks; }
    public void setNoSlowActiveTicks(int noSlowActiveTicks) { this.noSlowActiveTicks = noSlowActiveTicks; }
    public int getNoSlowTicksSinceExempt() { return noSlowTicksSinceExempt; }
    public void setNoSlowTicksSinceExempt(int noSlowTicksSinceExempt) { this.noSlowTicksSinceExempt = noSlowTicksSinceExempt; }
    public SpeedScaleMemory getNoSlowScaleMemory() { return noSlowScaleMemory; }
    public boolean isNoSlowClientUseActive() { return noSlowClientUseActive; }
    public int getNoSlowClientUseTicks() { return noSlowClientUseTicks; }

    /**
     * Both starting and stopping restart the count.
     */
    public void setNoSlowClientUse(boolean active) {
        noSlowClientUseActive = active;
        noSlowClientUseTicks = 0;
    }

    /**
     * Counts only while use is active, so the count stays at 0 while inactive.
     */
    public void incrementNoSlowClientUseTicks() {
        if (noSlowClientUseActive) noSlowClientUseTicks++;
    }

    public boolean hasNoSlowLastPosition() { return noSlowHasLastPosition; }
    public double getNoSlowLastX() { return noSlowLastX; }
    public double getNoSlowLastZ() { return noSlowLastZ; }
    public long getNoSlowLastPosCombatTick() { return noSlowLastPosCombatTick; }

    /**
     * Stamps the combat tick so a reader can tell how many combat ticks old the position is.
     */
    public void setNoSlowLastPosition(double x, double z, long combatTick) {
        noSlowLastX = x;
        noSlowLastZ = z;
        noSlowLastPosCombatTick = combatTick;
        noSlowHasLastPosition = true;
    }

    public NoSlowDetector getNoSlowDetector() { return noSlowDetector; }
    public NoSlowShadowStats getNoSlowShadowStats() { return noSlowShadowStats; }
    public SneakSample getSneakSample() { return sneakSample; }
    public void setSneakSample(SneakSample sneakSample) { this.sneakSample = sneakSample; }
    public int getSneakActiveTicks() { return sneakActiveTicks; }
    public void setSneakActiveTicks(int sneakActiveTicks) { this.sneakActiveTicks = sneakActiveTicks; }
    public SpeedScaleMemory getSneakScaleMemory() { return sneakScaleMemory; }
    public boolean isSneakClientShift() { return sneakClientShift; }
    public void setSneakClientShift(boolean b) { this.sneakClientShift = b; }
    public long getLastSneakJumpInputMillis() { return lastSneakJumpInputMillis; }
    /**
     * The caller supplies the millis value, which replaces the far-past starting value.
     */
    public void setLastSneakJumpInputMillis(long m) { this.lastSneakJumpInputMillis = m; }
    public boolean hasSneakLastPosition() { return sneakHasLastPosition; }
    public double getSneakLastX() { return sneakLastX; }
    public double getSneakLastY() { return sneakLastY; }
    public double getSneakLastZ() { return sneakLastZ; }
    public void setSneakLastPosition(double x, double y, double z) {
        sneakLastX = x; sneakLastY = y; sneakLastZ = z; sneakHasLastPosition = true;
    }
    public int getSneakClientTicks() { return sneakClientTicks; }
    public void incrementSneakClientTicks() { sneakClientTicks++; }
    public void resetSneakClientTicks() { sneakClientTicks = 0; }

    /**
     * Set by the caller. resetMovementData does not clear it.
     */
    public int getSneakFlatStreak() { return sneakFlatStreak; }
    public void setSneakFlatStreak(int sneakFlatStreak) { this.sneakFlatStreak = sneakFlatStreak; }
    public NoSlowDetector getSneakDetector() { return sneakDetector; }
    public SneakShadowStats getSneakShadowStats() { return sneakShadowStats; }

    public TickLoopShadowStats getTickLoopShadowStats() { return tickLoopShadowStats; }

    public VelocityShadowStats getVelocityShadowStats() { return velocityShadowStats; }
    public ReachShadowStats getReachShadowStats() { return reachShadowStats; }
    public AimAngleShadowStats getAimAngleShadowStats() { return aimAngleShadowStats; }
    public SwingPairShadowStats getSwingPairShadowStats() { return swingPairShadowStats; }
    public AngularSpreadShadowStats getAngularSpreadShadowStats() { return angularSpreadShadowStats; }
    public CritGroundShadowStats getCritGroundShadowStats() { return critGroundShadowStats; }
    public AirPlaceShadowStats getAirPlaceShadowStats() { return airPlaceShadowStats; }
    public BlinkShadowStats getBlinkShadowStats() { return blinkShadowStats; }
    public ElytraShadowStats getElytraShadowStats() { return elytraShadowStats; }
    public InventoryMoveShadowStats getInventoryMoveShadowStats() { return inventoryMoveShadowStats; }
    public OmniSprintShadowStats getOmniSprintShadowStats() { return omniSprintShadowStats; }
    public SprintToggleShadowStats getSprintToggleShadowStats() { return sprintToggleShadowStats; }
    public FlagsSuspendusStats getFlagsSuspendus() { return flagsSuspendus; }

    /**
     * Without rotation, the previous delta is kept, but the stored yaw and pitch are still
     * replaced by the arguments. The first call compares against yaw 0 and pitch 0.
     */
    public void notePoseGeometrie(double x, double y, double z, float yaw, float pitch, boolean rotationPresente) {
        if (rotationPresente) {
            // Yaw wraps: from 350 to 10 the raw difference is -340, which normalises to 20.
            double dYaw = Math.abs(angleNormalise(yaw - poseYaw));
            // Pitch is compared without wrapping.
            double dPitch = Math.abs(pitch - posePitch);
            poseDeltaRotation = Math.max(dYaw, dPitch);
        }
        // The position is stored whether or not rotation was present.
        this.poseX = x;
        this.poseY = y;
        this.poseZ = z;
        this.poseYaw = yaw;
        this.posePitch = pitch;
    }

    /**
     * Java's % keeps the sign of the dividend, so the remainder lies between -360 and 360 and is
     * then folded into -180 to 180. 190 becomes -170 and -190 becomes 170, while exactly 180 or
     * -180 stays as it is.
     */
    private static double angleNormalise(double a) {
        // 730 first becomes 10, so a difference of more than one full turn still folds correctly.
        double r = a % 360.0D;
        if (r > 180.0D) {
            r -= 360.0D;
        }
        if (r < -180.0D) {
            r += 360.0D;
        }
        return r;
    }

    public double getPoseX() { return poseX; }
    public double getPoseY() { return poseY; }
    public double getPoseZ() { return poseZ; }
    public float getPoseYaw() { return poseYaw; }
    public float getPosePitch() { return posePitch; }
    public double getPoseDeltaRotation() { return poseDeltaRotation; }

    /**
     * Overwrites any earlier pending values, so only the latest placement is kept.
     */
    public void mettrePoseEnAttente(double visX, double visY, double visZ,
            double angleAvant, double deltaRotAvant) {
        this.poseVisX = visX;
        this.poseVisY = visY;
        this.poseVisZ = visZ;
        this.poseAngleAvant = angleAvant;
        this.poseDeltaRotAvant = deltaRotAvant;
        this.poseEnAttente = true;
    }

    public boolean poseEnAttente() { return poseEnAttente; }
    /**
     * Clears only the flag. The getters keep returning the last stored values.
     */
    public void consommerPoseEnAttente() { this.poseEnAttente = false; }
    public double getPoseVisX() { return poseVisX; }
    public double getPoseVisY() { return poseVisY; }
    public double getPoseVisZ() { return poseVisZ; }
    public double getPoseAngleAvant() { return poseAngleAvant; }
    public double getPoseDeltaRotAvant() { return poseDeltaRotAvant; }

    public int getPlaceAngleStreak() { return placeAngleStreak; }
    public void setPlaceAngleStreak(int placeAngleStreak) { this.placeAngleStreak = placeAngleStreak; }

    public void incrementNoSlowAttrIllisible() { sneakShadowStats.onAttributIllisible(); }

    public int getMiningPlatform() { return miningPlatform; }
    public void setMiningPlatform(int miningPlatform) { this.miningPlatform = miningPlatform; }
    public XrayMiningStats getXrayMiningStats() { return xrayMiningStats; }
    public HeldSlotDetector getHeldSlotDetector() { return heldSlotDetector; }
    public SprintToggleDetector getSprintToggleDetector() { return sprintToggleDetector; }
    public InventoryMoveDetector getInventoryMoveDetector() { return inventoryMoveDetector; }
    public OmniSprintDetector getOmniSprintDetector() { return omniSprintDetector; }

    public long getLastInventoryScreenSignalMillis() { return lastInventoryScreenSignalMillis; }
    public long getLastInventoryScreenCloseMillis() { return lastInventoryScreenCloseMillis; }

    /**
     * Only the signal stamp moves. The close stamp keeps its last server-close time.
     */
    public void noteInventoryScreenOpened() {
        lastInventoryScreenSignalMillis = System.currentTimeMillis();
    }

    /**
     * One clock read sets both stamps to the same instant.
     */
    public void noteInventoryScreenClosedByServer() {
        long now = System.currentTimeMillis();
        lastInventoryScreenCloseMillis = now;
        lastInventoryScreenSignalMillis = now;
    }

    public int getNukerMaxPositionsPerTick() { return nukerMaxPositionsPerTick; }
    public void setNukerMaxPositionsPerTick(int nukerMaxPositionsPerTick) {
        this.nukerMaxPositionsPerTick = nukerMaxPositionsPerTick;
    }
    /**
     * Keeps the maximum: 3, then 5, then 2 leaves 5 until a setter lowers it.
     */
    public void accumulateNukerMaxPositionsPerTick(int positionsCeTick) {
        if (positionsCeTick > nukerMaxPositionsPerTick) {
            nukerMaxPositionsPerTick = positionsCeTick;
        }
    }
    /**
     * Replaces any placement that was not consumed.
     */
    public void setPendingPlace(PendingPlace pendingPlace) { this.pendingPlace.set(pendingPlace); }
    /**
     * One-shot: returns the placement and leaves null, so a second call returns null.
     */
    public PendingPlace consumePendingPlace() { return pendingPlace.getAndSet(null); }
    public PlaceRateDetector getPlaceRateDetector() { return placeRateDetector; }
    public ScaffoldDetector getScaffoldDetector() { return scaffoldDetector; }
    public ScaffoldShadowStats getScaffoldShadowStats() { return scaffoldShadowStats; }
    public int getScaffoldMaxDistinctPerTick() { return scaffoldMaxDistinctPerTick; }
    public void setScaffoldMaxDistinctPerTick(int scaffoldMaxDistinctPerTick) {
        this.scaffoldMaxDistinctPerTick = scaffoldMaxDistinctPerTick;
    }
    /**
     * Same maximum-keeping rule as the nuker counter.
     */
    public void accumulateScaffoldMaxDistinctPerTick(int distinctCeTick) {
        if (distinctCeTick > scaffoldMaxDistinctPerTick) {
            scaffoldMaxDistinctPerTick = distinctCeTick;
        }
    }

    /**
     * The grace length that setVelocity arms on each velocity. VelocityGrace handles turning ticks
     * into a deadline.
     */
    public static final int VELOCITY_GRACE_TICKS = 100;

    /**
     * A longer grace length for callers of armVelocityGrace. setVelocity itself always uses
     * VELOCITY_GRACE_TICKS.
     */
    public static final int STRONG_VELOCITY_GRACE_TICKS = 150;

} // fin class PlayerData
