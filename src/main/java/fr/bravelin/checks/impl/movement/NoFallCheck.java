/*
 * Compares an observed fall distance with the fall damage actually applied, using a verdict from
 * FallDamageArbiter. Creative, spectator, gliding or flight-allowed players are passed to the
 * arbiter as exempt, not skipped. A tolerance is summed from Slow Falling, Feather Falling boots
 * and a damping block under the feet. Unevaluated or consistent outcomes are only logged to debug;
 * an impossible one is flagged with the figures.
 */
package fr.bravelin.checks.impl.movement;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.nofall.FallDamageArbiter;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Détecteur NoFall : confronte la chute observée aux dégâts appliqués via
 * {@link FallDamageArbiter}.
 */
public class NoFallCheck extends Check {

    /** Tolérance ajoutée sous l&apos;effet Slow Falling. */
    private static final double SLOW_FALLING_TOLERANCE = 1000.0;
    /**
     * Added once per Feather Falling level on the boots, so level 4 adds 32.
     */
    private static final double FEATHER_PAR_NIVEAU = 8.0;
    /** Tolérance ajoutée au-dessus d&apos;un bloc qui amortit la chute. */
    private static final double BLOC_AMORTISSANT_TOLERANCE = 1000.0;

    /** Blocs qui amortissent ou annulent les dégâts de chute, lits compris. */
    private static boolean isAmortissant(Material m) {
        return switch (m) {
            case SLIME_BLOCK, HAY_BLOCK, HONEY_BLOCK, COBWEB, WATER, POWDER_SNOW, SCAFFOLDING, SWEET_BERRY_BUSH -> true;
            // Any material whose name ends in "_BED" matches, covering every bed colour without
            // listing them.
            default -> m.name().endsWith("_BED");
        };
    }

    public NoFallCheck(Observer plugin) {
        super(plugin, CheckType.NOFALL);
    }

    public void handle(
            PlayerData data, Player player, double chuteObservee, double degats) {
        // A disabled check or an exempt player stops here; the game-mode and flight conditions
        // below are handed to the arbiter instead.
        if (!isEnabled() || isExempt(player)) {
            return;
        }

        boolean exempt = player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR
                || player.isGliding()
                || player.getAllowFlight();

        // The tolerances add up: Feather Falling IV boots over a hay block give 32 + 1000 = 1032,
        // and Slow Falling adds a further 1000.
        double tolerance = 0.0;
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            tolerance += SLOW_FALLING_TOLERANCE;
        }
        // Tolérance proportionnelle au niveau de Chute amortie des bottes.
        ItemStack bottes = player.getInventory().getBoots();
        if (bottes != null && bottes.getType() != Material.AIR) {
            tolerance += FEATHER_PAR_NIVEAU * bottes.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
        }
        // Only the block one unit below the player's current location is checked.
        Material sous = player.getLocation().subtract(0, 1, 0).getBlock().getType();
        if (isAmortissant(sous)) {
            tolerance += BLOC_AMORTISSANT_TOLERANCE;
        }

        // The arbiter receives the exempt flag and decides whether the fall is evaluated at all.
        FallDamageArbiter.Verdict verdict =
                FallDamageArbiter.evaluer(chuteObservee, degats, tolerance, exempt);
        if (!verdict.evalue()) {
            plugin.debug("NOFALL pour {} : non évalué (chute={} exempt={})",
                    player.getName(), String.format(Locale.ROOT, "%.1f", chuteObservee),
                    exempt);
            return;
        }
        if (!verdict.impossible()) {
            plugin.debug("NOFALL pour {} : chute={} degats={} attendus={} — cohérent",
                    player.getName(),
                    String.format(Locale.ROOT, "%.1f", chuteObservee),
                    String.format(Locale.ROOT, "%.1f", degats),
                    String.format(Locale.ROOT, "%.1f", verdict.degatsAttendus()));
            return;
        }

        // The flag is applied directly on the calling thread, unlike the movement checks, which
        // schedule theirs.
        flag(player, data, String.format(Locale.ROOT,
                "chute=%.1f degats=%.1f attendus=%.1f tolerance=%.0f",
                chuteObservee, degats, verdict.degatsAttendus(), tolerance));
    }
}
