package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.teleport.TeleportAnchor;
import fr.bravelin.engine.timer.TimerVerdict;
import fr.bravelin.managers.TelemetryManager;
import fr.bravelin.packets.MovementUpdate;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Timer check: feeds each movement packet to the player's timer balance and
 * flags when the balance reports an excessive packet rate, with graces after
 * a movement reset, a knockback and a join. Also periodically reports the
 * teleport anchor statistics.
 */
public class TimerCheck extends Check {

    /** Grace after a movement reset. */
    private static final long RESET_GRACE_MS = 1000;

    /** Velocity (knockback) grace. */
    private static final long VELOCITY_GRACE_MS = 500;

    /** Grace after a join. */
    private static final long JOIN_GRACE_MS = 10_000;

    /** Window of the teleport anchor report (10 min). */
    private static final long ANCRE_WINDOW_MILLIS = 600_000;

    /**
     * Static and fed with raw timestamps, so it can be evaluated without PlayerData. Bounds are
     * inclusive: a packet exactly 10 000 ms after join is still in grace, while one at 10 001 ms
     * is not.
     */
    static boolean inGrace(long now, long lastMovementResetMillis, long lastVelocityTime, long joinTime) {
        return (now - lastMovementResetMillis <= RESET_GRACE_MS)
                || (now - lastVelocityTime <= VELOCITY_GRACE_MS)
                || (now - joinTime <= JOIN_GRACE_MS);
    }

    public TimerCheck(Observer plugin) { super(plugin, CheckType.TIMER); }

    /**
     * Runs for each received movement packet. A teleport response is not
     * counted by the timer balance.
     */
    public void handle(MovementUpdate update, PlayerData data, boolean teleportResponse) {
        // The anchor report is flushed even while the check is disabled.
        flushAncre(data, update.receivedAtMillis());
        if (!isEnabled()) return;

        if (teleportResponse) {
            return;
        }

        long now = update.receivedAtMillis();

        // Packets inside a grace return before reaching the balance, so they are never counted
        // toward the packet rate.
        if (inGrace(now, data.getLastMovementResetMillis(), data.getLastVelocityTime(), data.getJoinTime())) return;

        TimerVerdict verdict = data.getTimerBalance().onMovementPacket(now);
        if (!verdict.flagged()) return;

        UUID uuid = data.getUuid();
        // Locale.ROOT keeps '.' as the decimal separator in the flag text.
        String info = String.format(Locale.ROOT, "overshoot=%.3f", verdict.ratio());
        PacketContext packetCtx = PacketContext.ofMovement(update, data);

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) return;
            if (isExempt(player)) return;
            flag(player, data, info, packetCtx);
        });
    }

    /**
     * Toutes les {@code ANCRE_WINDOW_MILLIS}, envoie le bilan de l'ancre de téléportation vers télémétrie + debug
     * et réarme la fenêtre. Jamais de flag.
     */
    private void flushAncre(PlayerData data, long nowMillis) {
        long debut = data.getTeleportAnchorWindowStartMillis();
        if (debut < 0L) { // première fenêtre depuis la connexion
            // The first packet only opens the window, so the earliest report comes one full window
            // after it.
            data.setTeleportAnchorWindowStartMillis(nowMillis);
            return;
        }
        if (nowMillis - debut < ANCRE_WINDOW_MILLIS) return;
        // The window restarts at this packet's time, not at debut plus the window. A long gap
        // between packets therefore yields one report, not a burst.
        data.setTeleportAnchorWindowStartMillis(nowMillis);

        // The anchor counters are reset before the emptiness test, so the window is rearmed even
        // when nothing is reported.
        TeleportAnchor.Snapshot rapport = data.getTeleportAnchor().snapshotAndReset();
        if (rapport.vide()) return; // fenêtre vide : rien à rapporter
        UUID uuid = data.getUuid();
        String nom = data.getName();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            TelemetryManager telemetry = plugin.getTelemetryManager();
            if (telemetry != null) {
                // Map.of gives no iteration order, unlike the ordered summary maps sent by the
                // other Shadow reports.
                telemetry.recordShadowStat(nom, uuid, "TELEPORT-ANCRE-SHADOW", Map.of(
                        "correctionsEmises", rapport.correctionsEmises(),
                        "correctionsSansAccuse", rapport.correctionsSansAccuse(),
                        "accusesRecus", rapport.accusesRecus(),
                        "accusesOrphelins", rapport.accusesOrphelins(),
                        "gracesAccordees", rapport.gracesAccordees(),
                        "gracesRefuseesEcho", rapport.gracesRefuseesEcho(),
                        "gracesEchoNonVerifiable", rapport.gracesEchoNonVerifiable(),
                        "fenetreMillis", ANCRE_WINDOW_MILLIS));
            }
            plugin.debug("TELEPORT-ANCRE-SHADOW %s %s", nom, rapport.text());
        });
    }
}
