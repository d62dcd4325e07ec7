/*
 * Applies a sprint-toggle verdict computed elsewhere for one player. Each call first drains the
 * shadow statistics if their window has elapsed, then schedules a flag on the main thread when the
 * verdict is flagged and the check is enabled. Shadow summaries go to telemetry and the debug log
 * under one stream name: deferred to the main thread during play, and sent directly at quit marked
 * as partial.
 */
package fr.bravelin.checks.impl.combat;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.badpackets.SprintToggleShadowStats;
import fr.bravelin.engine.badpackets.SprintToggleVerdict;
import fr.bravelin.managers.TelemetryManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * BadPackets Sprint.
 * Applique un {@link SprintToggleVerdict} deja calcule : flag sur le thread principal si le verdict
 * est positif et le check actif, et vide periodiquement les statistiques shadow
 * ({@link SprintToggleShadowStats}) quel que soit l'etat du check.
 */
public class BadPacketsSprintCheck extends Check implements FlushShadowSurQuit {

    private static final String FLUX = "SPRINTTOGGLE-SHADOW";

    public BadPacketsSprintCheck(Observer plugin) {
        super(plugin, CheckType.BADPACKETS_SPRINT);
    }

    public void handle(PlayerData data, SprintToggleVerdict verdict, long nowMillis) {
        // Runs before the early return, so shadow statistics keep being emitted even when the
        // check is disabled or the verdict is clean.
        flushShadow(data, data.getSprintToggleShadowStats(), nowMillis);

        if (!verdict.flagged() || !isEnabled()) return;

        UUID uuid = data.getUuid();
        String info = verdict.reason();
        PacketContext packetCtx = PacketContext.ofState("mouvement", nowMillis, data);

        // The player is looked up again by UUID inside the task because they may disconnect before
        // it runs. A null lookup drops the flag, and exemption is checked there on the main
        // thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) return;
            if (isExempt(player)) return;
            flag(player, data, info, packetCtx);
        });
    }

    private void flushShadow(PlayerData data, SprintToggleShadowStats shadow, long now) {
        if (!shadow.windowElapsed(now)) return;
        // The summary is taken and the counters reset on the calling thread, so the next window
        // starts at once. Only the telemetry emission is deferred.
        SprintToggleShadowStats.Summary resume = shadow.summaryAndReset(now);
        String nom = data.getName();
        UUID uuid = data.getUuid();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            TelemetryManager telemetry = plugin.getTelemetryManager();
            if (telemetry != null) telemetry.recordShadowStat(nom, uuid, FLUX, resume.valeurs());
            plugin.debug("%s %s %s", FLUX, nom, resume.text());
        });
    }

    @Override
    public void flushShadowOnQuit(Player joueur, PlayerData data) {
        SprintToggleShadowStats shadow = data.getSprintToggleShadowStats();
        // At quit, nothing is sent only when the check is disabled and the shadow statistics are
        // not armed.
        if (!isEnabled() && !shadow.armed()) return;
        SprintToggleShadowStats.Summary resume = shadow.summaryAndReset(System.currentTimeMillis());
        TelemetryManager telemetry = plugin.getTelemetryManager();
        if (telemetry != null) {
            // Adds the partial marker to a copy, leaving the summary's own values untouched.
            Map<String, Object> valeurs = new LinkedHashMap<>(resume.valeurs());
            valeurs.put("partielle", true);
            telemetry.recordShadowStat(joueur.getName(), joueur.getUniqueId(), FLUX, valeurs);
        }
        plugin.debug("%s %s partielle=true %s", FLUX, joueur.getName(), resume.text());
    }
}
