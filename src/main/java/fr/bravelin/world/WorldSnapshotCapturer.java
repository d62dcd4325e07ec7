package fr.bravelin.world;

import fr.bravelin.Observer;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.elytra.ElytraEnvState;
import fr.bravelin.engine.nofall.PlayerEnvState;
import fr.bravelin.engine.noslow.BlockSlowState;
import fr.bravelin.engine.scaffold.ScaffoldShadowStats;
import fr.bravelin.engine.world.Aabb;
import fr.bravelin.engine.world.AirGrid;
import fr.bravelin.engine.world.ArrayWorldSnapshot;
import fr.bravelin.managers.LicenseManager;
import fr.bravelin.managers.TelemetryManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/**
 * Capture à chaque tick un {@link ArrayWorldSnapshot} local autour de chaque joueur couvert.
 *
 * <p>Fenêtre de {@value #RADIUS} blocs autour du joueur. Les blocs solides sont collectés via
 * {@code Block.getCollisionShape()} ; cobweb, berry bush et powder snow sont captés à part pour le
 * slowdown ; les pistons sont détectés dans la même passe et propagés dans
 * {@link fr.bravelin.engine.noslow.BlockSlowState}. Une {@link AirGrid} locale est publiée en plus
 * du snapshot.
 */
public final class WorldSnapshotCapturer {

    private static final int RADIUS = 3;

    // Profondeur de sondage sous les pieds pour la détection de support au-dessus d'un liquide.
    private static final double SUPPORT_PROBE_DEPTH = 0.5;

    private final Observer plugin;
    /**
     * Shared by all players within a tick, and cleared at the start of each capture.
     */
    private final List<Aabb> scratch = new ArrayList<>(128);
    // Cache des formes de collision par monde (clé : position paquée), vidé à chaque tick : évite de
    // rappeler `block.getCollisionShape()` pour un bloc déjà scanné pendant le même tick.
    private final Map<UUID, Map<Long, Aabb[]>> formesParMonde = new HashMap<>();
    private Map<Long, Aabb[]> formesDuMondeCourant;
    private final List<Aabb> webScratch = new ArrayList<>(8);
    private final List<Aabb> berryScratch = new ArrayList<>(8);
    private final List<Aabb> powderScratch = new ArrayList<>(8);
    // Scratch de grille d'air réutilisé entre les ticks.
    private final long[] airScratch = new long[AirGrid.motsRequis(2 * RADIUS + 1, 2 * RADIUS + 1, 2 * RADIUS + 1)];
    private BukkitTask task;

    public WorldSnapshotCapturer(Observer plugin) {
        this.plugin = plugin;
    }

    /** À appeler une fois après construction ; idempotent. */
    public void start() {
        // Calling start a second time keeps the existing task, so only one timer ever runs.
        if (task != null) return;
        // Exécution à chaque tick serveur.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::capturerEtMesurer, 1L, 1L);
    }

    /** Capture un tick et chronomètre son coût main-thread. */
    private void capturerEtMesurer() {
        long debut = System.nanoTime();
        try {
            captureAll();
        } finally {
            // The cost is recorded even when captureAll throws.
            plugin.getPerf().ajouterCoutMainThread(System.nanoTime() - debut);
        }
    }

