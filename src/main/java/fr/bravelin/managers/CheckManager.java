/*
 * Builds one instance of every anti-cheat check when the manager is created and keeps each one
 * twice: in a map keyed by CheckType for generic lookup, and in a typed field for callers that
 * need one check's own methods. Both views point to the same objects, so a config reload done
 * through the map is also seen through the typed getters. After construction this class only reads
 * its state; nothing here adds or removes a check later, so the set of checks is fixed for the
 * life of the manager.
 */
package fr.bravelin.managers;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.impl.combat.AimAngleCheck;
import fr.bravelin.checks.impl.combat.AngularSpreadCheck;
import fr.bravelin.checks.impl.combat.BadPacketsCheck;
import fr.bravelin.checks.impl.combat.BadPacketsHeldSlotCheck;
import fr.bravelin.checks.impl.combat.BadPacketsSprintCheck;
import fr.bravelin.checks.impl.combat.CriticalsGroundCheck;
import fr.bravelin.checks.impl.combat.CriticalsPacketCheck;
import fr.bravelin.checks.impl.combat.CrystalAuraCheck;
import fr.bravelin.checks.impl.combat.KillAuraCheck;
import fr.bravelin.checks.impl.combat.KillAuraNoSwingCheck;
import fr.bravelin.checks.impl.combat.MultiRotationCheck;
import fr.bravelin.checks.impl.combat.ReachCheck;
import fr.bravelin.checks.impl.movement.BlinkCheck;
import fr.bravelin.checks.impl.movement.ElytraCheck;
import fr.bravelin.checks.impl.movement.GroundSpoofCheck;
import fr.bravelin.checks.impl.movement.HorizontalSpeedCheck;
import fr.bravelin.checks.impl.movement.InventoryMoveCheck;
import fr.bravelin.checks.impl.movement.JesusCheck;
import fr.bravelin.checks.impl.movement.NoFallCheck;
import fr.bravelin.checks.impl.movement.NoSlowCheck;
import fr.bravelin.checks.impl.movement.OmniSprintCheck;
import fr.bravelin.checks.impl.movement.StepCheck;
import fr.bravelin.checks.impl.movement.TimerCheck;
import fr.bravelin.checks.impl.movement.VelocityCheck;
import fr.bravelin.checks.impl.movement.VerticalMotionCheck;
import fr.bravelin.checks.impl.world.AirPlaceCheck;
import fr.bravelin.checks.impl.world.PlaceAngleCheck;
import fr.bravelin.checks.impl.world.ScaffoldCheck;
import fr.bravelin.checks.impl.world.UseCadenceCheck;
import fr.bravelin.checks.impl.world.XrayCheck;

import java.util.HashMap;
import java.util.Map;

public class CheckManager {

    private final Observer plugin;
    /**
     * Registry of every check by type. It is filled only by registerChecks and is never handed out
     * directly, because getChecks returns a copy.
     */
    private final Map<CheckType, Check> checks;

    // Accès rapides
    private TimerCheck timerCheck;
    private BadPacketsCheck badPacketsCheck;
    private BadPacketsHeldSlotCheck badPacketsHeldSlotCheck;
    private BadPacketsSprintCheck badPacketsSprintCheck;
    private GroundSpoofCheck groundSpoofCheck;
    private NoFallCheck noFallCheck;
    private JesusCheck jesusCheck;
    private VerticalMotionCheck verticalMotionCheck;
    private HorizontalSpeedCheck horizontalSpeedCheck;
    private ElytraCheck elytraCheck;
    private VelocityCheck velocityCheck;
    private ReachCheck reachCheck;
    private KillAuraCheck killAuraCheck;
    private KillAuraNoSwingCheck killAuraNoSwingCheck;
    private AimAngleCheck aimAngleCheck;
    private AngularSpreadCheck angularSpreadCheck;
    private MultiRotationCheck multiRotationCheck;
    private CriticalsPacketCheck criticalsPacketCheck;
    private CriticalsGroundCheck criticalsGroundCheck;
    private CrystalAuraCheck crystalAuraCheck;
    private AirPlaceCheck airPlaceCheck;
    private PlaceAngleCheck placeAngleCheck;
    private BlinkCheck blinkCheck;
    private UseCadenceCheck useCadenceCheck;
    private NoSlowCheck noSlowCheck;
    private InventoryMoveCheck inventoryMoveCheck;
    private OmniSprintCheck omniSprintCheck;
    private StepCheck stepCheck;
    private ScaffoldCheck scaffoldCheck;
    private XrayCheck xrayCheck;

