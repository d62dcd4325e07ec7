/*
 * Routes a player's incoming packets, and a few outgoing ones, to the movement, combat and world
 * checks, keeping per-player state in PlayerData between packets. Each movement packet becomes a
 * MovementUpdate that feeds the trace and combat recorders, the TickLoop shadow statistics and the
 * position checks. Clients older than 1.21.2 have their client tick counted on movement packets
 * instead. Newer clients drive the per-tick work from CLIENT_TICK_END: timer, blink, place-angle,
 * combat tick-end hooks and the inventory-move, omni-sprint and sprint-toggle detectors. Input,
 * sprint, item-use, window and teleport-confirm packets only update detector state that is read at
 * tick end. Outgoing correction and screen packets record the timestamps and teleport anchor that
 * the grace periods and teleport matching depend on.
 */
package fr.bravelin.packets;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;

import fr.bravelin.Observer;
import fr.bravelin.checks.impl.combat.BadPacketsCheck;
import fr.bravelin.checks.impl.combat.BadPacketsSprintCheck;
import fr.bravelin.checks.impl.combat.CriticalsGroundCheck;
import fr.bravelin.checks.impl.combat.CriticalsPacketCheck;
import fr.bravelin.checks.impl.combat.KillAuraCheck;
import fr.bravelin.checks.impl.combat.MultiRotationCheck;
import fr.bravelin.checks.impl.movement.BlinkCheck;
import fr.bravelin.checks.impl.movement.ElytraCheck;
import fr.bravelin.checks.impl.movement.GroundSpoofCheck;
import fr.bravelin.checks.impl.movement.HorizontalSpeedCheck;
import fr.bravelin.checks.impl.movement.InventoryMoveCheck;
import fr.bravelin.checks.impl.movement.JesusCheck;
import fr.bravelin.checks.impl.movement.NoSlowCheck;
import fr.bravelin.checks.impl.movement.OmniSprintCheck;
import fr.bravelin.checks.impl.movement.StepCheck;
import fr.bravelin.checks.impl.movement.TimerCheck;
import fr.bravelin.checks.impl.movement.VerticalMotionCheck;
import fr.bravelin.checks.impl.world.PlaceAngleCheck;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.badpackets.BadPacketsInvariants;
import fr.bravelin.engine.badpackets.SprintToggleDetector;
import fr.bravelin.engine.badpackets.SprintToggleVerdict;
import fr.bravelin.engine.inventory.InventoryMoveInvariants;
import fr.bravelin.engine.inventory.InventoryMoveVerdict;
import fr.bravelin.engine.noslow.NoSlowKb;
import fr.bravelin.engine.noslow.NoSlowUseSample;
import fr.bravelin.engine.replay.TraceFrame;
import fr.bravelin.engine.replay.combat.CombatEvent;
import fr.bravelin.engine.sprint.OmniSprintInvariants;
import fr.bravelin.engine.sprint.OmniSprintVerdict;
import fr.bravelin.engine.tickloop.TickLoopAbstention;
import fr.bravelin.engine.tickloop.TickLoopShadowStats;
import fr.bravelin.managers.TelemetryManager;
import fr.bravelin.record.TraceSink;
import fr.bravelin.record.combat.CombatEventSink;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class PacketMovementListener extends PacketListenerAbstract {

    /**
     * Gives access to the license, player-data, check, transaction and telemetry managers, and to
     * the server scheduler.
     */
    private final Observer plugin;
    /**
     * The check instances below are fetched once in the constructor, so the listener keeps those
     * objects for its whole life. BlinkCheck and PlaceAngleCheck are instead looked up on each use
     * and null-checked.
     */
    private final TimerCheck timerCheck;
    private final BadPacketsCheck badPacketsCheck;
    private final GroundSpoofCheck groundSpoofCheck;
    private final JesusCheck jesusCheck;
    private final VerticalMotionCheck verticalMotionCheck;
    private final HorizontalSpeedCheck horizontalSpeedCheck;
    private final ElytraCheck elytraCheck;
    private final NoSlowCheck noSlowCheck;
    private final MultiRotationCheck multiRotationCheck;
    private final CriticalsPacketCheck criticalsPacketCheck;
    private final CriticalsGroundCheck criticalsGroundCheck;
    private final InventoryMoveCheck inventoryMoveCheck;
    private final OmniSprintCheck omniSprintCheck;
    private final BadPacketsSprintCheck badPacketsSprintCheck;
    private final StepCheck stepCheck;
    private final KillAuraCheck killAuraCheck;

    /**
     * Écoute les packets en priorité {@code LOW} et récupère les checks auprès du gestionnaire de checks.
     */
    public PacketMovementListener(Observer plugin) {
        super(PacketListenerPriority.LOW);
        this.plugin = plugin;
        // The check manager must already exist and hold its checks when this listener is built,
        // since every getter is called here exactly once.
        this.timerCheck = plugin.getCheckManager().getTimerCheck();
        this.badPacketsCheck = plugin.getCheckManager().getBadPacketsCheck();
        this.groundSpoofCheck = plugin.getCheckManager().getGroundSpoofCheck();
        this.jesusCheck = plugin.getCheckManager().getJesusCheck();
        this.verticalMotionCheck = plugin.getCheckManager().getVerticalMotionCheck();
        this.horizontalSpeedCheck = plugin.getCheckManager().getHorizontalSpeedCheck();
        this.elytraCheck = plugin.getCheckManager().getElytraCheck();
        this.noSlowCheck = plugin.getCheckManager().getNoSlowCheck();
        this.multiRotationCheck = plugin.getCheckManager().getMultiRotationCheck();
        this.criticalsPacketCheck = plugin.getCheckManager().getCriticalsPacketCheck();
        this.criticalsGroundCheck = plugin.getCheckManager().getCriticalsGroundCheck();
        this.inventoryMoveCheck = plugin.getCheckManager().getInventoryMoveCheck();
        this.omniSprintCheck = plugin.getCheckManager().getOmniSprintCheck();
        this.badPacketsSprintCheck = plugin.getCheckManager().getBadPacketsSprintCheck();
        this.stepCheck = plugin.getCheckManager().getStepCheck();
        this.killAuraCheck = plugin.getCheckManager().getKillAuraCheck();
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        UUID uuid = event.getUser().getUUID();
        // Packets from a user whose UUID is not yet known are skipped, because all per-player
        // state is keyed by that UUID.
        if (uuid == null) return;
        // Un joueur non couvert par la licence n'est pas observé : aucun traitement mouvement.
        if (!plugin.getLicenseManager().isCovered(uuid)) return;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
        if (data == null) return;

        // A single timestamp is shared by every check fed from this packet, so their time windows
        // agree. Some branches below read the clock again for their own grace tests.
        long now = System.currentTimeMillis();

        if (WrapperPlayClientPlayerFlying.isFlying(event.getPacketType())) {
            // Un client antérieur à 1.21.2 n'envoie pas CLIENT_TICK_END : ses ticks sont comptés sur les
            // paquets de mouvement.
            ClientVersion cv = event.getUser().getClientVersion();
            // A missing client version is treated as legacy, so such a client still gets its ticks
            // counted on movement packets.
            boolean legacyClient = cv == null || !cv.isNewerThanOrEquals(ClientVersion.V_1_21_2);

            WrapperPlayClientPlayerFlying wrapper = new WrapperPlayClientPlayerFlying(event);
            MovementUpdate update = MovementUpdate.flying(
                    wrapper.getLocation().getX(), wrapper.getLocation().getY(), wrapper.getLocation().getZ(),
                    wrapper.getLocation().getYaw(), wrapper.getLocation().getPitch(), wrapper.isOnGround(),
                    false, wrapper.hasPositionChanged(), wrapper.hasRotationChanged(), now);
            // A flag counts as usable only if the component is present and its values pass
            // MovementUpdate's checks. Absent components are not usable.
            boolean positionUsable = update.hasUsablePosition();
            boolean rotationUsable = update.hasUsableRotation();
            // Un paquet est fini si chaque composante présente est exploitable.
            boolean packetFinite = (!update.hasPosition() || positionUsable)
                    && (!update.hasRotation() || rotationUsable);

            // Enregistrement de la trace brute du paquet.
            TraceSink rec = data.getTraceRecorder();
            if (rec != null && rec.isRecording() && packetFinite) {
                rec.record(new TraceFrame(update.x(), update.y(), update.z(), update.yaw(), update.pitch(),
                        update.onGround(), update.hasPosition(), update.hasRotation(), update.receivedAtMillis()));
            }

            // Motif d'abstention du shadow TickLoop pour ce paquet.
            TickLoopAbstention tickLoopMotif = tickLoopMotif(data.getMiningPlatform(), now, data.getJoinTime(),
                    data.getLastMovementResetMillis(), data.getLastServerCorrectionMillis(),
                    data.getLastEntityCorrectionMillis());
            // Any motive other than AUCUNE makes the combat checks below run in abstention mode
            // for this packet.
            boolean tickLoopAbstain = tickLoopMotif != TickLoopAbstention.AUCUNE;
            TickLoopShadowStats tickLoopShadow = data.getTickLoopShadowStats();
            // The shadow stats count this packet under its motive before the window is tested, so
            // the packet falls inside the window being closed.
            tickLoopShadow.onPacket(tickLoopMotif, now);
            // Agrégat périodique émis sur le fil principal.
            flushTickLoopShadow(data, tickLoopShadow, now);
            // Thanks to the short-circuit, the teleport anchor is consulted only when the packet
            // carries a usable position, and it is then matched against that Y value.
            boolean teleportResponse = positionUsable
                    && data.getTeleportAnchor().consumeTeleportResponse(update.y());
            // Pendant et juste après un véhicule (1 s), l'œil de combat n'est pas fiable.
            boolean vehicleEyeTainted = (now - data.getLastInVehicleMillis()) <= 1000L;
            if (rotationUsable) {
                // The rotation is added to the combat history before the eye is refreshed or
                // invalidated. Even while in a vehicle, the history still receives the rotation.
                data.getCombatRotationHistory().add(update.yaw(), update.pitch(), now);
                if (vehicleEyeTainted) data.invalidateCombatEye();
                else data.refreshCombatEyeFreshness(now);
                data.setElytraLastRotation(update.yaw(), update.pitch());
                multiRotationCheck.onRotation(data, update.yaw(), update.pitch(), now, tickLoopAbstain);
                CombatEventSink combatRec = data.getCombatRecorder();
                if (combatRec != null && combatRec.isRecording()) {
                    combatRec.record(new CombatEvent.Rot(update.yaw(), update.pitch(),
                            data.getCombatTick(), tickLoopAbstain, now));
                }
            }
            // BadPackets sees every packet that carries a position or a rotation, including ones
            // whose values are unusable, since judging such values is its job.
            if (update.hasPosition() || update.hasRotation())
                badPacketsCheck.handle(update, data);

            // Marked whenever the packet carries a position, whether or not it is usable.
            if (update.hasPosition()) data.marquerBlinkPositionVue(update.x(), update.z());
            // Pose géométrie : les composantes absentes du paquet reprennent la dernière pose connue.
            if (update.hasPosition() || update.hasRotation())
                data.notePoseGeometrie(
                        update.hasPosition() ? update.x() : data.getPoseX(),
                        update.hasPosition() ? update.y() : data.getPoseY(),
                        update.hasPosition() ? update.z() : data.getPoseZ(),
                        update.hasRotation() ? update.yaw() : data.getPoseYaw(),
                        update.hasRotation() ? update.pitch() : data.getPosePitch(),
                        update.hasRotation());

            // Client legacy : le tick client est compté AVANT le traitement de la position.
            if (legacyClient) {
                // Each tick hook runs before handle() below, so the checks open a new tick before
                // they judge the position of that tick.
                verticalMotionCheck.onClientTick(data);
                horizontalSpeedCheck.onClientTick(data);
                elytraCheck.onClientTick(data);
                noSlowCheck.onClientTick(data);
                jesusCheck.onClientTick(data);
                stepCheck.onClientTick(data);
                // Modern clients get these same three increments at CLIENT_TICK_END instead, so
                // every client advances them once per client tick.
                data.incrementCombatTick(); data.incrementNoSlowClientUseTicks(); data.incrementSneakClientTicks();
            }

            if (positionUsable) {
                // The combat position is dropped rather than updated while the vehicle taint
                // lasts, so combat checks never measure reach from a position taken in or just out
                // of a vehicle.
                if (vehicleEyeTainted) data.invalidateCombatEye();
                else data.setCombatLastPosition(update.x(), update.y(), update.z(), now);
            }

            // Every check in this block needs real coordinates, so packets with an absent or
            // unusable position skip them all.
            if (positionUsable) {
                groundSpoofCheck.handle(update, data);
                jesusCheck.handle(update, data);
                verticalMotionCheck.handle(update, data);
                horizontalSpeedCheck.handle(update, data);
                criticalsPacketCheck.onPosition(data, update.x(), update.y(), update.z(), now, tickLoopAbstain);
                criticalsGroundCheck.handlePosition(update, data);
                // Plateforme Bedrock mémorisée après la première résolution.
                Boolean bedrock = data.getElytraBedrockCached();
                // null means the platform has not been resolved yet. After the first resolution,
                // the cached Boolean avoids asking the resolver on every movement packet.
                if (bedrock == null) {
                    bedrock = ClientPlatformResolver.isBedrock(uuid);
                    data.setElytraBedrockCached(bedrock);
                }
                // Elytra and step get one relaxed flag that is true for a legacy client or a
                // Bedrock player.
                elytraCheck.handle(update, data, legacyClient || bedrock);
                stepCheck.handle(update, data, legacyClient || bedrock, teleportResponse);
                noSlowCheck.handleBlocks(update, data);
                NoSlowUseSample useSample = data.getNoSlowUseSample();
                NoSlowKb kb = data.getNoSlowKb();
                // The remaining grace is the larger of the 500 ms movement-reset grace and the
                // 3000 ms join grace, floored at zero. Example: reset 200 ms ago, join 10 s ago
                // gives max(0, max(300, -7000)) = 300 ms. Once both have passed, the value is 0.
                long graceRemaining = Math.max(0L, Math.max(
                        500L - (now - data.getLastMovementResetMillis()),
                        3000L - (now - data.getJoinTime())));
                // Valeurs lues une seule fois, partagées entre handleUse et l'enregistreur de combat.
                boolean noSlowClientUseActive = data.isNoSlowClientUseActive();
                int noSlowClientUseTicks = data.getNoSlowClientUseTicks();
                // The combat tick is captured before handleUse and handleSneak run, so the
                // recorded Pos event carries the tick those checks saw.
                long combatTickSnapshot = data.getCombatTick();
                noSlowCheck.handleUse(data, update.x(), update.y(), update.z(), now, useSample,
                        noSlowClientUseActive, noSlowClientUseTicks,
                        kb.mag(), kb.ts(), graceRemaining);
                noSlowCheck.handleSneak(update, data, now, kb.mag(), kb.ts(), graceRemaining);
                CombatEventSink combatRec = data.getCombatRecorder();
                if (combatRec != null && combatRec.isRecording()) {
                    // The sample's sequence number is recorded only while the sample is active;
                    // otherwise -1 marks that no use sample applies.
                    combatRec.record(new CombatEvent.Pos(update.x(), update.y(), update.z(), update.onGround(),
                            combatTickSnapshot, useSample.active() ? useSample.seq() : -1L,
                            noSlowClientUseActive, noSlowClientUseTicks,
                            kb.mag(), kb.ts(), graceRemaining, now));
                }
            }

            // For legacy clients the timer runs after all position work and receives the
            // teleport-response flag. Modern clients feed the timer from CLIENT_TICK_END with that
            // flag always false.
            if (legacyClient) timerCheck.handle(update, data, teleportResponse);
        } else if (event.getPacketType() == PacketType.Play.Client.CLIENT_TICK_END) {
            // Fin de tick client : MovementUpdate synthétique construit sur la dernière position connue.
            MovementUpdate tick = MovementUpdate.clientTickEnd(
                    data.getLastX(), data.getLastY(), data.getLastZ(), data.getLastYaw(), data.getLastPitch(), now);
            // The timer is fed before the tick hooks, which is the reverse of the legacy path,
            // where the hooks run first and the timer last.
            timerCheck.handle(tick, data, false);
            verticalMotionCheck.onClientTick(data);
            horizontalSpeedCheck.onClientTick(data);
            elytraCheck.onClientTick(data);
            noSlowCheck.onClientTick(data);
            jesusCheck.onClientTick(data);
            stepCheck.onClientTick(data);

            // BlinkCheck : évalué lorsqu'un silence d'au moins 10 ticks se clôt.
            boolean inputPendant = data.blinkInputPendantSilence();
            double deplacement = data.getBlinkDeplacement();
            int silenceClos = data.blinkFinDeTick();
            // Silences shorter than 10 ticks are not evaluated, but the pongs are still reset
            // below whenever the returned count is non-negative.
            if (silenceClos >= 10) {
                BlinkCheck blink = plugin.getCheckManager().getBlinkCheck();
                if (blink != null) {
                    long maintenant = System.currentTimeMillis();
                    TransactionManager horloge = plugin.getTransactionManager();
                    // No transaction clock when no transaction manager exists or its clock is
                    // inactive.
                    boolean sansHorlogeTransaction = horloge == null || !horloge.isClockActive();
                    blink.handle(data, silenceClos, data.getBlinkPongsDepuisPosition(),
                            deplacement, inputPendant, sansHorlogeTransaction,
                            data.getMiningPlatform() == PlayerData.MINING_PLATFORM_MODERN_JAVA,
                            (maintenant - data.getJoinTime()) < 3000L
                                    || (maintenant - data.getLastMovementResetMillis())
                                       < 500L);
                }
            }
            // Only a non-negative result from blinkFinDeTick clears the pong counter, so negative
            // results let pongs keep adding up across ticks.
            if (silenceClos >= 0) data.resetBlinkPongs();

            // PlaceAngleCheck : angle entre le regard en fin de tick et la visée de la pose en attente.
            if (data.poseEnAttente()) {
                // The pending placement is consumed before the check is looked up, so it is
                // dropped even when PlaceAngleCheck is absent and never carries over to a later
                // tick.
                data.consommerPoseEnAttente();
                PlaceAngleCheck placeAngle = plugin.getCheckManager().getPlaceAngleCheck();
                if (placeAngle != null) {
                    double yawR = Math.toRadians(data.getPoseYaw());
                    double pitchR = Math.toRadians(data.getPosePitch());
                    // Look vector from yaw and pitch in degrees. Example: yaw 0, pitch 0 gives (0,
                    // 0, 1); pitch 90 gives (0, -1, 0), straight down.
                    double vxT = -Math.sin(yawR) * Math.cos(pitchR);
                    double vyT = -Math.sin(pitchR);
                    double vzT = Math.cos(yawR) * Math.cos(pitchR);
                    // The dot product is used as the cosine of the angle between the end-of-tick
                    // gaze and the stored aim direction.
                    double cos = vxT * data.getPoseVisX() + vyT * data.getPoseVisY() + vzT * data.getPoseVisZ();
                    // Clamping into [-1, 1] keeps acos from returning NaN when rounding pushes the
                    // dot product slightly out of range, for example 1.0000000002 becomes 1 and
                    // gives 0 degrees.
                    double angleApres = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
                    // On retient le plus petit des deux angles.
                    double retenu = Math.min(data.getPoseAngleAvant(), angleApres);
                    long maintenant = System.currentTimeMillis();
                    placeAngle.handle(data, retenu, data.getPoseDeltaRotAvant(),
                            data.getMiningPlatform() == PlayerData.MINING_PLATFORM_MODERN_JAVA,
                            (maintenant - data.getJoinTime()) < 3000L
                                    || (maintenant - data.getLastMovementResetMillis()) < 500L,
                            false);
                }
            }

            // The motive is recomputed with a fresh clock read, since this branch has no movement
            // packet whose motive it could reuse.
            criticalsPacketCheck.onTickEnd(data, tickLoopMotif(data.getMiningPlatform(), System.currentTimeMillis(),
                    data.getJoinTime(), data.getLastMovementResetMillis(), data.getLastServerCorrectionMillis(),
                    data.getLastEntityCorrectionMillis()));

            multiRotationCheck.onTickEnd(data);

            killAuraCheck.onTickEnd(data);

            // The counters advance after the tick-end checks, so those checks see the tick number
            // of the tick that is ending.
            data.incrementCombatTick(); data.incrementNoSlowClientUseTicks(); data.incrementSneakClientTicks();

            // Both detectors are evaluated after the input, window and sprint packets of this tick
            // have updated them. The sprint-toggle detector closes its tick last.
            inventoryMoveCheck.handle(data, evaluateInventoryMove(data, now), now);
            omniSprintCheck.handle(data, evaluateOmniSprint(data, now), now);
            handleSprintTick(data, now);
        } else if (event.getPacketType() == PacketType.Play.Client.TELEPORT_CONFIRM) {
            // Confirmation de téléportation transmise à l'ancre locale.
            try {
                // Matched by the anchor against the teleport id it stored when the server's
                // PLAYER_POSITION_AND_LOOK was sent.
                data.getTeleportAnchor().onAcceptTeleportation(
                        new WrapperPlayClientTeleportConfirm(event).getTeleportId());
            } catch (RuntimeException ignored) { /* paquet mal formé ignoré */ }
        } else if (event.getPacketType() == PacketType.Play.Client.ENTITY_ACTION) {
            // OmniSprint et BadPackets Sprint : début et fin de sprint déclarés par le client.
            try {
                // Actions other than starting or stopping sprint are ignored, and a packet that
                // fails to parse changes no state.
                WrapperPlayClientEntityAction action = new WrapperPlayClientEntityAction(event);
                if (action.getAction() == WrapperPlayClientEntityAction.Action.START_SPRINTING) {
                    // The omni-sprint detector is updated before the sprint-toggle verdict is
                    // computed for the same action.
                    data.getOmniSprintDetector().onSprintAction(true);
                    handleSprintToggle(data, true, now);
                } else if (action.getAction() == WrapperPlayClientEntityAction.Action.STOP_SPRINTING) {
                    data.getOmniSprintDetector().onSprintAction(false);
                    handleSprintToggle(data, false, now);
                }
            } catch (RuntimeException ignored) { /* paquet mal formé ignoré */ }
        } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_INPUT) {
            // Touches déclarées par le client.
            WrapperPlayClientPlayerInput input = new WrapperPlayClientPlayerInput(event);
            // Shift state is stored on every input packet, while the jump time is set only when
            // jump is held, so it keeps the last time jump was seen.
            data.setSneakClientShift(input.isShift());
            if (input.isJump()) data.setLastSneakJumpInputMillis(now);
            // BlinkCheck : une touche de déplacement enfoncée.
            if (input.isForward() || input.isBackward() || input.isLeft() || input.isRight())
                data.marquerBlinkInput();
            // Every key flag is passed on, so the inventory-move detector sees the full input of
            // this packet, including jump, shift and sprint.
            data.getInventoryMoveDetector().onInput(input.isForward(), input.isBackward(), input.isLeft(),
                    input.isRight(), input.isJump(), input.isShift(), input.isSprint());
            data.getOmniSprintDetector().onInput(input.isForward(), input.isBackward());
        } else if (event.getPacketType() == PacketType.Play.Client.CLICK_WINDOW) {
            // Clic dans un inventaire.
            data.getInventoryMoveDetector().onClickWindow(now,
                    data.getLastInventoryScreenSignalMillis(), data.getLastInventoryScreenCloseMillis());
        } else if (event.getPacketType() == PacketType.Play.Client.CLOSE_WINDOW
                || event.getPacketType() == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT
                || event.getPacketType() == PacketType.Play.Client.ANIMATION) {
            // Une fermeture, une pose ou un swing indiquent qu'aucun écran n'est ouvert.
            data.getInventoryMoveDetector().onScreenClosed();
        } else if (event.getPacketType() == PacketType.Play.Client.USE_ITEM) {
            // Début d'utilisation d'un objet en main.
            data.setNoSlowClientUse(true);
            // The use-item time is stored for the elytra check in addition to marking the client
            // as using an item.
            data.setElytraLastUseItemMillis(now);
            data.getInventoryMoveDetector().onScreenClosed();
        } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
            // Actions explicites de relâchement côté client.
            WrapperPlayClientPlayerDigging dig = new WrapperPlayClientPlayerDigging(event);
            DiggingAction action = dig.getAction();
            if (action == DiggingAction.RELEASE_USE_ITEM || action == DiggingAction.DROP_ITEM
                    || action == DiggingAction.DROP_ITEM_STACK) {
                // Only release and drop actions end item use. Any digging action, including ones
                // that leave use unchanged, still counts as a closed screen below.
                data.setNoSlowClientUse(false);
            }
            data.getInventoryMoveDetector().onScreenClosed();
        } else if (event.getPacketType() == PacketType.Play.Client.HELD_ITEM_CHANGE) {
            // Changer d'objet en main met fin à l'utilisation.
            data.setNoSlowClientUse(false);
        }
    }

    /** Ferme la fenêtre d'agrégation si elle est échue et émet le résumé sur le fil principal. */
    private void flushTickLoopShadow(PlayerData data, TickLoopShadowStats shadow, long now) {
        // Does nothing until the shadow window has elapsed, so at most one summary is scheduled
        // per window.
        if (!shadow.windowElapsed(now)) return;
        TickLoopShadowStats.Summary resume = shadow.summaryAndReset(now);
        // Name and UUID are copied into locals so the scheduled task does not read PlayerData
        // later, when the player may be gone.
        String nom = data.getName();
        UUID uuid = data.getUuid();
        // The summary is emitted on the server's main thread through the Bukkit scheduler rather
        // than on the packet thread. It is marked as complete, not partial.
        plugin.getServer().getScheduler().runTask(plugin, () -> emitTickLoop(nom, uuid, resume, false));
    }

    /**
     * À la déconnexion : émet l'agrégat partiel tant que la PlayerData est encore disponible.
     */
    public void flushTickLoopOnQuit(Player joueur, PlayerData data) {
        TickLoopShadowStats shadow = data.getTickLoopShadowStats();
        // A shadow that is not armed has nothing to report, so no summary is emitted. Otherwise
        // the partial window is emitted at once on the calling thread.
        if (!shadow.armed()) return;
        TickLoopShadowStats.Summary resume = shadow.summaryAndReset(System.currentTimeMillis());
        emitTickLoop(joueur.getName(), joueur.getUniqueId(), resume, true);
    }

    /** Émet le résumé vers la télémétrie (si disponible) et en debug. */
    private void emitTickLoop(String nom, UUID uuid, TickLoopShadowStats.Summary resume, boolean partielle) {
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // A LinkedHashMap keeps the keys in insertion order for telemetry. Example: packetsVus
            // comes before packetsSoumis, and partielle comes last.
            Map<String, Object> valeurs = new LinkedHashMap<>();
            valeurs.put("packetsVus", resume.packetsVus());
            valeurs.put("packetsSoumis", resume.packetsSoumis());
            valeurs.put("couverture", resume.couverture());
            valeurs.put("abstentions", resume.abstentions());
            valeurs.put("ecartInvariant", resume.ecartInvariant());
            valeurs.put("fenetreMillis", resume.fenetreMillis());
            valeurs.put("partielle", partielle);
            telemetry.recordShadowStat(nom, uuid, "TICKLOOP-SHADOW", valeurs);
        }
        // The debug line is emitted whether or not telemetry is available.
        plugin.debug("TICKLOOP-SHADOW %s partielle=%s %s", nom, partielle, resume.text());
    }

    /** Vrai dès qu'un motif d'abstention est présent. */
    static boolean tickLoopAbstain(int miningPlatform, long now, long joinTime, long lastMovementResetMillis,
                                   long lastServerCorrectionMillis, long lastEntityCorrectionMillis) {
        // Same inputs and the same priority order as tickLoopMotif, reduced to a yes or no.
        return tickLoopMotif(miningPlatform, now, joinTime, lastMovementResetMillis, lastServerCorrectionMillis,
                lastEntityCorrectionMillis) != TickLoopAbstention.AUCUNE;
    }

    /**
     * Motif d'abstention du shadow TickLoop, par ordre de priorité fixe : plateforme inconnue, autre
     * plateforme, puis grâces de 3000 ms après join, reset de mouvement, correction serveur et
     * correction d'entité.
     */
    static TickLoopAbstention tickLoopMotif(int miningPlatform, long now, long joinTime,
                                            long lastMovementResetMillis, long lastServerCorrectionMillis,
                                            long lastEntityCorrectionMillis) {
        // The first matching rule wins. Example: a modern Java player who joined 5000 ms ago and
        // had a movement reset 1000 ms ago gets RESET_MOUVEMENT, because the join grace has
        // passed.
        if (miningPlatform == PlayerData.MINING_PLATFORM_UNKNOWN) return TickLoopAbstention.PLATEFORME_INCONNUE;
        if (miningPlatform != PlayerData.MINING_PLATFORM_MODERN_JAVA) return TickLoopAbstention.PLATEFORME;
        // Each grace is inclusive: exactly 3000 ms after the event still abstains, 3001 ms does
        // not.
        if ((now - joinTime) <= 3000L) return TickLoopAbstention.JOIN;
        if ((now - lastMovementResetMillis) <= 3000L) return TickLoopAbstention.RESET_MOUVEMENT;
        if ((now - lastServerCorrectionMillis) <= 3000L)
            return TickLoopAbstention.CORRECTION_SERVEUR;
        if ((now - lastEntityCorrectionMillis) <= 3000L)
            return TickLoopAbstention.CORRECTION_ENTITE;
        return TickLoopAbstention.AUCUNE;
    }

    private InventoryMoveVerdict evaluateInventoryMove(PlayerData data, long now) {
        // The detector gets the platform, the environment state, the shared grace result and the
        // enabled flag, and returns the verdict for the tick that is ending.
        return data.getInventoryMoveDetector().onClientTick(data.getMiningPlatform(),
                data.getPlayerEnvState(),
                InventoryMoveInvariants.graceActive(now, data.getJoinTime(),
                        data.getLastMovementResetMillis(), data.getLastInVehicleMillis()),
                inventoryMoveCheck.isEnabled(),
                data.getLastInventoryScreenSignalMillis());
    }

    private OmniSprintVerdict evaluateOmniSprint(PlayerData data, long now) {
        // Same shape as evaluateInventoryMove, except that the last argument is the movement-reset
        // time instead of the last screen signal time.
        return data.getOmniSprintDetector().onClientTick(data.getMiningPlatform(),
                data.getPlayerEnvState(),
                OmniSprintInvariants.graceActive(now, data.getJoinTime(),
                        data.getLastMovementResetMillis(), data.getLastInVehicleMillis()),
                omniSprintCheck.isEnabled(),
                data.getLastMovementResetMillis());
    }

    /** BadPackets Sprint : juge une action de sprint, alimente l'ombre et passe le verdict au check. */
    private void handleSprintToggle(PlayerData data, boolean start, long now) {
        SprintToggleDetector detecteur = data.getSprintToggleDetector();
        boolean evaluable = sprintToggleEvaluable(data);
        // The incident count is read before and after the action, so the shadow stats can tell
        // whether this action added an incident.
        int incidentsAvant = detecteur.incidents();
        // The generation lets the detector tell actions before a server sprint reset from actions
        // after it.
        SprintToggleVerdict verdict = detecteur.onSprintAction(start, evaluable, sprintToggleGeneration(data));
        data.getSprintToggleShadowStats().onAction(evaluable, incidentsAvant, detecteur.incidents(),
                verdict.flagged(), now);
        badPacketsSprintCheck.handle(data, verdict, now);
    }

    /** BadPackets Sprint : clôt le tick client du détecteur, comme OmniSprint. */
    private void handleSprintTick(PlayerData data, long now) {
        SprintToggleDetector detecteur = data.getSprintToggleDetector();
        // Lus avant la clôture, qui remet le décompte du tick à zéro.
        int actions = detecteur.actionsDuTick();
        int incidentsAvant = detecteur.incidents();
        SprintToggleVerdict verdict = detecteur.onClientTick(sprintToggleEvaluable(data), sprintToggleGeneration(data));
        data.getSprintToggleShadowStats().onTick(actions, incidentsAvant, detecteur.incidents(),
                verdict.flagged(), now);
        badPacketsSprintCheck.handle(data, verdict, now);
    }

    /** Seul un client Java moderne, plateforme figée, est jugé. */
    private static boolean sprintToggleEvaluable(PlayerData data) {
        // Any other platform value, including unknown, makes the detector record actions without
        // judging them.
        return data.getMiningPlatform() == BadPacketsInvariants.PLATFORM_MODERN_JAVA;
    }

    /**
     * Génération du sprint : l'instant du dernier reset de mouvement (respawn, téléportation…),
     * qui change chaque fois que le serveur remet à zéro l'état de sprint du client.
     */
    private static int sprintToggleGeneration(PlayerData data) {
        // The cast keeps only the low 32 bits of the millisecond time, so the value works as a
        // change marker between resets and not as a timestamp.
        return (int) data.getLastMovementResetMillis();
    }

    /** Paquets serveur qui corrigent la position ou la rotation du joueur ou d'une entité. */
    static boolean isServerPositionCorrection(PacketTypeCommon type) {
        // ENTITY_TELEPORT is recorded as an entity correction; the other two are recorded as
        // server corrections in onPacketSend.
        return type == PacketType.Play.Server.PLAYER_POSITION_AND_LOOK
                || type == PacketType.Play.Server.PLAYER_ROTATION
                || type == PacketType.Play.Server.ENTITY_TELEPORT;
    }

    /** Effet d'un paquet serveur sur l'écran du client. */
    enum ServerScreenSignal { NONE, CLOSE, OPEN }

    /**
     * The close list is tested first. A type in neither list yields NONE, which onPacketSend uses
     * to skip the packet.
     */
    static ServerScreenSignal classifyServerScreenSignal(PacketTypeCommon type) {
        // Paquets qui ferment l'écran côté client.
        if (type == PacketType.Play.Server.CLOSE_WINDOW
                || type == PacketType.Play.Server.RESPAWN
                || type == PacketType.Play.Server.RESOURCE_PACK_SEND
                || type == PacketType.Play.Server.SHOW_DIALOG
                || type == PacketType.Play.Server.CLEAR_DIALOG
                || type == PacketType.Play.Server.DEATH_COMBAT_EVENT
                || type == PacketType.Play.Server.CONFIGURATION_START
                || type == PacketType.Play.Server.JOIN_GAME)
            return ServerScreenSignal.CLOSE;
        // Paquets qui ouvrent un écran côté client.
        if (type == PacketType.Play.Server.OPEN_WINDOW
                || type == PacketType.Play.Server.OPEN_HORSE_WINDOW
                || type == PacketType.Play.Server.OPEN_SIGN_EDITOR
                || type == PacketType.Play.Server.OPEN_BOOK)
            return ServerScreenSignal.OPEN;
        return ServerScreenSignal.NONE;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // Both classifications use only the packet type, so unrelated outgoing packets return
        // before any player lookup.
        PacketTypeCommon type = event.getPacketType();
        ServerScreenSignal signal = classifyServerScreenSignal(type);
        boolean correction = isServerPositionCorrection(type);
        if (signal == ServerScreenSignal.NONE && !correction) return;
        UUID uuid = event.getUser().getUUID();
        if (uuid == null) return;
        if (!plugin.getLicenseManager().isCovered(uuid)) return;
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
        if (data == null) return;
        if (correction) {
            // Horodatée à l'envoi : le client la reçoit environ un ping plus tard.
            long maintenant = System.currentTimeMillis();
            if (type == PacketType.Play.Server.ENTITY_TELEPORT) {
                data.noteEntityCorrection(maintenant);
            } else {
                data.noteServerCorrection(maintenant);
            }
            // Pour un PLAYER_POSITION_AND_LOOK, l'ancre de téléportation retient l'identifiant, le Y et
            // son caractère relatif.
            if (type == PacketType.Play.Server.PLAYER_POSITION_AND_LOOK) {
                try {
                    WrapperPlayServerPlayerPositionAndLook ppal = new WrapperPlayServerPlayerPositionAndLook(event);
                    // The stored Y and relative flag let the next movement packet's Y be matched
                    // as the client's teleport response in onPacketReceive.
                    data.getTeleportAnchor().onServerCorrectionSent(ppal.getTeleportId(), ppal.getPosition().getY(),
                            ppal.isRelativeFlag(RelativeFlag.Y));
                } catch (RuntimeException ignored) { /* paquet mal formé ignoré */ }
            }
        }
        // NONE has no case and leaves screen state unchanged, which happens for pure position
        // corrections.
        switch (signal) {
            case CLOSE -> data.noteInventoryScreenClosedByServer();
            case OPEN -> data.noteInventoryScreenOpened();
        }
    }
}
