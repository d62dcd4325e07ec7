package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.elytra.ElytraAbstention;
import fr.bravelin.engine.elytra.ElytraEnvState;
import fr.bravelin.engine.elytra.ElytraGlidePredictor;
import fr.bravelin.engine.elytra.ElytraShadowStats;
import fr.bravelin.engine.elytra.ElytraVerdict;
import fr.bravelin.engine.nofall.PlayerEnvState;
import fr.bravelin.engine.noslow.BlockSlowState;
import fr.bravelin.engine.world.Aabb;
import fr.bravelin.engine.world.WorldSnapshot;
import fr.bravelin.managers.TelemetryManager;
import fr.bravelin.packets.MovementUpdate;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Vérifie le vol en élytre : le déplacement reçu entre deux paquets est comparé à la
 * prédiction de planage ({@link ElytraGlidePredictor}). Chaque paquet est compté dans
 * les statistiques d'ombre avec son motif d'abstention éventuel.
 */
public class ElytraCheck extends Check implements FlushShadowSurQuit {

    /** Seuil de buffer transmis au prédicteur. */
    private static final int FLAG_THRESHOLD = 10;

    /** Incertitude tolérée sur la déviation, en blocs. */
    private static final double UNCERTAINTY = 0.01;

    /** Demi-largeur de la boîte en planage, en blocs. */
    private static final double GLIDING_HALF_WIDTH = 0.3;
    /** Hauteur de la boîte en planage, en blocs. */
    private static final double GLIDING_HEIGHT = 0.6;
    /** Marge ajoutée autour du balayage, en blocs. */
    private static final double SWEEP_MARGIN = 0.3;

    /** Âge max du snapshot monde avant de le considérer périmé. */
    private static final long MAX_SNAPSHOT_AGE_MILLIS = 200L;

    /** Grâce après basculement planage/non-planage. */
    private static final long GLIDE_TOGGLE_GRACE_MS = 1000L;
    /** Grâce après un usage d'item. */
    private static final long USE_ITEM_GRACE_MS = 3000L;
    /** Grâce après un movement_reset. */
    private static final long RESET_GRACE_MS = 500L;
    /** Grâce après une vélocité appliquée par le serveur. */
    private static final long VELOCITY_GRACE_MS = 500L;
    /** Grâce après la connexion. */
    private static final long JOIN_GRACE_MS = 3000L;

    /** Durée pendant laquelle un Slow Falling vu récemment reste pris en compte. */
    private static final long SLOW_FALLING_LINGER_MS = 1500L;

    public ElytraCheck(Observer plugin) {
        super(plugin, CheckType.ELYTRA);
    }

    /**
     * Compte les ticks clients écoulés entre deux paquets de position, pour savoir si la
     * position reçue correspond à un seul tick prédit.
     */
    public void onClientTick(PlayerData data) {
        // Called once per client tick. handle() reads this counter and then resets it at each
        // position packet, so it only ever spans the gap between two position packets.
        data.incrementElytraClientTicks();
    }