    /** Arrête la capture. */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void captureAll() {
        // Shapes are cached only for the length of one pass over all players. Players whose
        // windows overlap reuse shapes, and a block changed between ticks is read again.
        formesParMonde.clear();
        LicenseManager license = plugin.getLicenseManager();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Hors périmètre de licence : aucun accès à l'état du joueur.
            if (license != null && !license.isCovered(player.getUniqueId())) continue;
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
            if (data == null) continue;
            Captured captured = capture(player);
            if (captured != null) {
                data.setWorldSnapshot(captured.world);
                data.setAirGrid(captured.air);
                // The timestamp is refreshed only on ticks that see a moving piston, so it keeps
                // the last sighting.
                if (captured.movingPiston) data.setLastMovingPistonSeenMillis(System.currentTimeMillis());
                boolean weavingActive = player.getPotionEffect(PotionEffectType.WEAVING) != null;
                data.setBlockSlowState(new BlockSlowState(captured.web, captured.berry, captured.powder, weavingActive, captured.piston));
                EnvCapture envCapture = captureEnv(player);
                data.setPlayerEnvState(envCapture.env);
                data.setElytraEnvState(envCapture.elytra);
                // Attributs de mouvement illisibles : compté à chaque tick, signalé une seule fois par joueur.
                if (envCapture.env.movementAttributesUnknown()) {
                    data.incrementMotionAttrIllisible();
                    if (!data.hasSignaledMotionAttrIllisible()) {
                        data.markMotionAttrIllisibleSignaled();
                        plugin.debug("MOTION-ATTR-ILLISIBLE %s : generic.step_height ou generic.jump_strength introuvable — Motion, Horizontal, Criticals et OmniSprint s'abstiennent pour ce joueur (voir HORIZONTAL-SHADOW attributsMouvementIllisibles)", player.getName());
                    }
                }
                if (envCapture.env.hasSlowFalling()) data.setLastSlowFallingSeenMillis(System.currentTimeMillis());
                // captureNoSlow reads data.getPlayerEnvState(), so the env state must be published
                // first. If that call moves above setPlayerEnvState, NoSlow sees the previous
                // tick's state.
                data.setOverLiquidNoSolidSupport(captureOverLiquid(player));
                captureNoSlow(player, data);
            } else {
                // Capture impossible (monde absent ou chunk non chargé) : états remis à UNKNOWN.
                data.setPlayerEnvState(PlayerEnvState.UNKNOWN);
                data.setElytraEnvState(ElytraEnvState.UNKNOWN);
                data.setBlockSlowState(BlockSlowState.UNKNOWN);
                data.setOverLiquidNoSolidSupport(false);
                publishNoSlowFailSafe(data);
            }
            // Publication du résumé SCAFFOLD-SHADOW quand la fenêtre est écoulée.
            flushScaffoldShadow(player, data);
        }
    }

    /** Blocs grimpables détectés par le scan de {@link #captureEnv}. */
    private static final Set<Material> CLIMBABLE = EnumSet.of(
        Material.LADDER, Material.VINE, Material.SCAFFOLDING,
        Material.TWISTING_VINES, Material.TWISTING_VINES_PLANT,
        Material.WEEPING_VINES, Material.WEEPING_VINES_PLANT,
        Material.CAVE_VINES, Material.CAVE_VINES_PLANT
    );

    /** Résultat de l'échantillonnage serveur commun aux moteurs Motion/Elytra. */
    private record EnvCapture(PlayerEnvState env, ElytraEnvState elytra) {}

    /**
     * Échantillonne l'état logique serveur du joueur (environnement, effets, entités proches,
     * attributs) pour {@link PlayerEnvState} et {@link ElytraEnvState}.
     */
    private EnvCapture captureEnv(Player player) {
        GameMode gm = player.getGameMode();
        boolean canFly = player.getAllowFlight() || player.isFlying()
            || gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR;
        boolean legitimateLiquid = player.isInWaterOrBubbleColumn() || player.isInLava();
        boolean legitimateClimb = player.isClimbing();
        boolean legitimateVehicle = player.isInsideVehicle();
        boolean elytraGliding = player.isGliding();
        boolean riptiding = player.isRiptiding();
        boolean legitimateElytra = elytraGliding || riptiding;
        boolean legitimateLevitation = player.getPotionEffect(PotionEffectType.LEVITATION) != null;
        boolean slowFalling = player.getPotionEffect(PotionEffectType.SLOW_FALLING) != null;
        PotionEffect jumpBoost = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        int jumpBoostAmp = jumpBoost != null ? jumpBoost.getAmplifier() : -1;
        PotionEffect speedEff = player.getPotionEffect(PotionEffectType.SPEED);
        int speedAmp = speedEff != null ? speedEff.getAmplifier() : -1;

        // Scan des blocs traversés par la boîte du joueur (marge XZ 0.1, Y 0.05), étendue d'un bloc
        // sous les pieds : cobweb, powder snow, blocs grimpables, slime/honey/lits.
        boolean inCobweb = false;
        boolean inPowderSnow = false;
        boolean nearBouncyBlock = false;
        World w = player.getWorld();
        // The box grows by 0.1 on each XZ side and 0.05 on each Y side. Its bottom is then lowered
        // one more block so that blocks under the feet are included.
        BoundingBox box = player.getBoundingBox().expand(0.1, 0.05, 0.1).expandDirectional(0, -1, 0);
        int bxMin = (int) Math.floor(box.getMinX());
        int bxMax = (int) Math.floor(box.getMaxX());
        int byMin = Math.max(w.getMinHeight(), (int) Math.floor(box.getMinY()));
        // getMaxHeight is exclusive, hence the -1. The Y bounds are clipped so that the scan never
        // leaves the world.
        int byMax = Math.min(w.getMaxHeight() - 1, (int) Math.floor(box.getMaxY()));
        int bzMin = (int) Math.floor(box.getMinZ());
        int bzMax = (int) Math.floor(box.getMaxZ());
        for (int bx = bxMin; bx <= bxMax; bx++) {
            for (int by = byMin; by <= byMax; by++) {
                for (int bz = bzMin; bz <= bzMax; bz++) {
                    org.bukkit.Material t = w.getType(bx, by, bz);
                    if (t == org.bukkit.Material.COBWEB) inCobweb = true;
                    else if (t == org.bukkit.Material.POWDER_SNOW) inPowderSnow = true;
                    else if (CLIMBABLE.contains(t)) legitimateClimb = true;
                    else if (t == org.bukkit.Material.SLIME_BLOCK || t == org.bukkit.Material.HONEY_BLOCK
                        || Tag.BEDS.isTagged(t)) nearBouncyBlock = true;
                }
            }
        }

        // Entités proches sur lesquelles le joueur peut se tenir (bateau, minecart, shulker, happy ghast).
        boolean nearStandableEntity = false;
        // Entités proches pouvant pousser le joueur (entité vivante ou véhicule).
        boolean nearPushableEntity = false;
        for (Entity e : player.getNearbyEntities(1.2, 1.5, 1.2)) {
            if (e instanceof org.bukkit.entity.Boat
                || e instanceof org.bukkit.entity.Minecart
                || e instanceof org.bukkit.entity.Shulker
                || (e.getType().name().equals("HAPPY_GHAST"))) {
                nearStandableEntity = true;
            }
            if (e instanceof LivingEntity || e instanceof Vehicle) nearPushableEntity = true;
            // Stops early once both flags are set, since further entities cannot change either
            // flag.
            if (nearStandableEntity && nearPushableEntity) break;
        }

        // Gravité hors de la valeur par défaut 0.08 (tolérance 1e-9), ou attribut absent.
        org.bukkit.attribute.AttributeInstance gravAttr = player.getAttribute(org.bukkit.attribute.Attribute.GRAVITY);
        // A missing attribute counts as non-standard. A value of exactly 0.08 is standard, and
        // 0.0800001 is not.
        boolean gravityNonStandard = gravAttr == null
            || Math.abs(gravAttr.getValue() - 0.08) > 1.0e-9;

        // Attribut introuvable : valeur inconnue pour PlayerEnvState.
        org.bukkit.attribute.AttributeInstance stepAttr = player.getAttribute(org.bukkit.attribute.Attribute.STEP_HEIGHT);
        // A missing attribute goes through attributeOrUnknown as null.
        double stepHeight = PlayerEnvState.attributeOrUnknown(stepAttr != null ? stepAttr.getValue() : null);
        org.bukkit.attribute.AttributeInstance jumpAttr = player.getAttribute(org.bukkit.attribute.Attribute.JUMP_STRENGTH);
        double jumpStrength = PlayerEnvState.attributeOrUnknown(jumpAttr != null ? jumpAttr.getValue() : null);
        org.bukkit.attribute.AttributeInstance speedAttrInst = player.getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED);
        double movementSpeedAttr = PlayerEnvState.attributeOrUnknown(speedAttrInst != null ? speedAttrInst.getValue() : null);

        return new EnvCapture(new PlayerEnvState(
            legitimateLiquid, legitimateClimb, inCobweb, inPowderSnow, legitimateVehicle, nearStandableEntity,
            canFly, legitimateElytra, legitimateLevitation, slowFalling,
            nearBouncyBlock, jumpBoostAmp, speedAmp, stepHeight, jumpStrength, gravityNonStandard,
            movementSpeedAttr
        ), new ElytraEnvState(elytraGliding, riptiding, nearPushableEntity, gravityNonStandard));
    }

    /**
     * {@code true} si le joueur se trouve au-dessus de liquide sans support de collision dans la
     * tranche sous ses pieds (profondeur {@value #SUPPORT_PROBE_DEPTH}).
     */
    private boolean captureOverLiquid(Player player) {
        World w = player.getWorld();
        double feetY = player.getLocation().getY();
        BoundingBox foot = player.getBoundingBox();
        int bxMin = (int) Math.floor(foot.getMinX());
        int bxMax = (int) Math.floor(foot.getMaxX());
        int bzMin = (int) Math.floor(foot.getMinZ());
        int bzMax = (int) Math.floor(foot.getMaxZ());
        // Tranche sous les pieds : [feetY − sonde, feetY].
        int byMin = Math.max(w.getMinHeight(), (int) Math.floor(feetY - SUPPORT_PROBE_DEPTH));
        int byMax = Math.min(w.getMaxHeight() - 1, (int) Math.floor(feetY));
        fr.bravelin.engine.jesus.LiquidSupportScan scan = new fr.bravelin.engine.jesus.LiquidSupportScan();
        for (int bx = bxMin; bx <= bxMax; bx++) {
            for (int bz = bzMin; bz <= bzMax; bz++) {
                for (int by = byMin; by <= byMax; by++) {
                    org.bukkit.Material m = w.getType(bx, by, bz);
                    // Air is skipped. Only WATER and LAVA count as liquid. Other blocks count as
                    // support only when their collision shape is non-empty.
                    if (m.isAir()) continue;
                    if (m == org.bukkit.Material.WATER || m == org.bukkit.Material.LAVA) {
                        scan.observer(fr.bravelin.engine.jesus.LiquidSupportScan.Cellule.LIQUIDE);
                    } else if (hasCollisionSupport(w.getBlockAt(bx, by, bz))) {
                        scan.observer(fr.bravelin.engine.jesus.LiquidSupportScan.Cellule.SUPPORT);
                    }
                }
            }
        }
        return scan.surLiquideSansSupport();
    }

    /**
     * Support de collision réel du bloc : forme de collision non vide. En cas d'erreur, le bloc est
     * traité comme solide.
     */
    private boolean hasCollisionSupport(org.bukkit.block.Block block) {
        try {
            return !block.getCollisionShape().getBoundingBoxes().isEmpty();
        } catch (RuntimeException e) {
            // A block whose shape cannot be read counts as support, so an error makes
            // captureOverLiquid lean towards false.
            return true;
        }
    }

    // Blocs de glace recherchés par onIce.
    private static final java.util.Set<org.bukkit.Material> ICE_BLOCKS = java.util.EnumSet.of(
        org.bukkit.Material.ICE,
        org.bukkit.Material.PACKED_ICE,
        org.bukkit.Material.BLUE_ICE,
        org.bukkit.Material.FROSTED_ICE
    );

    /**
     * Collecte l'état d'utilisation d'objet et de sneak pour NoSlow. Si un attribut de vitesse est
     * illisible, publie l'état de repli inactif.
     */
    private void captureNoSlow(Player player, PlayerData data) {
        org.bukkit.attribute.AttributeInstance speedAttr =
            player.getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED);
        org.bukkit.attribute.AttributeInstance sneakSpeedAttr =
            player.getAttribute(org.bukkit.attribute.Attribute.SNEAKING_SPEED);
        if (speedAttr == null || sneakSpeedAttr == null) {
            data.incrementNoSlowAttrIllisible();
            publishNoSlowFailSafe(data);
            return;
        }

        // Ticks écoulés depuis la dernière situation exemptée (plafonnés).
        PlayerEnvState env = data.getPlayerEnvState();
        boolean gateExempt = env.exempt() || env.nearBouncyBlock() || data.hasRecentlyUsedRiptide()
            || onIce(player);
        // Reset to 0 on an exempt tick, otherwise incremented and capped at 9999. A stored 9999
        // stays 9999.
        int ticksSinceExempt = gateExempt ? 0
            : Math.min(data.getNoSlowTicksSinceExempt() + 1, 9_999);
        data.setNoSlowTicksSinceExempt(ticksSinceExempt);

        // Objet en cours d'utilisation.
        boolean active = player.isHandRaised();
        String itemType = null;
        if (active) {
            ItemStack activeStack = player.getActiveItem();
            if (activeStack != null && !activeStack.getType().isAir()) {
                itemType = activeStack.getType().name();
            } else {
                // Hand raised with no item or with an air item counts as no use, and itemType
                // stays null.
                active = false; // pas d'objet actif
            }
        }
        // Read before the counter is reset below, so the tick on which a use ends is still
        // recorded further down.
        boolean wasActive = data.getNoSlowActiveTicks() > 0;
        data.setNoSlowActiveTicks(active ? data.getNoSlowActiveTicks() + 1 : 0);

        // Échelle de vitesse : attribut de vitesse (hors sprint) et walkSpeed rapportés à leurs
        // valeurs par défaut, lissée par la mémoire du joueur.
        double attr = speedAttr.getValue();
        // The sprint factor 1.3 is removed, then the ratios to 0.1 and 0.2 are each floored at
        // 1.0, so slowdowns never shrink the scale. For example, an attribute of 0.12 with no
        // sprint and walkSpeed 0.2 gives 1.2 × 1.0 = 1.2.
        if (player.isSprinting()) attr /= 1.3;
        double scaleNow = Math.max(1.0, attr / 0.1)
            * Math.max(1.0, player.getWalkSpeed() / 0.2);
        double speedScale = data.getNoSlowScaleMemory().push(scaleNow);

        // Entité vivante collée au joueur.
        boolean crowded = false;
        for (Entity ent : player.getNearbyEntities(1.0, 1.0, 1.0)) {
            if (ent instanceof LivingEntity) { crowded = true; break; }
        }

        fr.bravelin.engine.noslow.NoSlowUseSample sample =
            new fr.bravelin.engine.noslow.NoSlowUseSample(
                data.nextNoSlowSeq(),
                active,
                itemType,
                data.getNoSlowActiveTicks(),
                speedScale,
                ticksSinceExempt,
                crowded,
                System.currentTimeMillis()
            );
        data.setNoSlowUseSample(sample);

        // Sneaking counts only when the flag and the SNEAKING pose agree.
        boolean sneaking = player.isSneaking() && player.getPose() == org.bukkit.entity.Pose.SNEAKING;
        data.setSneakActiveTicks(sneaking ? data.getSneakActiveTicks() + 1 : 0);
        double sneakAttr = sneakSpeedAttr.getValue();
        // Ratio to 0.3, floored at 1.0. For example, 0.45 gives 1.5.
        double sneakScale = data.getSneakScaleMemory().push(Math.max(1.0, sneakAttr / 0.3));
        data.setSneakSample(new fr.bravelin.engine.noslow.SneakSample(
            data.nextNoSlowSeq(),
            sneaking,
            data.getSneakActiveTicks(),
            sneakScale,
            speedScale,
            ticksSinceExempt,
            crowded,
            System.currentTimeMillis()));

        // Enregistrement de l'état d'usage pendant une utilisation et au tick qui la termine.
        if (active || wasActive) {
            fr.bravelin.record.combat.CombatEventSink rec = data.getCombatRecorder();
            if (rec != null && rec.isRecording()) {
                rec.record(new fr.bravelin.engine.replay.combat.CombatEvent.UseState(
                    sample.seq(), sample.active(), sample.item(), sample.activeTicks(),
                    sample.speedScale(), sample.ticksSinceExempt(), sample.crowded(), sample.ts()));
            }
        }
    }

    /**
     * Publie un état NoSlow et sneak inactif ({@code active=false ; ticks=0 ; speedScale=1.0}) et
     * l'enregistre si une utilisation était en cours.
     */
    private void publishNoSlowFailSafe(PlayerData data) {
        // Read before the counter is cleared, so a use that was in progress gets one closing
        // UseState record.
        boolean noSlowWasActive = data.getNoSlowActiveTicks() > 0;
        // The fail-safe reports the player as just exempted, so ticksSinceExempt starts again from
        // 0.
        data.setNoSlowTicksSinceExempt(0);
        data.setNoSlowActiveTicks(0);
        fr.bravelin.engine.noslow.NoSlowUseSample failSafe =
            new fr.bravelin.engine.noslow.NoSlowUseSample(
                data.nextNoSlowSeq(), false, null, 0, 1.0, 0, false, System.currentTimeMillis());
        data.setNoSlowUseSample(failSafe);
        // Reset du sneak en miroir.
        data.setSneakSample(fr.bravelin.engine.noslow.SneakSample.INACTIVE);
        data.setSneakActiveTicks(0);
        if (noSlowWasActive) {
            fr.bravelin.record.combat.CombatEventSink rec = data.getCombatRecorder();
            if (rec != null && rec.isRecording()) {
                rec.record(new fr.bravelin.engine.replay.combat.CombatEvent.UseState(
                    failSafe.seq(), false, null, 0, 1.0, 0, false, failSafe.ts()));
            }
        }
    }

    /** Émet un résumé SCAFFOLD-SHADOW partiel au départ du joueur si les statistiques sont armées. */
    public void flushScaffoldShadowOnQuit(Player player, PlayerData data) {
        // Emits nothing unless the stats are armed. A null data is ignored.
        if (data == null || !data.getScaffoldShadowStats().isArmed()) return;
        emitScaffoldShadow(player, data, System.currentTimeMillis(), true);
    }

    /** Émet le résumé SCAFFOLD-SHADOW quand la fenêtre est écoulée. */
    private void flushScaffoldShadow(Player player, PlayerData data) {
        long now = System.currentTimeMillis();
        ScaffoldShadowStats stats = data.getScaffoldShadowStats();
        if (!stats.windowElapsed(now)) {
            return;
        }
        emitScaffoldShadow(player, data, now, false);
    }

    /**
     * Publie le résumé de fenêtre (télémétrie et debug) et réinitialise les compteurs à
     * {@code nowMillis}.
     */
    private void emitScaffoldShadow(Player player, PlayerData data, long nowMillis, boolean partielle) {
        ScaffoldShadowStats stats = data.getScaffoldShadowStats();
        // The elapsed time is read before summaryAndReset, because the reset moves the window
        // start to nowMillis. After the reset, this reading would be zero.
        long fenetreMillis = stats.elapsedMillis(nowMillis);
        ScaffoldShadowStats.Summary resume =
            stats.summaryAndReset(nowMillis, data.getScaffoldMaxDistinctPerTick());
        // Cleared together with the window, so the next summary starts its per-tick maximum from
        // 0.
        data.setScaffoldMaxDistinctPerTick(0);
        TelemetryManager tm = plugin.getTelemetryManager();
        if (tm != null) {
            // Map.of has overloads for at most 10 pairs, and this call uses all 10. Any value that
            // is null throws. An 11th field needs Map.ofEntries.
            tm.recordShadowStat(player, "SCAFFOLD-SHADOW", java.util.Map.of(
                "fenetreMillis", fenetreMillis,
                "partielle", partielle,
                "posesEvaluees", resume.posesEvaluees(),
                "posesS3Evaluees", resume.posesS3Evaluees(),
                "posesS3AbstenuesMutation", resume.posesS3AbstenuesMutation(),
                "violationsCursor", resume.violationsCursor(),
                "violationsFace", resume.violationsFace(),
                "rateParDistinct", resume.rateParDistinct(),
                "maxDistinctParTick", resume.maxDistinctParTick(),
                "airAgainst", resume.airAgainst()
            ));
        }
        plugin.debug("SCAFFOLD-SHADOW %s %s", player.getName(), resume.text());
    }

    /**
     * {@code true} si un bloc de glace se trouve dans la tranche des pieds (ou le bloc en dessous)
     * autour du joueur.
     */
    private boolean onIce(Player player) {
        World w = player.getWorld();
        // Boîte du joueur élargie de 0.3 en XZ.
        BoundingBox foot = player.getBoundingBox().expand(0.3, 0.0, 0.3);
        double feetY = player.getLocation().getY();
        // Covers the block under the feet and the feet layer. For feetY=64.0, that is 63..64.
        int byMin = Math.max(w.getMinHeight(), (int) Math.floor(feetY - 1.0));
        int byMax = Math.min(w.getMaxHeight() - 1, (int) Math.floor(feetY));
        int bxMin = (int) Math.floor(foot.getMinX());
        int bxMax = (int) Math.floor(foot.getMaxX());
        int bzMin = (int) Math.floor(foot.getMinZ());
        int bzMax = (int) Math.floor(foot.getMaxZ());
        for (int bx = bxMin; bx <= bxMax; bx++) {
            for (int bz = bzMin; bz <= bzMax; bz++) {
                for (int by = byMin; by <= byMax; by++) {
                    if (ICE_BLOCKS.contains(w.getType(bx, by, bz))) return true;
                }
            }
        }
        return false;
    }

    private Captured capture(Player player) {
        Location loc = player.getLocation();
        World w = loc.getWorld();
        if (w == null) return null;
        // Must be set before the scan, because addCollisionBoxes reads this field instead of
        // taking the map as a parameter.
        formesDuMondeCourant = formesParMonde.computeIfAbsent(w.getUID(), k -> new HashMap<>());

        int baseX = loc.getBlockX();
        int baseY = loc.getBlockY();
        int baseZ = loc.getBlockZ();
        // An arithmetic shift floors negative coordinates. For baseX=-1, the range -4..2 maps to
        // chunks -1..0.
        int minCx = (baseX - RADIUS) >> 4;
        int maxCx = (baseX + RADIUS) >> 4;
        int minCz = (baseZ - RADIUS) >> 4;
        int maxCz = (baseZ + RADIUS) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // Tous les chunks de la fenêtre doivent être chargés.
                if (!w.isChunkLoaded(cx, cz)) return null;
            }
        }

        // Fenêtre Y bornée aux limites du monde.
        int minY = Math.max(w.getMinHeight(), baseY - RADIUS);
        int maxY = Math.min(w.getMaxHeight() - 1, baseY + RADIUS);
        scratch.clear();
        webScratch.clear();
        berryScratch.clear();
        powderScratch.clear();
        // Bits are only ever set during the scan and never cleared. Without this reset, air from
        // the previous player or tick would leak into the grid.
        java.util.Arrays.fill(airScratch, 0L); // réinitialisation du scratch de grille réutilisé
        final int sx = 2 * RADIUS + 1; // 7
        final int sy = maxY - minY + 1; // hauteur bornée par le monde
        final int sz = 2 * RADIUS + 1; // 7
        boolean piston = false;
        boolean movingPiston = false;
        for (int x = baseX - RADIUS; x <= baseX + RADIUS; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = baseZ - RADIUS; z <= baseZ + RADIUS; z++) {
                    org.bukkit.Material type = w.getType(x, y, z);
                    if (type.isAir()) {
                        // Bit à 1 pour chaque cellule d'air.
                        int idx = AirGrid.index(x - (baseX - RADIUS), y - minY, z - (baseZ - RADIUS), sy, sz);
                        // Word idx/64, bit idx%64. For example, idx=70 sets bit 6 of word 1.
                        airScratch[idx >>> 6] |= 1L << (idx & 63);
                    } else if (type == org.bukkit.Material.COBWEB) {
                        webScratch.add(new Aabb(x, y, z, x + 1, y + 1, z + 1));
                    } else if (type == org.bukkit.Material.SWEET_BERRY_BUSH) {
                        berryScratch.add(new Aabb(x, y, z, x + 1, y + 1, z + 1));
                    } else {
                        if (type == org.bukkit.Material.POWDER_SNOW) {
                            powderScratch.add(new Aabb(x, y, z, x + 1, y + 1, z + 1));
                        } else if (type == org.bukkit.Material.PISTON
                            || type == org.bukkit.Material.STICKY_PISTON
                            || type == org.bukkit.Material.PISTON_HEAD
                            || type == org.bukkit.Material.MOVING_PISTON) {
                            piston = true;
                            if (type == org.bukkit.Material.MOVING_PISTON) movingPiston = true;
                        }
                        addCollisionBoxes(w.getBlockAt(x, y, z), x, y, z);
                    }
                }
            }
        }

        // Enveloppe du scan.
        Aabb region = new Aabb(baseX - RADIUS, minY, baseZ - RADIUS,
            baseX + RADIUS + 1, maxY + 1, baseZ + RADIUS + 1);
        // One timestamp is shared by all four snapshots of this capture.
        long capturedAt = System.currentTimeMillis();
        return new Captured(
            new ArrayWorldSnapshot(scratch, region, capturedAt),
            new ArrayWorldSnapshot(webScratch, region, capturedAt),
            new ArrayWorldSnapshot(berryScratch, region, capturedAt),
            new ArrayWorldSnapshot(powderScratch, region, capturedAt),
            AirGrid.de(baseX - RADIUS, minY, baseZ - RADIUS, sx, sy, sz, airScratch),
            piston,
            movingPiston
        );
    }

    /** Résultat d'une capture : snapshots de collision ({@code world}), {@code web}, {@code berry}, {@code powder}, grille d'air {@code air} et présence de pistons. */
    private record Captured(ArrayWorldSnapshot world, ArrayWorldSnapshot web, ArrayWorldSnapshot berry, ArrayWorldSnapshot powder, AirGrid air, boolean piston, boolean movingPiston) {}

    /** Clé paquée d'une position pour le cache des formes : x et z sur 26 bits, y sur 12 bits. */
    private static long clePosition(int x, int y, int z) {
        // Packs x and z into 26 bits each and y into 12 bits, so y keeps 4096 distinct values and
        // negative values wrap. For example, x=1, y=2, z=3 gives (1<<38)|(2<<26)|3 = 275012124675,
        // and y=-1 is stored as 0xFFF. Two x values that differ by 2^26 share a key.
        return ((x & 0x3FF_FFFFL) << 38) | ((y & 0xFFFL) << 26) | (z & 0x3FF_FFFFL);
    }

    private void addCollisionBoxes(org.bukkit.block.Block block, int x, int y, int z) {
        // Forme déjà mémorisée pour cette position : réutilisée sans rappeler `getCollisionShape()`.
        Map<Long, Aabb[]> formes = formesDuMondeCourant;
        if (formes != null) {
            Aabb[] connues = formes.get(clePosition(x, y, z));
            if (connues != null) {
                for (Aabb a : connues) scratch.add(a);
                return;
            }
        }
        // Forme inconnue : capture native, ajout au scratch et mémorisation dans le cache.
        int avant = scratch.size();
        try {
            VoxelShape shape = block.getCollisionShape();
            for (BoundingBox bb : shape.getBoundingBoxes()) {
                scratch.add(new Aabb(x + bb.getMinX(), y + bb.getMinY(), z + bb.getMinZ(),
                    x + bb.getMaxX(), y + bb.getMaxY(), z + bb.getMaxZ()));
            }
        } catch (RuntimeException ex) {
            // Forme inaccessible : bloc plein 1×1×1 par défaut.
            scratch.subList(avant, scratch.size()).clear();
            scratch.add(new Aabb(x, y, z, x + 1, y + 1, z + 1));
        }
        if (formes != null) {
            // An empty shape is cached as an empty array, not null. Later hits at this position
            // therefore add nothing and skip getCollisionShape.
            formes.put(clePosition(x, y, z), scratch.subList(avant, scratch.size()).toArray(new Aabb[0]));
        }
    }
}
