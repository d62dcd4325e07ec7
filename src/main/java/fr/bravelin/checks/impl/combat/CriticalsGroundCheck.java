package fr.bravelin.checks.impl.combat;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.criticals.CritGroundAttackLatch;
import fr.bravelin.engine.criticals.CritGroundEvaluator;
import fr.bravelin.engine.criticals.CritGroundShadowStats;
import fr.bravelin.engine.criticals.CritGroundVerdict;
import fr.bravelin.managers.TelemetryManager;
import fr.bravelin.packets.MovementUpdate;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Criticals/Ground — coups critiques portes alors que le joueur est au sol.
 * Le streak est alimente par les positions, fige a l'envoi du paquet
 * d'attaque puis consomme au coup critique ; ce fichier ne fait que
 * publier les statistiques shadow et signaler.
 */
public class CriticalsGroundCheck extends Check implements FlushShadowSurQuit {

    /** Fenetres de grace temporelles (ms). */
    private static final long RESET_GRACE_MS = 500L;
    /**
     * All three grace windows are inclusive (<=). A position exactly 500 ms after a velocity is
     * still in grace.
     */
    private static final long VELOCITY_GRACE_MS = 500L;
    private static final long JOIN_GRACE_MS = 3000L;

    public CriticalsGroundCheck(Observer plugin) {
        super(plugin, CheckType.CRITICALS_GROUND);
    }

    /**
     * Fait avancer le streak a chaque mise a jour portant une position.
     */
    public void handlePosition(MovementUpdate movement, PlayerData data) {
        // Clearing the streak while disabled means re-enabling starts from zero instead of from a
        // stale streak.
        if (!isEnabled()) {
            // check desactive : le streak est remis a zero
            data.setCritGroundFlushStreak(0);
            return;
        }
        // Updates that carry only a rotation leave the streak as it is.
        if (!movement.hasPosition()) return;
        long now = movement.receivedAtMillis();
        // Grace is passed to the evaluator instead of skipping the update, so the evaluator
        // decides how grace affects the streak.
        boolean temporalGrace = isTemporalGrace(data, now);
        int next = CritGroundEvaluator.advance(
                data.getCritGroundFlushStreak(),
                data.getWorldSnapshot(),
                data.getPlayerEnvState(),
                movement.x(),
                movement.y(),
                movement.z(),
                now,
                temporalGrace);
        data.setCritGroundFlushStreak(next);
    }

    /**
     * Fige le streak a l'instant du paquet d'attaque.
     */
    public void onAttackPacket(PlayerData data, long nowMillis) {
        if (!isEnabled()) return;
        // The crit is judged with the streak frozen here, at the moment of the attack packet, not
        // with the streak at the moment the crit is processed.
        data.latchCritGroundStreakAtAttack(nowMillis);
    }

    /**
     * Evalue un coup critique a partir du streak fige a l'attaque.
     */
    public void onCriticalHit(Player attacker, PlayerData data) {
        if (!isEnabled()) return;
        if (isExempt(attacker)) return;
        long now = System.currentTimeMillis();
        CritGroundShadowStats shadow = data.getCritGroundShadowStats();
        // Plateforme inconnue ou non prise en charge : seul le compteur
        // shadow est alimente.
        if (data.getMiningPlatform() != PlayerData.MINING_PLATFORM_MODERN_JAVA) {
            // True marks an unknown platform (0). This path returns before the latch is consumed,
            // so any latch stays stored.
            shadow.onPlateforme(data.getMiningPlatform() == PlayerData.MINING_PLATFORM_UNKNOWN, now);
            flushShadow(data, shadow, now);
            return;
        }
        boolean graceActive = isTemporalGrace(data, now);
        // Consuming the latch means one attack latch serves at most one critical hit.
        CritGroundAttackLatch latch = data.consumeCritGroundAttackLatch();
        // The latch is consumed before streakForCrit is called, so the latch and the current time
        // are what determine the streak the crit is judged with.
        int latchedStreak = CritGroundAttackLatch.streakForCrit(latch, now);
        CritGroundVerdict v = data.getCritGroundDetector()
                .onCriticalHit(latchedStreak, graceActive, now);
        // Every evaluated crit is recorded, flagged or not, and grace hits included.
        shadow.onCrit(graceActive, latchedStreak, v.flagged(), now);
        flushShadow(data, shadow, now);
        if (!v.flagged()) return;
        String details = String.format(Locale.ROOT,
                "flushStreak=%d buffer=%d", v.flushStreak(), v.buffer());
        flag(attacker, data, details);
    }

    /**
     * Publie une ligne 'CRITGROUND-SHADOW' (telemetrie et debug) quand la
     * fenetre de collecte s'est ecoulee.
     */
    private void flushShadow(PlayerData data, CritGroundShadowStats shadow, long now) {
        // Unlike the other combat checks, this flush publishes directly on the calling thread
        // without scheduling a task.
        if (!shadow.windowElapsed(now)) return;
        final CritGroundShadowStats.Summary resume = shadow.summaryAndReset(now);
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            telemetry.recordShadowStat(data.getName(), data.getUuid(),
                    "CRITGROUND-SHADOW", resume.valeurs());
        }
        plugin.debug("CRITGROUND-SHADOW %s %s", data.getName(), resume.text());
    }

    /** Vrai juste apres un reset de mouvement, une velocite ou l'arrivee du joueur. */
    private static boolean isTemporalGrace(PlayerData data, long now) {
        // Example: a velocity 400 ms ago gives grace, and so does a join 2500 ms ago. A reset 600
        // ms ago gives none on its own.
        return now - data.getLastMovementResetMillis() <= RESET_GRACE_MS
                || now - data.getLastVelocityTime() <= VELOCITY_GRACE_MS
                || now - data.getJoinTime() <= JOIN_GRACE_MS;
    }

    @Override
    public void flushShadowOnQuit(Player joueur, PlayerData data) {
        CritGroundShadowStats shadow = data.getCritGroundShadowStats();
        // The partial summary is published on quit if the check is enabled or the window is armed.
        if (!isEnabled() && !shadow.armed()) return;
        CritGroundShadowStats.Summary resume =
                shadow.summaryAndReset(System.currentTimeMillis());
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            Map<String, Object> values = new LinkedHashMap<>(resume.valeurs());
            values.put("partielle", true);
            telemetry.recordShadowStat(joueur.getName(), joueur.getUniqueId(),
                    "CRITGROUND-SHADOW", values);
        }
        plugin.debug("CRITGROUND-SHADOW %s partielle=true %s",
                joueur.getName(), resume.text());
    }
}
