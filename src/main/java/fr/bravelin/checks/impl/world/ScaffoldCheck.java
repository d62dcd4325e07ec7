/*
 * Turns an already computed scaffold verdict into a flag. The two public entry points differ in
 * the extra context they attach: a state-based packet context or a lazily built support-block
 * description. Both funnel into one private method, which builds a reason-specific info string. It
 * then runs the flag step on the main thread, directly if already there and through the scheduler
 * otherwise. That step looks up the player, checks exemption, counts the flag in the scaffold
 * shadow stats and flags.
 */
package fr.bravelin.checks.impl.world;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.scaffold.ScaffoldVerdict;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * SCAFFOLD — le signal et son motif arrivent déjà calculés dans le {@link ScaffoldVerdict} ;
 * ce check ne porte que la mise en forme de l'info et l'action de flag.
 */
public class ScaffoldCheck extends Check {

    public ScaffoldCheck(final Observer plugin) {
        super(plugin, CheckType.SCAFFOLD);
    }

    /**
     * Checking flag and enabled first avoids building a packet context, labelled pose, for
     * verdicts that will not flag.
     */
    public void handle(final PlayerData data, final ScaffoldVerdict verdict, final long nowMillis) {
        if (verdict.flag() && isEnabled()) {
            handle(data, verdict, null, PacketContext.ofState("pose", nowMillis, data));
        }
    }

    /**
     * This entry attaches an optional support-block description but no packet context, so flag
     * receives null.
     */
    public void handle(final PlayerData data, final ScaffoldVerdict verdict,
                       final Supplier<String> etatBlocAppui) {
        handle(data, verdict, etatBlocAppui, null);
    }

    private void handle(final PlayerData data, final ScaffoldVerdict verdict,
                        final Supplier<String> etatBlocAppui, final PacketContext packetCtx) {
        // Needed here because the supplier entry point has no guard of its own.
        if (!verdict.flag() || !isEnabled()) {
            return;
        }
        final UUID uuid = data.getUuid();
        // Each reason formats its own fields; RATE with distinctPositions 4 and streak 3 gives
        // "RATE: maxSerie=4 positions/tick streak=3".
        final String infoMotif = switch (verdict.motif()) {
            case RATE -> String.format(Locale.ROOT, "RATE: maxSerie=%d positions/tick streak=%d",
                    verdict.distinctPositions(), verdict.streak());
            case CURSOR_RANGE -> String.format(Locale.ROOT,
                    "CURSOR_RANGE: cursor=(%.3f, %.3f, %.3f) streak=%d", verdict.cursorX(),
                    verdict.cursorY(), verdict.cursorZ(), verdict.streak());
            case FACE_PLANE -> String.format(Locale.ROOT,
                    "FACE_PLANE: face=%d cursor=(%.3f, %.3f, %.3f) streak=%d", verdict.faceOrdinal(),
                    verdict.cursorX(), verdict.cursorY(), verdict.cursorZ(), verdict.streak());
            // NONE yields no text and ends the call even when flag() is true.
            case NONE -> null;
        };
        if (infoMotif == null) {
            return;
        }
        String info = infoMotif;
        // The supplier runs on the calling thread, only after every guard has passed; a null
        // result leaves the info unchanged.
        if (etatBlocAppui != null) {
            final String appui = etatBlocAppui.get();
            if (appui != null) {
                info += " appui=" + appui;
            }
        }
        // An effectively final copy is required for capture by the lambda.
        final String infoFinal = info;
        final Runnable evaluation = () -> {
            final Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                return;
            }
            if (isExempt(player)) {
                return;
            }
            // Shadow stats count only flags that get past player lookup and exemption.
            data.getScaffoldShadowStats().onFlag(verdict.motif(),
                    verdict.distinctPositions(), System.currentTimeMillis());
            flag(player, data, infoFinal, packetCtx);
        };
        // On the main thread the evaluation finishes before handle returns; otherwise it is queued
        // for a later tick.
        if (Bukkit.isPrimaryThread()) {
            evaluation.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, evaluation);
        }
    }
}
