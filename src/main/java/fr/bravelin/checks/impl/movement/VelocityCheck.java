/*
 * Tracks each server knockback per player and judges from later samples how much of it the client
 * applied. onServerVelocity opens a VelocityBracket. onTransactionSent arms the transaction that
 * follows, and onTransactionResolved confirms it. onPositionSample feeds position samples, with a
 * reason whenever a sample abstains. Both the resolution path and the sampling path try an
 * evaluation, and dispatch turns any verdict into Shadow counts, a debug line or a flag scheduled
 * on the server thread. Every access to a bracket is synchronized on that bracket. Shadow stats
 * are flushed per window and once more at quit.
 */
package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.nofall.PlayerEnvState;
import fr.bravelin.engine.noslow.BlockSlowState;
import fr.bravelin.engine.noslow.SneakSample;
import fr.bravelin.engine.transaction.CollisionProbe;
import fr.bravelin.engine.transaction.VelocityBracket;
import fr.bravelin.engine.transaction.VelocitySampleAbstention;
import fr.bravelin.engine.transaction.VelocityShadowStats;
import fr.bravelin.engine.transaction.VelocityVerdict;
import fr.bravelin.engine.world.Aabb;
import fr.bravelin.engine.world.WorldSnapshot;
import fr.bravelin.managers.TelemetryManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class VelocityCheck extends Check implements FlushShadowSurQuit {

    /**
     * A bracket is created only by the first knockback seen while the check is enabled. The other
     * handlers return when no bracket exists, and remove purges it.
     */
    private final Map<UUID, VelocityBracket> states = new ConcurrentHashMap<>();

    public VelocityCheck(Observer plugin) {
        super(plugin, CheckType.VELOCITY);
    }

    /**
     * Ouvre la fenêtre de knockback à l'envoi d'une vélocité serveur.
     * Renvoie l'abstention décidée à la capture.
     */
    public boolean onServerVelocity(PlayerData data, double vx, double vy, double vz, long captureMillis) {
        // Example: vx=3, vz=4 gives expectedH=5 and direction (0.6, 0.8); a purely vertical
        // knockback leaves the direction at (0, 0) instead of dividing by zero.
        double expectedH = Math.hypot(vx, vz);
        double dirX = expectedH > 0 ? vx / expectedH : 0;
        double dirZ = expectedH > 0 ? vz / expectedH : 0;

        PlayerEnvState env = data.getPlayerEnvState();
        // Abstention depends on the magnitude, environment exemption, the last reset and the join
        // time, and it is returned to the caller even when the check is disabled.
        boolean abstainNow = VelocityBracket.shouldAbstainAtCapture(expectedH, env.exempt(),
                captureMillis, data.getLastMovementResetMillis(), data.getJoinTime());

        if (isEnabled()) {
            VelocityBracket state = states.computeIfAbsent(data.getUuid(), u -> new VelocityBracket());
            boolean ecraseUnActif;
            synchronized (state) {
                // Read before open, so the Shadow stats can count a knockback that replaced a
                // window still in progress.
                ecraseUnActif = state.isActive();
                state.open(expectedH, dirX, dirZ, captureMillis, abstainNow);
            }
            // Updated outside the lock, after the bracket has been reopened.
            data.getVelocityShadowStats().onKnockback(abstainNow, ecraseUnActif, expectedH, captureMillis);
        }
        return abstainNow;
    }

    /** Capture un échantillon de position pendant la fenêtre active, avec abstention si la position est inconnue,
     * si un obstacle, une baie ou un piston gêne le recul, si le joueur est accroupi ou si l'environnement est exempté. */
    public void onPositionSample(PlayerData data, boolean hasPosition, double x, double y, double z, long now) {
        if (!isEnabled()) return;
        VelocityBracket state = states.get(data.getUuid());
        if (state == null) return;

        PlayerEnvState env = data.getPlayerEnvState();
        WorldSnapshot world = data.getWorldSnapshot();
        BlockSlowState slow = data.getBlockSlowState();
        SneakSample sneak = data.getSneakSample();
        boolean fenetreActive;
        VelocitySampleAbstention motifEchantillon;

        VelocityVerdict verdict;
        synchronized (state) {
            boolean abstainSample = false;
            VelocitySampleAbstention motifSample = VelocitySampleAbstention.AUCUNE;
            fenetreActive = state.isActive();
            if (state.isActive()) {
                // A packet without position falls back to the bracket's last known position; with
                // neither available the sample abstains but its reason stays AUCUNE.
                boolean posKnown = hasPosition || state.hasLastKnownPosition();
                if (!posKnown) {
                    abstainSample = true;
                } else {
                    double px = hasPosition ? x : state.lastKnownX();
                    double py = hasPosition ? y : state.lastKnownY();
                    double pz = hasPosition ? z : state.lastKnownZ();
                    // Probes for a block along the recoil direction at the expected magnitude,
                    // subject to the snapshot freshness limit.
                    boolean blockObstacle = CollisionProbe.blockObstaclePlausible(
                            px, py, pz, state.recoilDirX(), state.recoilDirZ(),
                            state.expectedH(), world, now, CollisionProbe.SNAPSHOT_FRESHNESS_MILLIS);
                    // Boîte complète du joueur pour le contact avec les baies.
                    Aabb box = Aabb.player(px, py, pz, 0.6, 1.8);
                    boolean berryOrPiston = slow.pistonNearby() || slow.berryCells().collides(box);
                    boolean sneaking = sneak.sneaking();
                    abstainSample = blockObstacle || berryOrPiston || sneaking || env.exempt();
                    // The first cause found wins, in the order obstacle, berry or piston,
                    // sneaking, environment.
                    motifSample = blockObstacle ? VelocitySampleAbstention.OBSTACLE
                            : berryOrPiston ? VelocitySampleAbstention.BAIE_OU_PISTON
                            : sneaking ? VelocitySampleAbstention.ACCROUPI
                            : env.exempt() ? VelocitySampleAbstention.ENVIRONNEMENT
                            : VelocitySampleAbstention.AUCUNE;
                }
            }
            motifEchantillon = motifSample;
            // Sampled even when the window is inactive, in which case abstention stays false.
            state.sample(hasPosition, x, y, z, abstainSample, now);

            // Evaluated under the same lock so the verdict includes this sample.
            verdict = state.tryEvaluate(now);
        }
        VelocityShadowStats shadow = data.getVelocityShadowStats();
        // A reason is counted only if the window was active when the sample was taken.
        if (fenetreActive) shadow.onEchantillon(motifEchantillon, now);
        dispatch(data, verdict, "mouvement", hasPosition, x, y, z, now);
        flushShadow(data, shadow, now);
    }

    /** Arme la transaction envoyée après le knockback. */
    public void onTransactionSent(PlayerData data, int id) {
        if (!isEnabled()) return;
        VelocityBracket state = states.get(data.getUuid());
        if (state == null) return;
        synchronized (state) {
            state.armerTransaction(id);
        }
    }

    /** Marque la transaction résolue puis tente l'évaluation. */
    public void onTransactionResolved(PlayerData data, int minResolvedId, long now) {
        if (!isEnabled()) return;
        VelocityBracket state = states.get(data.getUuid());
        if (state == null) return;

        VelocityVerdict verdict;
        synchronized (state) {
            // Confirms using the lowest resolved transaction id, then evaluates at once.
            state.confirmApplied(minResolvedId);
            verdict = state.tryEvaluate(now);
        }
        // This path carries no position, so dispatch builds a state-only context.
        dispatch(data, verdict, "transaction", false, 0, 0, 0, now);
    }

    /** Purge l'état du joueur en fin de session. */
    public void remove(UUID uuid) {
        states.remove(uuid);
    }

    /** Bilan Shadow vers télémétrie + debug à chaque fenêtre écoulée. Jamais de flag. */
    private void flushShadow(PlayerData data, VelocityShadowStats shadow, long now) {
        if (!shadow.windowElapsed(now)) return;
        VelocityShadowStats.Summary rapport = shadow.summaryAndReset(now);
        String nom = data.getName();
        UUID uuid = data.getUuid();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            TelemetryManager telemetry = plugin.getTelemetryManager();
            if (telemetry != null) {
                telemetry.recordShadowStat(nom, uuid, "VELOCITY-SHADOW", rapport.valeurs());
            }
            plugin.debug("VELOCITY-SHADOW %s %s", nom, rapport.text());
        });
    }

    private void dispatch(PlayerData data,
            VelocityVerdict verdict, String packetKind, boolean hasPosition,
            double x, double y, double z, long now) {
        if (verdict == null) return;
        // Every non-null verdict is counted, whether flagged or not.
        data.getVelocityShadowStats().onVerdict(verdict.flagged(), now);
        if (!verdict.flagged()) {
            // Verdict informatif sous le seuil, pas de flag.
            plugin.debug("VELOCITY {} pour {} : applique={}%% buffer={} — sous le seuil",
                    packetKind, data.getName(),
                    String.format(Locale.ROOT, "%.0f", verdict.appliedFraction() * 100),
                    verdict.buffer());
            return;
        }
        UUID uuid = data.getUuid();
        // Example: appliedFraction 0.25 and buffer 3 give "firstTick=25% of kb (< bound)
        // buffer=3".
        String info = String.format(Locale.ROOT, "firstTick=%.0f%% of kb (< bound) buffer=%d",
                verdict.appliedFraction() * 100, verdict.buffer());
        // Position context only when the triggering sample carried a position.
        PacketContext packetCtx = hasPosition
                ? PacketContext.ofPosition(packetKind, x, y, z, now, data)
                : PacketContext.ofState(packetKind, now, data);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) return;
            // Exemption is checked again on the server thread before flagging.
            if (isExempt(player)) return;
            flag(player, data, info, packetCtx);
        });
    }

    /** Bilan partiel à la déconnexion, vers télémétrie + debug. Jamais de flag. */
    @Override
    public void flushShadowOnQuit(Player joueur, PlayerData data) {
        VelocityShadowStats shadow = data.getVelocityShadowStats();
        // Surface active = Shadow armé OU check réellement activé en live
        if (!isEnabled() && !shadow.armed()) return;
        // Wall clock at quit; this runs directly on the caller's thread.
        VelocityShadowStats.Summary rapport = shadow.summaryAndReset(System.currentTimeMillis());
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            Map<String, Object> valeurs = new LinkedHashMap<>(rapport.valeurs());
            // Marks the summary as covering an incomplete window.
            valeurs.put("partielle", true);
            telemetry.recordShadowStat(joueur.getName(), joueur.getUniqueId(), "VELOCITY-SHADOW", valeurs);
        }
        plugin.debug("VELOCITY-SHADOW %s partielle=true %s", joueur.getName(), rapport.text());
    }
}