    /**
     * registerChecks runs from the constructor, so the map and every typed field are filled before
     * any getter can be called. Each check receives the plugin instance when it is created.
     */
    public CheckManager(Observer plugin) {
        this.plugin = plugin;
        this.checks = new HashMap<>();
        registerChecks();
    }

    /**
     * Each block creates one check, stores it in its field, then puts it in the map under its
     * type. Both steps belong together: a check stored only in the field would miss reload and the
     * enabled count, and one stored only in the map would have no typed getter. If one type were
     * put twice, the map would keep only the later instance while both fields stayed set.
     */
    private void registerChecks() {
        timerCheck = new TimerCheck(plugin);
        checks.put(CheckType.TIMER, timerCheck);

        badPacketsCheck = new BadPacketsCheck(plugin);
        checks.put(CheckType.BADPACKETS, badPacketsCheck);

        badPacketsHeldSlotCheck = new BadPacketsHeldSlotCheck(plugin);
        checks.put(CheckType.BADPACKETS_HELDSLOT, badPacketsHeldSlotCheck);

        badPacketsSprintCheck = new BadPacketsSprintCheck(plugin);
        checks.put(CheckType.BADPACKETS_SPRINT, badPacketsSprintCheck);

        // Movement family
        groundSpoofCheck = new GroundSpoofCheck(plugin);
        checks.put(CheckType.GROUNDSPOOF, groundSpoofCheck);

        noFallCheck = new NoFallCheck(plugin);
        checks.put(CheckType.NOFALL, noFallCheck);

        jesusCheck = new JesusCheck(plugin);
        checks.put(CheckType.JESUS, jesusCheck);

        verticalMotionCheck = new VerticalMotionCheck(plugin);
        // The vertical motion check is stored under the MOTION type, so a lookup by type uses that
        // name rather than the class name.
        checks.put(CheckType.MOTION, verticalMotionCheck);

        horizontalSpeedCheck = new HorizontalSpeedCheck(plugin);
        checks.put(CheckType.HORIZONTAL, horizontalSpeedCheck);

        elytraCheck = new ElytraCheck(plugin);
        checks.put(CheckType.ELYTRA, elytraCheck);

        noSlowCheck = new NoSlowCheck(plugin);
        checks.put(CheckType.NOSLOW, noSlowCheck);

        inventoryMoveCheck = new InventoryMoveCheck(plugin);
        checks.put(CheckType.INVENTORY_MOVE, inventoryMoveCheck);

        omniSprintCheck = new OmniSprintCheck(plugin);
        checks.put(CheckType.OMNI_SPRINT, omniSprintCheck);

        stepCheck = new StepCheck(plugin);
        checks.put(CheckType.STEP, stepCheck);

        velocityCheck = new VelocityCheck(plugin);
        checks.put(CheckType.VELOCITY, velocityCheck);

        // Combat family
        reachCheck = new ReachCheck(plugin);
        checks.put(CheckType.REACH, reachCheck);

        killAuraCheck = new KillAuraCheck(plugin);
        checks.put(CheckType.KILLAURA, killAuraCheck);

        killAuraNoSwingCheck = new KillAuraNoSwingCheck(plugin);
        checks.put(CheckType.KILLAURA_NOSWING, killAuraNoSwingCheck);

        aimAngleCheck = new AimAngleCheck(plugin);
        // AimAngleCheck and the two checks after it are keyed under KILLAURA_ types. getCheck with
        // those types therefore returns these classes, not KillAuraCheck.
        checks.put(CheckType.KILLAURA_ANGLE, aimAngleCheck);

        angularSpreadCheck = new AngularSpreadCheck(plugin);
        checks.put(CheckType.KILLAURA_SPREAD, angularSpreadCheck);

        multiRotationCheck = new MultiRotationCheck(plugin);
        checks.put(CheckType.KILLAURA_MULTIROT, multiRotationCheck);

        criticalsPacketCheck = new CriticalsPacketCheck(plugin);
        checks.put(CheckType.CRITICALS_PACKET, criticalsPacketCheck);

        criticalsGroundCheck = new CriticalsGroundCheck(plugin);
        checks.put(CheckType.CRITICALS_GROUND, criticalsGroundCheck);

        crystalAuraCheck = new CrystalAuraCheck(plugin);
        checks.put(CheckType.CRYSTAL_AURA, crystalAuraCheck);

        // World family
        airPlaceCheck = new AirPlaceCheck(plugin);
        checks.put(CheckType.AIR_PLACE, airPlaceCheck);

        placeAngleCheck = new PlaceAngleCheck(plugin);
        checks.put(CheckType.PLACE_ANGLE, placeAngleCheck);

        blinkCheck = new BlinkCheck(plugin);
        checks.put(CheckType.BLINK, blinkCheck);

        useCadenceCheck = new UseCadenceCheck(plugin);
        checks.put(CheckType.USE_CADENCE, useCadenceCheck);

        scaffoldCheck = new ScaffoldCheck(plugin);
        checks.put(CheckType.SCAFFOLD, scaffoldCheck);

        xrayCheck = new XrayCheck(plugin);
        checks.put(CheckType.XRAY, xrayCheck);

        // Counts distinct keys. The list above registers 30 checks, so a lower count means two of
        // them share a CheckType.
        plugin.debug("%d checks enregistrés", checks.size());
    }

