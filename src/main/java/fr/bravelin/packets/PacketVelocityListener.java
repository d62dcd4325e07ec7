/*
 * Feeds a velocity check from both directions of the connection. Outgoing entity-velocity packets
 * aimed at the player's own entity go to VelocityCheck, the NoSlow knockback record and the combat
 * recorder, and a transaction Ping is queued to go out right after each one, so its Pong marks
 * when the client has taken the knockback. Incoming Pongs are resolved through the shared
 * TransactionManager and the result is handed back to the check. Flying packets supply client
 * position samples, while explosion packets only update the NoSlow knockback.
 */
package fr.bravelin.packets;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerExplosion;

import fr.bravelin.Observer;
import fr.bravelin.checks.impl.movement.VelocityCheck;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.replay.combat.CombatEvent;
import fr.bravelin.engine.transaction.Transaction;
import fr.bravelin.record.combat.CombatEventSink;

import java.util.List;
import java.util.UUID;

public class PacketVelocityListener extends PacketListenerAbstract {

    private final Observer plugin;
    /**
     * Shared with the plugin: this class sends Pings through it after velocity packets and
     * resolves Pongs through it, so both sides use the same per-player pending transactions.
     */
    private final TransactionManager transactionManager;
    private final VelocityCheck velocityCheck;

    public PacketVelocityListener(Observer plugin) {
        super(PacketListenerPriority.LOW);
        this.plugin = plugin;
        this.transactionManager = plugin.getTransactionManager();
        this.velocityCheck = plugin.getCheckManager().getVelocityCheck();
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // Knockback d'explosion : observé pour NoSlow seulement.
        if (event.getPacketType() == PacketType.Play.Server.EXPLOSION) {
            // Explosions return here, so their knockback never reaches VelocityCheck, only NoSlow.
            handleExplosionKnockback(event);
            return;
        }
        if (event.getPacketType() != PacketType.Play.Server.ENTITY_VELOCITY) return;

        User user = event.getUser();
        if (user == null) return;
        UUID uuid = user.getUUID();
        if (uuid == null) return;

        // Seuls les joueurs couverts sont suivis.
        if (!plugin.getLicenseManager().isCovered(uuid)) return;

        WrapperPlayServerEntityVelocity wrapper = new WrapperPlayServerEntityVelocity(event);
        // Seul le knockback envoyé au joueur lui-même nous concerne.
        int selfId = user.getEntityId();
        // A negative id means the player's entity id is not yet known; velocity sent for any other
        // entity is also ignored.
        if (selfId < 0 || wrapper.getEntityId() != selfId) return;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
        if (data == null) return;

        Vector3d velocity = wrapper.getVelocity();
        long now = System.currentTimeMillis();

        // The returned abstain flag is only stored in the combat event below; its meaning belongs
        // to VelocityCheck.
        boolean abstain = velocityCheck.onServerVelocity(data,
                velocity.getX(), velocity.getY(), velocity.getZ(), now);

        // NoSlow : composante horizontale du knockback, non explosif.
        data.updateNoSlowKb(Math.hypot(velocity.getX(), velocity.getZ()), now, false);

        // Enregistrement du combat : l'instant du knockback envoyé.
        CombatEventSink rec = data.getCombatRecorder();
        // The recorder may be absent or idle, so recording happens only when both checks pass.
        if (rec != null && rec.isRecording()) {
            rec.record(new CombatEvent.Velocity(
                    velocity.getX(), velocity.getY(), velocity.getZ(), abstain, now));
        }

        // Transaction envoyée juste après le paquet de vélocité.
        event.getTasksAfterSend().add(() -> velocityCheck.onTransactionSent(data, transactionManager.sendTransaction(user)));
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // No coverage check comes before the Pong branch, so acknowledge also runs, and counts the
        // Pong, for players who are not covered.
        UUID uuid = event.getUser().getUUID();
        if (uuid == null) return;

        if (event.getPacketType() == PacketType.Play.Client.PONG) {
            WrapperPlayClientPong pong = new WrapperPlayClientPong(event);
            int pongId = pong.getId();

            // An empty list means the Pong matched nothing pending for this player, so nothing is
            // reported.
            List<Transaction> resolved = transactionManager.acknowledge(uuid, pongId);
            if (resolved.isEmpty()) return;

            PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
            if (data == null) return;

            // Envoi le plus récent et plus petit id parmi les transactions résolues.
            long maxSentMillis = Long.MIN_VALUE;
            // Ids are issued decreasing from -1, so the smallest resolved id is the most recently
            // sent one; for resolved {-5 sent at 1000, -6 sent at 1050} this gives minResolvedId
            // -6 and maxSentMillis 1050.
            int minResolvedId = Integer.MAX_VALUE;
            for (Transaction t : resolved) {
                if (t.sentMillis() > maxSentMillis) maxSentMillis = t.sentMillis();
                if (t.id() < minResolvedId) minResolvedId = t.id();
            }

            long resolvedAt = System.currentTimeMillis();
            // Only one id reaches the check per Pong, even when several transactions resolve
            // together.
            velocityCheck.onTransactionResolved(data, minResolvedId, resolvedAt);
            // Réponse du pong (enregistrement combat).
            CombatEventSink rec = data.getCombatRecorder();
            if (rec != null && rec.isRecording()) {
                rec.record(new CombatEvent.Pong(
                        pongId, maxSentMillis, resolvedAt));
            }
        } else if (WrapperPlayClientPlayerFlying.isFlying(event.getPacketType())) {
            // Échantillons de position client pour VelocityCheck.
            if (!plugin.getLicenseManager().isCovered(uuid)) return;
            WrapperPlayClientPlayerFlying wrapper = new WrapperPlayClientPlayerFlying(event);
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
            if (data == null) return;
            boolean hasPosition = wrapper.hasPositionChanged();
            // Rotation-only or ground-only packets leave the coordinates at zero; hasPosition
            // tells the check to ignore them.
            double x = 0D, y = 0D, z = 0D;
            if (hasPosition) {
                x = wrapper.getLocation().getX();
                y = wrapper.getLocation().getY();
                z = wrapper.getLocation().getZ();
            }
            velocityCheck.onPositionSample(data, hasPosition, x, y, z, System.currentTimeMillis());
        }
    }

    /**
     * Explosion clientbound → knockback horizontal observé pour NoSlow.
     */
    private void handleExplosionKnockback(PacketSendEvent event) {
        User user = event.getUser();
        if (user == null) return;
        UUID uuid = user.getUUID();
        if (uuid == null) return;
        if (!plugin.getLicenseManager().isCovered(uuid)) return;
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
        if (data == null) return;

        WrapperPlayServerExplosion wrapper = new WrapperPlayServerExplosion(event);
        Vector3d knockback = wrapper.getKnockback();
        if (knockback == null) return;
        // Only the horizontal part counts, so a knockback of (0.3, 2.0, 0.4) gives 0.5.
        double mag = Math.hypot(knockback.getX(), knockback.getZ());
        if (mag <= 0.0) return; // pas de composante horizontale → ignoré
        long now = System.currentTimeMillis();
        // The true flag marks this update as explosion knockback, unlike the false passed for
        // entity velocity.
        data.updateNoSlowKb(mag, now, true);
    }
}