    public void handle(MovementUpdate update, PlayerData data, boolean platformAbstain) {
        if (!isEnabled()) return;
        ElytraShadowStats shadow = data.getElytraShadowStats();
        final long vu = update.receivedAtMillis();
        if (!update.hasPosition()) {
            shadow.onPacket(ElytraAbstention.SANS_POSITION, false, 0, false, vu);
            flushShadow(data, shadow, vu);
            return;
        }

        // The previous position and the tick count are read before line 94 overwrites them. Every
        // position packet updates the base, even when not gliding, so the next delta always starts
        // from the latest received position.
        final boolean hasLast = data.hasElytraLastPosition();
        final double lastX = data.getElytraLastX();
        final double lastY = data.getElytraLastY();
        final double lastZ = data.getElytraLastZ();
        final int clientTicks = data.getElytraClientTicks();
        data.setElytraLastPosition(update.x(), update.y(), update.z());
        // Le compte ne représente que l'intervalle depuis la dernière position reçue.
        data.resetElytraClientTicks();
        final ElytraEnvState glide = data.getElytraEnvState();
        final ElytraGlidePredictor predictor = data.getElytraGlidePredictor();

        // Runs on every non-gliding packet, so any glide restarts the predictor from an empty
        // history. These packets are recorded as not eligible.
        if (!glide.gliding()) {
            // Plus en planage : l'historique du prédicteur n'a plus de sens.
            predictor.invalidate();
            shadow.onPacket(ElytraAbstention.HORS_PLANE, false, 0, false, vu);
            flushShadow(data, shadow, vu);
            return;
        }

        // The first packet after a glide starts with no stored base is recorded as eligible with
        // zero deviation and no flag.
        if (!hasLast) {
            // Aucune position précédente : rien à intégrer encore.
            shadow.onPacket(ElytraAbstention.SANS_BASE, true, 0, false, vu);
            flushShadow(data, shadow, vu);
            return;
        }

        // The deltas cover the whole interval since the last position. With clientTicks 3, dx
        // spans three ticks, so reset is set below. With 0, two packets fell in the same tick.
        final double dx = update.x() - lastX;
        final double dy = update.y() - lastY;
        final double dz = update.z() - lastZ;
        // Plus ou moins d'un tick client depuis le dernier paquet : la comparaison
        // point à point ne tient plus, le prédicteur se recale.
        boolean reset = clientTicks != 1;
        // Sans rotation exploitable dans le paquet, on reprend la dernière connue.
        final float yaw;
        final float pitch;
        final boolean rotationKnown;
        if (update.hasUsableRotation()) {
            yaw = update.yaw();
            pitch = update.pitch();
            rotationKnown = true;
        } else {
            // Falls back to the last stored rotation. If none was ever stored, rotationKnown is
            // false and the packet abstains as ROTATION_INCONNUE.
            yaw = data.getElytraLastYaw();
            pitch = data.getElytraLastPitch();
            rotationKnown = data.hasElytraLastRotation();
        }

        final WorldSnapshot snapshot = data.getWorldSnapshot();
        final PlayerEnvState env = data.getPlayerEnvState();
        final BlockSlowState slow = data.getBlockSlowState();

        // Balayage du mouvement entre les deux positions, boîte de planage incluse,
        // élargi d'une marge.
        final Aabb sweep = new Aabb(
                Math.min(lastX, update.x()) - GLIDING_HALF_WIDTH - SWEEP_MARGIN,
                Math.min(lastY, update.y()) - SWEEP_MARGIN,
                Math.min(lastZ, update.z()) - GLIDING_HALF_WIDTH - SWEEP_MARGIN,
                Math.max(lastX, update.x()) + GLIDING_HALF_WIDTH + SWEEP_MARGIN,
                Math.max(lastY, update.y()) + GLIDING_HEIGHT + SWEEP_MARGIN,
                Math.max(lastZ, update.z()) + GLIDING_HALF_WIDTH + SWEEP_MARGIN);
        // For a move from x=10 to x=11 the sweep covers x 9.4 to 11.6. If the snapshot lacks any
        // part of it, the packet abstains.
        final boolean covered = snapshot.covers(sweep);
        final long now = update.receivedAtMillis();
        final long capturedAt = snapshot.capturedAtMillis();
        // Long.MIN_VALUE means never captured. It must be tested first because now -
        // Long.MIN_VALUE overflows to a negative value, which would pass the age test as fresh.
        final boolean stale = capturedAt == Long.MIN_VALUE
                || now - capturedAt > MAX_SNAPSHOT_AGE_MILLIS;

        // Collision plausible : le balayage touche un obstacle (blocs, toile, baies,
        // neige poudreuse), ou le snapshot ne le couvre pas ou est périmé ; dans le doute
        // on s'abstient.
        final boolean collisionPlausible = !covered || stale
                || snapshot.collides(sweep)
                || slow.webCells().collides(sweep)
                || slow.berryCells().collides(sweep)
                || slow.powderCells().collides(sweep);
        // Premier motif d'abstention applicable, AUCUNE si la vérification s'applique.
        final ElytraAbstention motif = platformAbstain ? ElytraAbstention.PLATEFORME
                : !rotationKnown ? ElytraAbstention.ROTATION_INCONNUE
                : collisionPlausible ? ElytraAbstention.COLLISION_PLAUSIBLE
                : update.onGround() ? ElytraAbstention.AU_SOL
                : envExempt(env) ? ElytraAbstention.ENVIRONNEMENT
                : glide.abstain() ? ElytraAbstention.ETAT_PLANE
                : now - data.getLastSlowFallingSeenMillis() <= SLOW_FALLING_LINGER_MS
                        ? ElytraAbstention.SLOW_FALLING
                : now - data.getLastGlideToggleMillis() <= GLIDE_TOGGLE_GRACE_MS
                        ? ElytraAbstention.BASCULE_PLANE
                : now - data.getElytraLastUseItemMillis() <= USE_ITEM_GRACE_MS
                        ? ElytraAbstention.USAGE_OBJET
                : now - data.getLastMovementResetMillis() <= RESET_GRACE_MS
                        ? ElytraAbstention.GRACE_RESET
                : now - data.getLastVelocityTime() <= VELOCITY_GRACE_MS
                        ? ElytraAbstention.GRACE_VELOCITE
                : now - data.getJoinTime() <= JOIN_GRACE_MS
                        ? ElytraAbstention.GRACE_JOIN : ElytraAbstention.AUCUNE;
        // The chain above keeps only the first matching reason, so each packet is counted under
        // exactly one reason. Reordering it changes the statistics but not whether the packet is
        // exempt.
        boolean exempt = motif != ElytraAbstention.AUCUNE;

        // The predictor is called even when exempt or reset. Those flags are passed for it to
        // handle instead of skipping the tick.
        final ElytraVerdict verdict = predictor.onTick(dx, dy, dz, yaw, pitch, exempt, reset,
                UNCERTAINTY, FLAG_THRESHOLD);

        shadow.onPacket(motif, true, verdict.deviation(), verdict.flagged(), now);
        flushShadow(data, shadow, now);
        if (!verdict.flagged()) return;

        final UUID uuid = data.getUuid();
        final String info = String.format(Locale.ROOT,
                "buffer=%.0f dev=%.4f dy=%.4f h=%.4f pitch=%.1f",
                verdict.buffer(), verdict.deviation(), dy, Math.hypot(dx, dz), pitch);
        final PacketContext packetCtx = PacketContext.ofMovement(update, data);
        // Flagging runs on the main thread with values captured beforehand. The player may have
        // left in the meantime, and exemption is checked again there.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) return;
            if (isExempt(player)) return;
            flag(player, data, info, packetCtx);
        });
    }

    /** Reporte les statistiques accumulées une fois la fenêtre écoulée, sur le thread principal. */
    private void flushShadow(PlayerData data, ElytraShadowStats shadow, long now) {
        // Every return path in handle() calls this, so a window also closes on packets that
        // abstain.
        if (!shadow.windowElapsed(now)) return;
        // The summary is taken here, off the main thread, because the stats are reset at once and
        // the task only sees the copy.
        ElytraShadowStats.Summary resume = shadow.summaryAndReset(now);
        String nom = data.getName();
        UUID uuid = data.getUuid();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            TelemetryManager telemetry = plugin.getTelemetryManager();
            if (telemetry != null) telemetry.recordShadowStat(nom, uuid, "ELYTRA-SHADOW", resume.valeurs());
            plugin.debug("ELYTRA-SHADOW %s %s", nom, resume.text());
        });
    }

    /** États d'environnement qui sortent le joueur du vol libre que la prédiction suppose. */
    private static boolean envExempt(PlayerEnvState env) {
        return env.inLiquid() || env.onClimbable() || env.inCobweb() || env.inPowderSnow()
                || env.inVehicle() || env.nearStandableEntity() || env.allowFlightOrCreativeOrSpectator()
                || env.hasLevitation() || env.hasSlowFalling() || env.nearBouncyBlock();
    }

    @Override
    public void flushShadowOnQuit(Player joueur, PlayerData data) {
        ElytraShadowStats shadow = data.getElytraShadowStats();
        // Only skipped when the check is disabled and the stats are not armed. Armed stats are
        // still flushed after the check is disabled.
        if (!isEnabled() && !shadow.armed()) return;
        ElytraShadowStats.Summary resume = shadow.summaryAndReset(System.currentTimeMillis());
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // Copies the values into a new map before adding the partial marker, leaving the
            // summary's own map untouched.
            Map<String, Object> valeurs = new LinkedHashMap<>(resume.valeurs());
            valeurs.put("partielle", true);
            telemetry.recordShadowStat(joueur.getName(), joueur.getUniqueId(), "ELYTRA-SHADOW", valeurs);
        }
        plugin.debug("ELYTRA-SHADOW %s partielle=true %s", joueur.getName(), resume.text());
    }
}
