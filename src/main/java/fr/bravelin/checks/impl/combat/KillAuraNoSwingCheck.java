/*
 * Pairs attacks with main-hand swings per combat tick through the player's swing-pair detector and
 * flags what the detector rejects. It also keeps shadow statistics that are summarised to
 * telemetry when their time window elapses or the player quits. Both entry points work the same
 * way. Clients that are not modern Java only advance the shadow stats. Modern Java clients get a
 * verdict, which is recorded in the stats before any flag is scheduled. Window flushes and flags
 * run as main-thread tasks; the quit flush runs directly in the caller.
 */
package fr.bravelin.checks.impl.combat;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.combat.SwingPairShadowStats;
import fr.bravelin.engine.combat.SwingPairVerdict;
import fr.bravelin.managers.TelemetryManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class KillAuraNoSwingCheck extends Check implements FlushShadowSurQuit {

    public KillAuraNoSwingCheck(Observer plugin) {
        super(plugin, CheckType.KILLAURA_NOSWING);
    }

    public void onAttack(PlayerData data, long now) {
        if (!isEnabled()) return;

        SwingPairShadowStats shadow = data.getSwingPairShadowStats();

        // Other platforms skip the detector, but the stats still record whether the platform was
        // unknown, so the window keeps moving and can flush.
        if (data.getMiningPlatform() != PlayerData.MINING_PLATFORM_MODERN_JAVA) {
            shadow.onPlateforme(data.getMiningPlatform() == PlayerData.MINING_PLATFORM_UNKNOWN, now);
            flushShadow(data, shadow, now);
            return;
        }

        SwingPairVerdict verdict = data.getSwingPairDetector().onAttack(data.getCombatTick());

        shadow.onAttaque(verdict.flagged(), now);
        flushShadow(data, shadow, now);
        // The verdict is reported with via=attack and packet kind "attaque"; onMainHandSwing sends
        // the same fields with "swing".
        maybeFlag(data, verdict, "attack", "attaque", now);
    }

    public void onMainHandSwing(PlayerData data, long now) {
        if (!isEnabled()) return;

        SwingPairShadowStats shadow = data.getSwingPairShadowStats();

        if (data.getMiningPlatform() != PlayerData.MINING_PLATFORM_MODERN_JAVA) {
            shadow.onPlateforme(data.getMiningPlatform() == PlayerData.MINING_PLATFORM_UNKNOWN, now);
            flushShadow(data, shadow, now);
            return;
        }

        SwingPairVerdict verdict = data.getSwingPairDetector().onMainHandSwing(data.getCombatTick());

        shadow.onSwing(verdict.flagged(), now);
        flushShadow(data, shadow, now);
        maybeFlag(data, verdict, "swing", "swing", now);
    }

    private void flushShadow(PlayerData data, SwingPairShadowStats shadow, long now) {
        // Name, UUID and summary are captured now because the window resets at once and the task
        // runs later on the main thread.
        if (!shadow.windowElapsed(now)) return;
        SwingPairShadowStats.Summary resume = shadow.summaryAndReset(now);
        String nom = data.getName();
        UUID uuid = data.getUuid();

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            TelemetryManager telemetry = plugin.getTelemetryManager();
            if (telemetry != null) {
                telemetry.recordShadowStat(nom, uuid, "NOSWING-SHADOW", resume.valeurs());
            }
            plugin.debug("NOSWING-SHADOW %s %s", nom, resume.text());
        });
    }

    /**
     * The player is resolved by UUID on the main thread; nothing is flagged if they are offline or
     * exempt.
     */
    private void maybeFlag(PlayerData data, SwingPairVerdict verdict, String via, String packetKind, long now) {
        if (!verdict.flagged()) return;

        UUID uuid = data.getUuid();
        String info = String.format(Locale.ROOT,
                "attackTick=%d observedTick=%d via=%s",
                verdict.attackTick(), verdict.observedTick(), via);
        PacketContext packetCtx = PacketContext.ofState(packetKind, now, data);

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player joueur = Bukkit.getPlayer(uuid);
            if (joueur == null) return;
            if (isExempt(joueur)) return;
            flag(joueur, data, info, packetCtx);
        });
    }

    @Override
    public void flushShadowOnQuit(Player joueur, PlayerData data) {
        SwingPairShadowStats shadow = data.getSwingPairShadowStats();
        // Skipped only when the check is disabled and the stats are not armed.
        if (!isEnabled() && !shadow.armed()) return;

        SwingPairShadowStats.Summary resume = shadow.summaryAndReset(System.currentTimeMillis());
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // The LinkedHashMap copy keeps the summary's key order and lets the partial marker be
            // added without changing the summary's own map.
            Map<String, Object> valeurs = new LinkedHashMap<>(resume.valeurs());
            valeurs.put("partielle", true);
            telemetry.recordShadowStat(joueur.getName(), joueur.getUniqueId(), "NOSWING-SHADOW", valeurs);
        }
        plugin.debug("NOSWING-SHADOW %s partielle=true %s", joueur.getName(), resume.text());
    }
}