    /**
     * Asks every registered check to read its settings again through loadConfig. The instances
     * themselves are kept, so references already taken from the getters remain the objects being
     * reconfigured.
     */
    public void reload() {
        for (Check check : checks.values()) {
            check.loadConfig();
        }
    }

    /**
     * Returns null for a type that was never registered, as HashMap.get does for an absent key.
     */
    public Check getCheck(CheckType type) {
        return checks.get(type);
    }

    /**
     * Returns a new HashMap, so a caller that adds or removes entries does not change the
     * registry. The Check values inside are the same shared instances.
     */
    public Map<CheckType, Check> getChecks() {
        return new HashMap<>(checks);
    }

    /**
     * Recomputed on every call by streaming the map values and counting those whose isEnabled is
     * true, so it follows changes made by reload. For example, with 30 checks of which 4 are
     * disabled, it returns 26. The cast from long to int cannot overflow, since the count is at
     * most the map size.
     */
    public int nombreDeChecksActifs() {
        return (int) checks.values().stream().filter(Check::isEnabled).count();
    }

    // Accès direct
    public TimerCheck getTimerCheck() { return timerCheck; }
    /**
     * Like the other direct getters, returns the instance created in registerChecks, which is the
     * same object the map holds under its type.
     */
    public BadPacketsCheck getBadPacketsCheck() { return badPacketsCheck; }
    public BadPacketsHeldSlotCheck getBadPacketsHeldSlotCheck() { return badPacketsHeldSlotCheck; }
    public BadPacketsSprintCheck getBadPacketsSprintCheck() { return badPacketsSprintCheck; }
    public NoFallCheck getNoFallCheck() { return noFallCheck; }
    public GroundSpoofCheck getGroundSpoofCheck() { return groundSpoofCheck; }
    public JesusCheck getJesusCheck() { return jesusCheck; }
    public VerticalMotionCheck getVerticalMotionCheck() { return verticalMotionCheck; }
    public HorizontalSpeedCheck getHorizontalSpeedCheck() { return horizontalSpeedCheck; }
    public ElytraCheck getElytraCheck() { return elytraCheck; }
    public VelocityCheck getVelocityCheck() { return velocityCheck; }
    public ReachCheck getReachCheck() { return reachCheck; }
    public KillAuraCheck getKillAuraCheck() { return killAuraCheck; }
    public KillAuraNoSwingCheck getKillAuraNoSwingCheck() { return killAuraNoSwingCheck; }
    public AimAngleCheck getAimAngleCheck() { return aimAngleCheck; }
    public AngularSpreadCheck getAngularSpreadCheck() { return angularSpreadCheck; }
    public MultiRotationCheck getMultiRotationCheck() { return multiRotationCheck; }
    public CriticalsPacketCheck getCriticalsPacketCheck() { return criticalsPacketCheck; }
    public UseCadenceCheck getUseCadenceCheck() { return useCadenceCheck; }
    public BlinkCheck getBlinkCheck() { return blinkCheck; }
    public PlaceAngleCheck getPlaceAngleCheck() { return placeAngleCheck; }
    public AirPlaceCheck getAirPlaceCheck() { return airPlaceCheck; }
    public CrystalAuraCheck getCrystalAuraCheck() { return crystalAuraCheck; }
    public CriticalsGroundCheck getCriticalsGroundCheck() { return criticalsGroundCheck; }
    public NoSlowCheck getNoSlowCheck() { return noSlowCheck; }
    public InventoryMoveCheck getInventoryMoveCheck() { return inventoryMoveCheck; }
    public OmniSprintCheck getOmniSprintCheck() { return omniSprintCheck; }
    public StepCheck getStepCheck() { return stepCheck; }
    public ScaffoldCheck getScaffoldCheck() { return scaffoldCheck; }
    /**
     * Last direct getter. A new check needs a field, a block in registerChecks and a getter like
     * these; without the getter it is reachable only by type.
     */
    public XrayCheck getXrayCheck() { return xrayCheck; }
}
