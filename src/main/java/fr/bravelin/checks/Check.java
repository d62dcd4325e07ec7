package fr.bravelin.checks;

import fr.bravelin.Observer;
import fr.bravelin.data.PacketContext;
import fr.bravelin.data.PlayerData;
import fr.bravelin.managers.LicenseManager;

import org.bukkit.entity.Player;

/**
 * Classe abstraite de base pour tout check.
 *
 * Tout check appelle {@link #flag(Player, PlayerData, String)} lorsqu'il détecte
 * une anomalie. {@link #flag(Player, PlayerData, String)} centralise :
 *   1. le filtrage (check désactivé, permission de bypass) ;
 *   2. l'incrémentation du compteur de violations ;
 *   3. l'appel à l'AlertManager (alerte + punition) ;
 *   4. le log debug ciblé via {@link Observer#debug(String, Object...)}.
 */
public abstract class Check {

    protected final Observer     plugin;
    protected final CheckType    checkType;

    /**
     * Volatile makes values reloaded by loadConfig visible to other threads. Each field updates
     * separately, so a flag running during a reload may see a mix of old and new settings.
     */
    protected volatile boolean   enabled;
    protected volatile int       maxViolations;
    protected volatile boolean   punish;

    public Check(Observer plugin, CheckType checkType) {
        this.plugin    = plugin;
        this.checkType = checkType;
        // A subclass overriding loadConfig runs it here, before its own fields are initialised.
        loadConfig();
    }

    /** Charge (ou recharge) les paramètres de config. */
    public void loadConfig() {
        String path   = checkType.getConfigPath();
        // Defaults apply when the key is missing: enabled, a threshold of 10, and no punishment.
        this.enabled  = plugin.getConfig().getBoolean(path + ".enabled",     true);
        this.maxViolations = plugin.getConfig().getInt(path + ".max-violations", 10);
        this.punish   = plugin.getConfig().getBoolean(path + ".punish",      false);
    }

    public boolean isEnabled()  { return enabled;  }
    public boolean isPunishing(){ return punish;   }

    /**
     * Déclenche un flag :
     *  - ignore le flag si le check est désactivé ou si le joueur a la permission de bypass ;
     *  - déclenche l'alerte ;
     *  - effectue la punition si le seuil est atteint ET que la punition est activée.
     *
     * @param player joueur en infraction
     * @param data   données runtime du joueur (sert à incrémenter le VL)
     * @param info   messages additionnels qui s'affichent dans l'alerte (ex: "delta=0.6 ping=42")
     * @return true si le flag a été émis, false sinon (bypass, check désactivé, version client non prouvée)
     */
    protected boolean flag(Player player, PlayerData data, String info) {
        return flag(player, data, info, null);
    }

    protected boolean flag(Player player, PlayerData data, String info, PacketContext packetContext) {
        // Filtering happens before addViolation, so disabled checks and bypassing players never
        // raise their VL.
        if (!enabled) return false;
        if (player.hasPermission("observer.bypass")) return false;
        // Client plus récent que la dernière version prouvée : flag suspendu, compté puis résumé.
        if (!VersionClient.estProuvee(VersionClient.versionDe(player))) {
            VersionClient.suspendre(plugin, player, data, checkType.getId(), System.currentTimeMillis());
            return false;
        }

        // This returned VL feeds telemetry, the alert and the punishment threshold alike.
        int vl = data.addViolation(
                checkType.getId(),
                System.currentTimeMillis(),
                plugin.violationHalfLifeMillis()
        );

        // Telemetry is optional, and a null manager skips recording.
        if (plugin.getTelemetryManager() != null) {
            plugin.getTelemetryManager().recordViolation(
                player,
                checkType.getCategory(),
                checkType.getDisplayName(),
                vl,
                info,
                data,
                packetContext
            );
        }

        plugin.getAlertManager().alert(player, checkType, vl, info);
        plugin.debug("Flag %s pour %s: %s (VL: %d)", checkType.getDisplayName(), player.getName(), info, vl);

        if (plugin.getConfig().getBoolean("general.debug", false)) {
            plugin.getLogger().info(String.format(
                    "OBSERVER-VERDICT check=%s uuid=%s vl=%d info=%s",
                    checkType.name(), player.getUniqueId(), vl, info));
        }

        // Punishment is triggered again on every further flag while the VL stays at or above the
        // threshold.
        if (punish && vl >= maxViolations) {
            plugin.getAlertManager().punish(player, checkType, vl);
        }
        return true;
    }

    /**
     * Vrai si le joueur est exempt : hors license Observer (si activé) ou créatif / spectateur / vol autorisé / delay au join.
     */
    protected boolean isExempt(Player player) {
        LicenseManager license = plugin.getLicenseManager();
        // A null license manager means no license restriction applies.
        if (license != null && !license.isCovered(player.getUniqueId())) return true;
        if (player.getAllowFlight() || player.isFlying()) return true;
        switch (player.getGameMode()) {
            case CREATIVE, SPECTATOR -> { return true; }
            default -> {}
        }
        PlayerData data = plugin.getPlayerDataManager().getData(player);
        if (data != null) {
            // The join delay is in ticks at 50 ms each. The default of 40 ticks gives 2000 ms.
            long delayMs = plugin.getConfig().getLong("general.join-delay", 40L) * 50L;
            if (System.currentTimeMillis() - data.getJoinTime() < delayMs) return true;
        }
        return false;
    }

    public CheckType getCheckType() { return checkType; }
    public int getMaxViolations()   { return maxViolations; }
    public boolean shouldPunish()   { return punish; }
}
