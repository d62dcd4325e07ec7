/*
 * Judges one window of client silence for blink behaviour. It picks an abstention reason from the
 * caller's flags and lets BlinkArbiter decide using the player's running streak. It then stores
 * the new streak, feeds the result to the shadow stats and, when the verdict is flagged, schedules
 * a flag on the main thread. Shadow summaries go to telemetry whenever their window elapses, and
 * once more, marked partial, when the player quits.
 */
package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.blink.BlinkArbiter;
import fr.bravelin.engine.blink.BlinkShadowStats;
import fr.bravelin.engine.blink.BlinkVerdict;
import fr.bravelin.managers.TelemetryManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BlinkCheck extends Check implements FlushShadowSurQuit {

    public BlinkCheck(Observer plugin) {
        super(plugin, CheckType.BLINK);
    }

    public void handle(PlayerData data, int silenceTicks, int pongs, double deplacement,
                       boolean inputPendantSilence, boolean sansTransaction, boolean plateformeOk, boolean grace) {
        if (!isEnabled()) return;

        BlinkArbiter.Abstention motif;
        // The first matching reason wins. For example, with plateformeOk true, grace false and no
        // input during the silence, the reason is IMMOBILE even when sansTransaction is true.
        if (!plateformeOk) motif = BlinkArbiter.Abstention.PLATEFORME;
        else if (grace) motif = BlinkArbiter.Abstention.GRACE;
        else if (!inputPendantSilence) motif = BlinkArbiter.Abstention.IMMOBILE;
        else if (sansTransaction) motif = BlinkArbiter.Abstention.SANS_TRANSACTION;
        else motif = BlinkArbiter.Abstention.AUCUNE;

        plugin.debug("BLINK-SONDE silence=%d pongs=%d motif=%s", silenceTicks, pongs, motif);
        plugin.debug("BLINK-SONDE deplacement=%.2f input=%b", deplacement, inputPendantSilence);

        BlinkVerdict verdict = BlinkArbiter.juge(motif, silenceTicks, pongs, deplacement, data.getBlinkStreak());

        // The arbiter returns the streak for the next window; storing it chains consecutive
        // windows even when no flag is raised.
        data.setBlinkStreak(verdict.streakApres());

        // Shadow timing uses the wall clock read here; the caller passes no time.
        long maintenant = System.currentTimeMillis();
        BlinkShadowStats shadow = data.getBlinkShadowStats();
        shadow.onFenetre(verdict.motif(), plateformeOk, silenceTicks, deplacement,
                verdict.flagged(), maintenant);
        flushShadow(data, shadow, maintenant);

        if (verdict.flagged()) {
            String info = String.format(Locale.ROOT,
                    "positions retenues : silence=%d ticks, pongs=%d pendant (streak=%d)",
                    silenceTicks, pongs, verdict.streakApres());
            UUID uuid = data.getUuid();
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Player joueur = Bukkit.getPlayer(uuid);
                if (joueur == null) return;
                if (isExempt(joueur)) return;
                flag(joueur, data, info);
            });
        }
    }

    private void flushShadow(PlayerData data, BlinkShadowStats shadow, long now) {
        // Unlike the combat checks, this flush records telemetry directly on the calling thread,
        // with no scheduled task.
        if (!shadow.windowElapsed(now)) return;
        BlinkShadowStats.Summary resume = shadow.summaryAndReset(now);
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            telemetry.recordShadowStat(data.getName(), data.getUuid(), "BLINK-SHADOW", resume.valeurs());
        }
        plugin.debug("BLINK-SHADOW %s %s", data.getName(), resume.text());
    }

    @Override
    public void flushShadowOnQuit(Player joueur, PlayerData data) {
        BlinkShadowStats shadow = data.getBlinkShadowStats();
        // Runs when the check is enabled or the stats are armed.
        if (!isEnabled() && !shadow.armed()) return;

        BlinkShadowStats.Summary resume = shadow.summaryAndReset(System.currentTimeMillis());
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            Map<String, Object> valeurs = new LinkedHashMap<>(resume.valeurs());
            valeurs.put("partielle", true);
            telemetry.recordShadowStat(joueur.getName(), joueur.getUniqueId(), "BLINK-SHADOW", valeurs);
        }
        plugin.debug("BLINK-SHADOW %s partielle=true %s", joueur.getName(), resume.text());
    }
}
