package fr.bravelin.checks.impl.combat;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.criticals.MultiPositionReport;
import fr.bravelin.engine.tickloop.TickLoopAbstention;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Criticals/Packet — plusieurs positions distinctes dans un meme tick.
 * Le detecteur multi-position est tenu par PlayerData ; ce fichier ne
 * fait que l'alimenter et signaler ses rapports.
 */
public class CriticalsPacketCheck extends Check {

    public CriticalsPacketCheck(Observer plugin) {
        super(plugin, CheckType.CRITICALS_PACKET);
    }

    /**
     * Transmet une position au detecteur pour le tick de combat courant.
     */
    public void onPosition(PlayerData data, double x, double y, double z, long now, boolean abstain) {
        if (!isEnabled()) return;
        // Positions are grouped by the current combat tick. The abstain flag is forwarded to the
        // detector and not acted on here.
        data.getMultiPositionDetector().onPosition(data.getCombatTick(), x, y, z, now, abstain);
    }

    /**
     * Cloture le tick : trace de debug si plusieurs positions ont ete vues,
     * puis signalement du rapport eventuel du detecteur.
     */
    public void onTickEnd(PlayerData data, TickLoopAbstention motif) {
        // The debug trace and the poll below run even when the check is disabled. Polling each
        // tick keeps the detector drained, and any report is then discarded.
        int distinctes = data.getMultiPositionDetector().distinctThisTick();
        if (distinctes >= 2) {
            plugin.debug("CRITICALS-SONDE positions=%d dy=%.4f dxz=%.4f buffer=%d motif=%s",
                    distinctes,
                    data.getMultiPositionDetector().sondeDeltaY(),
                    data.getMultiPositionDetector().sondeDeltaHorizontal(),
                    data.getMultiPositionDetector().buffer(),
                    motif);
        }
        MultiPositionReport report = data.getMultiPositionDetector().pollTickEnd();
        // The report is checked for null first. While the check is disabled, a report found here
        // is dropped without flagging.
        if (report == null || !isEnabled()) return;
        UUID uuid = data.getUuid();
        String details = String.format(Locale.ROOT,
                "tick=%d positions=%d buffer=%d dy=%.4f dxz=%.4f",
                report.tick(), report.positionsInTick(),
                report.buffer(), report.deltaY(), report.deltaHorizontal());
        // The context uses the report's own position and time, not the player's latest state.
        PacketContext ctx = PacketContext.ofPosition("mouvement",
                report.x(), report.y(), report.z(), report.atMillis(), data);
        // Re-controle et signalement sur le thread principal.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player bukkitPlayer = Bukkit.getPlayer(uuid);
            if (bukkitPlayer == null) return;
            if (isExempt(bukkitPlayer)) return;
            flag(bukkitPlayer, data, details, ctx);
        });
    }

}
