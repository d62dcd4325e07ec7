/*
 * Routes incoming arm-swing and entity-attack packets to the combat checks and the replay
 * recorder. Both paths drop packets that have no UUID, come from a player the licence manager does
 * not cover, or have no PlayerData. They then freeze the client platform before any check runs. A
 * main-hand swing feeds only the no-swing check. An attack feeds the Criticals check first, then
 * the aura, reach and two aim checks, and every one of them is given a single shared timestamp.
 */
package fr.bravelin.packets;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;

import fr.bravelin.Observer;
import fr.bravelin.checks.impl.combat.AimAngleCheck;
import fr.bravelin.checks.impl.combat.AngularSpreadCheck;
import fr.bravelin.checks.impl.combat.CriticalsGroundCheck;
import fr.bravelin.checks.impl.combat.KillAuraCheck;
import fr.bravelin.checks.impl.combat.KillAuraNoSwingCheck;
import fr.bravelin.checks.impl.combat.ReachCheck;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.replay.combat.CombatEvent;
import fr.bravelin.record.combat.CombatEventSink;

import java.util.UUID;

public class PacketCombatListener extends PacketListenerAbstract {

    private final Observer plugin;
    private final ReachCheck reachCheck;
    private final KillAuraCheck killAuraCheck;
    private final KillAuraNoSwingCheck killAuraNoSwingCheck;
    private final AimAngleCheck aimAngleCheck;
    private final AngularSpreadCheck angularSpreadCheck;
    /**
     * Détection de Criticals — branchée sur le paquet d'attaque.
     */
    private final CriticalsGroundCheck criticalsGroundCheck;

    public PacketCombatListener(Observer plugin) {
        super(PacketListenerPriority.LOW);
        this.plugin = plugin;
        // Check instances are fetched once here, so the check manager must already exist when
        // inscrireTout builds this listener.
        this.reachCheck = plugin.getCheckManager().getReachCheck();
        this.killAuraCheck = plugin.getCheckManager().getKillAuraCheck();
        this.killAuraNoSwingCheck = plugin.getCheckManager().getKillAuraNoSwingCheck();
        this.aimAngleCheck = plugin.getCheckManager().getAimAngleCheck();
        this.angularSpreadCheck = plugin.getCheckManager().getAngularSpreadCheck();
        this.criticalsGroundCheck = plugin.getCheckManager().getCriticalsGroundCheck();
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        boolean isInteract = event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY;
        boolean isAnimation = event.getPacketType() == PacketType.Play.Client.ANIMATION;
        if (!isInteract && !isAnimation) return;

        UUID uuid = event.getUser().getUUID();
        if (uuid == null) return;
        if (!plugin.getLicenseManager().isCovered(uuid)) return;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
        if (data == null) return;

        // One millisecond timestamp per packet is shared by the recorder and every check, so they
        // all see the same time for the same swing or attack.
        long now = System.currentTimeMillis();

        if (isAnimation) {
            WrapperPlayClientAnimation wrapper = new WrapperPlayClientAnimation(event);
            // Seul un swing de la main principale est compté.
            if (wrapper.getHand() != InteractionHand.MAIN_HAND) return;
            // Fige la plateforme cliente au premier paquet pertinent.
            ClientPlatformResolver.ensureFrozen(event, data);
            // Enregistrement pour le replay, seulement quand une session enregistre.
            CombatEventSink rec = data.getCombatRecorder();
            if (rec != null && rec.isRecording()) {
                rec.record(new CombatEvent.Swing(data.getCombatTick(), now));
            }
            killAuraNoSwingCheck.onMainHandSwing(data, now);
            return;
        }

        // Interact packets also carry non-attack actions; those stop here, so right-clicking an
        // entity is neither recorded nor checked.
        WrapperPlayClientInteractEntity wrapper = new WrapperPlayClientInteractEntity(event);
        if (wrapper.getAction() != WrapperPlayClientInteractEntity.InteractAction.ATTACK) return;

        // Fige la plateforme cliente au premier paquet pertinent, puis passe l'attaque au check Criticals.
        ClientPlatformResolver.ensureFrozen(event, data);
        // The Criticals check sees the attack before it is recorded and before any other check
        // runs.
        criticalsGroundCheck.onAttackPacket(data, now);

        int targetId = wrapper.getEntityId();

        CombatEventSink rec = data.getCombatRecorder();
        // Recording is optional, and with no recorder or one that is not recording, the attack
        // still reaches every check below.
        if (rec != null && rec.isRecording()) {
            rec.record(new CombatEvent.Attack(targetId, data.getCombatTick(), now));
        }

        // Checks run in this fixed order on the same PlayerData, and the target is passed as a raw
        // entity id without being resolved here.
        killAuraCheck.handle(data, targetId, now);
        killAuraNoSwingCheck.onAttack(data, now);
        reachCheck.handle(data, targetId, now);
        aimAngleCheck.handle(data, targetId, now);
        angularSpreadCheck.handle(data, targetId, now);
    }
}
