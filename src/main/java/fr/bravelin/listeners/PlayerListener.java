package fr.bravelin.listeners;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.User;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.FlushShadowSurQuit;
import fr.bravelin.checks.VersionClient;
import fr.bravelin.checks.impl.combat.CrystalAuraCheck;
import fr.bravelin.checks.impl.world.AirPlaceCheck;
import fr.bravelin.checks.impl.world.UseCadenceCheck;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.license.FreeVersionNotice;
import fr.bravelin.engine.license.PlayerActivityWindow;
import fr.bravelin.engine.mining.DigTarget;
import fr.bravelin.engine.replay.combat.CombatEvent;
import fr.bravelin.record.combat.CombatEventSink;

import io.papermc.paper.event.player.PlayerFailMoveEvent;

import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Bukkit event hooks that arm/reset the {@link PlayerData} grace and timer fields
 * read by the packet checks, and feed the session and combat recorders.
 */
public class PlayerListener implements Listener {

    private final Observer plugin;
    private static final String FREE_NOTICE_KEY = "license.free-notice";

    public PlayerListener(Observer plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST runs before every other priority, so the PlayerData exists by the time other join
     * handlers look it up.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.getLicenseManager().onJoin(event.getPlayer().getUniqueId());

        PlayerData data = plugin.getPlayerDataManager().createPlayerData(event.getPlayer());
        // Masque de vie : enregistrer le joueur.
        plugin.getMasqueVieManager().enregistrer(event.getPlayer());
        // Démarre l'enregistrement de session si l'auto-record est actif.
        if (plugin.getAutoRecordManager() != null) {
            plugin.getAutoRecordManager().attach(event.getPlayer(), data);
        }
        // Combat-replay recorder, mirroring the auto-record attach above.
        if (plugin.getCombatRecordManager() != null) {
            plugin.getCombatRecordManager().attach(event.getPlayer(), data);
        }
        // Rubans du mode corpus, s'il tourne.
        if (plugin.getModeCorpus() != null) {
            plugin.getModeCorpus().attacher(event.getPlayer(), data);
        }
        // Notify joining staff about open alerts, one second after join.
        if (plugin.getAdminNotifier() != null && event.getPlayer().hasPermission("observer.admin")) {
            final var joiningAdmin = event.getPlayer();
            // 20 ticks is about one second at 20 ticks per second.
            plugin.getServer().getScheduler().runTaskLater(plugin,
                    () -> {
                        // Guard against a quit before the task runs
                        if (joiningAdmin.isOnline() && plugin.getAdminNotifier() != null) {
                            plugin.getAdminNotifier().notifyPlayer(joiningAdmin);
                        }
                    },
                    20L);
        }
        // Avis version gratuite pour les OP/permission admin, différé
        // d'environ 2 s.
        Player joiner = event.getPlayer();
        if (joiner.isOp() || joiner.hasPermission("observer.admin")) {
            // 40 ticks is about 2 s at 20 ticks per second. OPs without the admin permission also
            // get this notice, unlike the alert notice above.
            plugin.getServer().getScheduler().runTaskLater(plugin,
                    () -> sendFreeVersionNotice(joiner),
                    40L);
        }
        plugin.debug("PlayerData créé pour {}", event.getPlayer().getName());
    }

    /**
     * MONITOR runs after every other priority, so other quit handlers still find the PlayerData
     * before it is removed here.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getMasqueVieManager().oublier(event.getPlayer());
        // Purge l'état AlertManager tout de suite.
        plugin.getAlertManager().cleanupPlayer(event.getPlayer().getUniqueId());
        // Avant le removePlayerData : flushe le shadow scaffold éventuel
        // pour que les VL observés survivent au quit
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(event.getPlayer().getUniqueId());
        // The flush runs while the PlayerData is still registered, which is why it comes before
        // removePlayerData.
        if (plugin.getWorldSnapshotCapturer() != null) {
            plugin.getWorldSnapshotCapturer().flushScaffoldShadowOnQuit(event.getPlayer(), data);
        }
        // Ferme l'enregistrement de session (async).
        if (plugin.getAutoRecordManager() != null) {
            // Both recorders are detached before the PlayerData goes away. data may be null here
            // if the player never got one.
            plugin.getAutoRecordManager().detachAndCloseAsync(data);
        }
        // Same teardown for the combat-replay sink.
        if (plugin.getCombatRecordManager() != null) {
            plugin.getCombatRecordManager().detachAndCloseAsync(data);
        }
        if (plugin.getModeCorpus() != null) {
            plugin.getModeCorpus().detacher(data);
        }
        // Generic shadow drain : any check that implements FlushShadowSurQuit
        // flushes its tail.
        if (data != null && plugin.getCheckManager() != null) {
            // Each check's flush is isolated in its own try, so one throwing check neither skips
            // the remaining checks nor prevents the PlayerData removal below.
            for (Check check : plugin.getCheckManager().getChecks().values()) {
                if (check instanceof FlushShadowSurQuit flushable) {
                    try {
                        flushable.flushShadowOnQuit(event.getPlayer(), data);
                    } catch (RuntimeException e) {
                        plugin.debug("flushShadowOnQuit a levé pour %s : %s",
                                check.getClass().getSimpleName(), e);
                    }
                }
            }
            // Also drain PacketMovementListener's tick loop on quit.
            if (plugin.getPacketMovementListener() != null) {
                try {
                    plugin.getPacketMovementListener().flushTickLoopOnQuit(event.getPlayer(), data);
                } catch (RuntimeException e) {
                    plugin.debug("flushTickLoopOnQuit a levé : %s", e);
                }
            }
            // Résumé partiel des flags suspendus (version client non prouvée).
            VersionClient.flushSurQuit(plugin, event.getPlayer(), data);
        }
        // Clean up TransactionManager and VelocityCheck state before removing PlayerData.
        final UUID quitUuid = event.getPlayer().getUniqueId();
        // TransactionManager and VelocityCheck state is keyed by UUID, so it is cleared by UUID
        // rather than through PlayerData.
        if (plugin.getTransactionManager() != null) {
            plugin.getTransactionManager().remove(quitUuid);
        }
        if (plugin.getCheckManager().getVelocityCheck() != null) {
            plugin.getCheckManager().getVelocityCheck().remove(quitUuid);
        }
        // This must stay after every flush and per-player cleanup above, because they all read
        // this PlayerData.
        plugin.getPlayerDataManager().removePlayerData(event.getPlayer().getUniqueId());
        // License bookkeeping is updated last, after all per-player state is gone.
        plugin.getLicenseManager().onQuit(quitUuid);
        plugin.debug("PlayerData supprimé pour {}", event.getPlayer().getName());
    }

    /**
     * PlayerTeleportEvent - Reset movement data on teleport
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        var data = plugin.getPlayerDataManager().getData(event.getPlayer());
        if (data != null) {
            data.resetMovementData();
            plugin.debug("Movement data reset pour {} (teleport)", event.getPlayer().getName());
        }
    }

    /**
     * PlayerFailMoveEvent — server-rejected movement. Stamps the server
     * correction time on the player's data.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerFailMove(PlayerFailMoveEvent event) {
        var data = plugin.getPlayerDataManager().getData(event.getPlayer());
        if (data != null) {
            data.noteServerCorrection(System.currentTimeMillis());
            plugin.debug("Correction serveur pour {} ({})",
                    event.getPlayer().getName(), event.getFailReason());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        var data = plugin.getPlayerDataManager().getData(event.getPlayer());
        if (data != null) {
            data.resetMovementData();
            plugin.debug("Movement data reset pour {} (respawn)", event.getPlayer().getName());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        var data = plugin.getPlayerDataManager().getData(event.getEntity());
        if (data != null) {
            data.resetMovementData();
            plugin.debug("Movement data reset pour {} (death)", event.getEntity().getName());
        }
    }
    
    // ==========================================
    // EVENT-BASED METHODS (Silent Grace Timers)
    // ==========================================

    /**
     * EntityToggleGlideEvent - Track elytra transitions.
     * Stamps the time of the glide toggle on the player's data.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityToggleGlide(EntityToggleGlideEvent event) {
        if (event.getEntity() instanceof Player player) {
            var data = plugin.getPlayerDataManager().getData(player);
            if (data != null) {
                data.setLastGlideToggleMillis(System.currentTimeMillis());
            }
        }
    }

    /**
     * VehicleEnterEvent - Player entering a vehicle
     * Resets movement data on vehicle entry.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (event.getEntered() instanceof Player player) {
            var data = plugin.getPlayerDataManager().getData(player);
            if (data != null) {
                data.resetMovementData();
                plugin.debug("Movement data reset pour {} (vehicle enter)", player.getName());
            }
        }
    }

    /**
     * VehicleExitEvent - Player exiting a vehicle
     * Resets movement data on vehicle exit.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleExit(VehicleExitEvent event) {
        if (event.getExited() instanceof Player player) {
            var data = plugin.getPlayerDataManager().getData(player);
            if (data != null) {
                data.resetMovementData();
                plugin.debug("Movement data reset pour {} (vehicle exit)", player.getName());
            }
        }
    }

    /**
     * PlayerVelocityEvent - Player receives velocity (KB, Firework, etc.)
     * Stores the velocity, feeds the NoSlow KB detector and arms velocity grace.
     * Event-gated: NO immediate VL, only grace arming.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerVelocity(PlayerVelocityEvent event) {
        Player player = event.getPlayer();
        var data = plugin.getPlayerDataManager().getData(player);
        if (data != null) {
            // Capture velocity
            double vx = event.getVelocity().getX();
            double vy = event.getVelocity().getY();
            double vz = event.getVelocity().getZ();
            // This is the horizontal magnitude only. The vertical component is compared separately
            // below.
            double horizontalVel = Math.sqrt(vx * vx + vz * vz);
            data.setVelocity(vx, vy, vz);

            // Apply to NoSlow KB-hit detector and record the VelGrace event
            // when a combat recording is active.
            data.updateNoSlowKb(horizontalVel, data.getLastVelocityTime(), false);
            // A VelGrace event is recorded only while a combat recording is active.
            var velRec = combatRecorder(player);
            if (velRec != null) {
                velRec.record(new CombatEvent.VelGrace(
                        horizontalVel, data.getLastVelocityTime()));
            }

            plugin.debug("Velocity event pour {} - X={} Y={} Z={} - grâce vélocité armée",
                    player.getName(),
                    String.format("%.3f", vx),
                    String.format("%.3f", vy),
                    String.format("%.3f", vz));

            // Large upward/horizontal impulse = explosion/wind-charge velocity burst
            if (vy > 0.3 || horizontalVel > 0.4) {
                // The grace is given in ticks.
                data.armVelocityGrace(PlayerData.STRONG_VELOCITY_GRACE_TICKS); // Longer grace window for explosions
                plugin.debug("Grosse vélocité détectée pour {} (vY={} horizontal={}) - grâce longue armée",
                        player.getName(), String.format("%.3f", vy), String.format("%.3f", horizontalVel));
            }

            // Log gliding detection for debugging
            if (player.isGliding()) {
                plugin.debug("Velocity boost (gliding) pour {} - vY={}", player.getName(), event.getVelocity().getY());
            }
        }
    }

    /**
     * EntityDamageEvent - Player takes damage (Fall, Wind charge, explosions, etc.)
     * Hands fall damage to NoFallCheck, arms a long grace for wind/explosion damage
     * and a short velocity grace for any damage.
     * Event-gated: NO immediate VL.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            var data = plugin.getPlayerDataManager().getData(player);
            if (data != null) {
                // Fall damage → NoFallCheck
                if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
                    plugin.getCheckManager().getNoFallCheck().handle(data, player,
                            player.getFallDistance(), event.getFinalDamage());
                }

                // Wind burst / explosion damage → arm longer grace window
                if (event.getCause().name().contains("WIND") ||
                    event.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION ||
                    event.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) {
                    data.armVelocityGrace(PlayerData.STRONG_VELOCITY_GRACE_TICKS); // Longer grace for explosions
                    plugin.debug("Explosion/Wind charge détectée pour {} via damage event ({}) - grâce longue armée",
                            player.getName(), event.getCause().name());
                }

                // Fallback grace: any damage may come with velocity
                data.armVelocityGrace(10); // Extend grace by 10 ticks
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCriticalMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)) return;
        // Only direct melee hits count. Sweep, projectile and other causes are ignored even when
        // flagged critical.
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        if (!event.isCritical()) return;

        var data = plugin.getPlayerDataManager().getData(attacker);
        if (data == null) return;

        if (plugin.getCheckManager().getCriticalsGroundCheck() != null) {
            plugin.getCheckManager().getCriticalsGroundCheck().onCriticalHit(attacker, data);
        }
    }

    /**
     * EntityDamageByEntityEvent - Player attacks with Mace (smash attack detection).
     *
     * Detects when a player attacks mid-air while holding a Mace and marks Mace usage.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMaceSmashAttack(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)) return;

        var data = plugin.getPlayerDataManager().getData(attacker);
        if (data == null) return;

        // Check if weapon is Mace (in main hand or off-hand)
        ItemStack weapon = attacker.getInventory().getItemInMainHand();
        if (weapon.getType() != Material.MACE) {
            weapon = attacker.getInventory().getItemInOffHand();
            if (weapon.getType() != Material.MACE) {
                return; // Not using Mace
            }
        }

        // Check if player was falling (mid-air) when attacking = smash attack intention
        if (!attacker.isOnGround() && data.getAirTicks() > 5) {
            data.setLastMaceUseTime(System.currentTimeMillis());
            data.setUsingMace(true);
            plugin.debug("Mace smash attack détecté pour {} (airTicks={})",
                attacker.getName(), data.getAirTicks());
        }
    }

    /**
     * PlayerToggleFlightEvent - Player toggles flight.
     *
     * Resets movement data on flight state changes.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerToggleFlight(PlayerToggleFlightEvent event) {
        var data = plugin.getPlayerDataManager().getData(event.getPlayer());
        if (data != null) {
            // Reset movement data on flight toggle
            data.resetMovementData();
            plugin.debug("Movement data reset pour {} (flight toggle)", event.getPlayer().getName());
        }
    }

    /**
     * PlayerGameModeChangeEvent - Gamemode transitions (Survival/Creative/Spectator/Adventure).
     *
     * Resets movement data on gamemode change to prevent stale physics state.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        var data = plugin.getPlayerDataManager().getData(event.getPlayer());
        if (data != null) {
            // Reset movement data on gamemode change
            data.resetMovementData();
            plugin.debug("Movement data reset pour {} (gamemode change)", event.getPlayer().getName());
        }
    }

    /**
     * PlayerInteractEvent - Player left/right-clicks.
     * Feeds UseCadenceCheck and AirPlaceCheck, marks mining, records item-use starts
     * and arms grace for Mace, Wind Charge, Riptide and Firework usage.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Air right-clicks arrive already cancelled, so only a denied item use skips them.
        if (event.getAction() == Action.RIGHT_CLICK_AIR
                ? event.useItemInHand() == Event.Result.DENY
                : event.isCancelled()) return;
        Player player = event.getPlayer();
        var data = plugin.getPlayerDataManager().getData(player);
        if (data == null) return;

        // UseCadenceCheck: any block right-click is a use. The 3s post-join
        // and 500ms post-reset windows are passed as grace.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK
                && event.getClickedBlock() != null) {
            UseCadenceCheck cadence = plugin.getCheckManager().getUseCadenceCheck();
            if (cadence != null) {
                long now = System.currentTimeMillis();
                // The container flag, the platform flag and the grace flag are computed here and
                // passed in. The check does not read them itself.
                cadence.handle(
                        player,
                        data,
                        data.getCombatTick(),
                        event.getClickedBlock().getState() instanceof InventoryHolder,
                        data.getMiningPlatform() == PlayerData.MINING_PLATFORM_MODERN_JAVA,
                        now - data.getJoinTime() < 3_000L
                            || now - data.getLastMovementResetMillis() < 500L);
            }
        }

        // AirPlace: feed main-hand block right-clicks, targeting the clicked
        // block itself.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK
                && event.getClickedBlock() != null
                && event.getHand() == EquipmentSlot.HAND) {
            AirPlaceCheck airPlace = plugin.getCheckManager().getAirPlaceCheck();
            if (airPlace != null) {
                Block clickedBlock = event.getClickedBlock();
                long now = System.currentTimeMillis();
                // The clicked block's coordinates are packed into the key that the block mutation
                // tracker is queried with.
                long targetBlockPos = DigTarget.encode(
                        clickedBlock.getX(), clickedBlock.getY(), clickedBlock.getZ());
                // The first flag is true when the clicked block itself is air. The blinding flag
                // is scoped to this player's world token and UUID at the current time.
                airPlace.handle(
                        data,
                        clickedBlock.getType().isAir(),
                        plugin.getBlockMutationTracker()
                                .isBlindingFor(data.getWorldToken(), targetBlockPos, player.getUniqueId(), now),
                        false,
                        true,
                        data.getMiningPlatform() == PlayerData.MINING_PLATFORM_MODERN_JAVA,
                        now - data.getJoinTime() < 3_000L
                            || now - data.getLastMovementResetMillis() < 500L);
            }
        }

        // Left-click on a block = mining
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // A left-click on a block marks mining even before any BlockDamageEvent, which
            // onBlockDamage also covers.
            data.setBlockDamage();
            plugin.debug("Left click block by {} - mining detected", player.getName());
        }

        // Record item-use starts (shield, bow, crossbow) for the combat recorder.
        ItemStack useItem = event.getItem();
        // Only right-clicks holding a shield, bow or crossbow open a USE "start". onItemConsume
        // and onShootBow record the matching "stop".
        if (useItem != null
                && (event.getAction() == Action.RIGHT_CLICK_AIR
                    || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            Material type = useItem.getType();
            if (type == Material.SHIELD
                 || type == Material.BOW
                 || type == Material.CROSSBOW) {
                CombatEventSink recStart = data.getCombatRecorder();
                if (recStart != null && recStart.isRecording()) {
                    recStart.record(new CombatEvent.Use(
                            type.name(), "start", System.currentTimeMillis()));
                }
            }
        }

        // Track Mace usage (smash attack detection)
        if (event.getItem() != null && event.getItem().getType() == Material.MACE) {
            // Only right-clicks count as mace use. A left-click with a mace is handled by
            // onMaceSmashAttack when it hits.
            if (event.getAction() == Action.RIGHT_CLICK_AIR ||
                event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                // Player activating/using Mace
                data.setLastMaceUseTime(System.currentTimeMillis());
                data.setUsingMace(true);
                plugin.debug("Mace usage détecté pour {}", player.getName());
            }
        }

        // Track Wind Charge usage (velocity boost)
        if (event.getItem() != null && event.getItem().getType() == Material.WIND_CHARGE) {
            if (event.getAction() == Action.RIGHT_CLICK_AIR ||
                event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                // Wind charge launch = velocity boost expected
                data.armVelocityGrace(PlayerData.STRONG_VELOCITY_GRACE_TICKS); // Prevent false flag on incoming velocity
                plugin.debug("Wind charge lancée par {} - grâce PRÉVENTIVE armée ({} ticks)",
                    player.getName(), PlayerData.STRONG_VELOCITY_GRACE_TICKS);
            }
        }

        // Track Riptide trident usage (launches player forward)
        if (event.getItem() != null && event.getItem().getType() == Material.TRIDENT) {
            if (event.getAction() == Action.RIGHT_CLICK_AIR ||
                event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                // Only register if riptide enchantment
                ItemMeta meta = event.getItem().getItemMeta();
                // A trident without Riptide arms nothing.
                if (meta != null && meta.hasEnchant(Enchantment.RIPTIDE)) {
                    // Riptide only works in water or in the rain
                    if (player.isInWater() || (player.getWorld().hasStorm() &&
                        player.getWorld().getHighestBlockYAt(player.getLocation()) <= player.getLocation().getY())) {
                        data.setLastRiptideUseTime(System.currentTimeMillis());
                        data.setUsingRiptide(true);
                        int riptideLevel = meta.getEnchantLevel(Enchantment.RIPTIDE);
                        plugin.debug("Riptide {} usage détecté pour {}", riptideLevel, player.getName());
                    }
                }
            }
        }

        // Track Firework boost when gliding (detect USAGE before boost)
        if (player.isGliding() && event.getItem() != null &&
            event.getItem().getType() == Material.FIREWORK_ROCKET) {
            int flightDuration = 1; // Default flight duration
            ItemMeta meta = event.getItem().getItemMeta();
            if (meta instanceof FireworkMeta fwMeta) {
                flightDuration = fwMeta.getPower();
            }
            // Grace grows with the firework's flight duration
            int graceTicks = 30 + (flightDuration * 20);
            data.armVelocityGrace(graceTicks);
            plugin.debug("Firework boost (flight {}) détecté pour {} - {} ticks",
                flightDuration, player.getName(), graceTicks);
        }
    }

    /**
     * EntitySpawnEvent - Firework spawned attached to a player = velocity boost.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (event.getEntity() instanceof Firework firework) {
            // Firework spawned = velocity boost incoming
            LivingEntity attachedTo = firework.getAttachedTo();
            // Only fireworks attached to a player arm grace. Free-flying rockets are ignored.
            if (attachedTo instanceof Player player) {
                var data = plugin.getPlayerDataManager().getData(player);
                if (data != null) {
                    // Get flight duration from firework rocket meta
                    int flightDuration = firework.getFireworkMeta().getPower();
                    // For example, power 3 gives 30 + 3 * 25 = 105 ticks, against 90 for the same
                    // rocket on the item-use path.
                    int graceTicks = 30 + (flightDuration * 25); // Slightly longer than item use
                    data.armVelocityGrace(graceTicks);
                    plugin.debug("Firework ATTACHED (power {}) pour {} - {} ticks",
                        flightDuration, player.getName(), graceTicks);
                }
            }
        }
    }

    /**
     * END_CRYSTAL placed by a player ({@link EntityPlaceEvent}, a crystal is an
     * entity). {@code getPlayer()} is null when no player placed it. A dedicated
     * transaction is sent and handed to CrystalAuraCheck with the crystal's
     * entity id, so a later hit can test whether it was still in flight.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCrystalPlace(EntityPlaceEvent event) {
        // Only end crystals are handled. Other placed entities return immediately.
        if (event.getEntity().getType() != EntityType.END_CRYSTAL) return;
        Player placer = event.getPlayer();
        // Crystals placed by a dispenser or other non-player source have no placer and are not
        // attributed.
        if (placer == null) return; // no player: no attribution
        var data = plugin.getPlayerDataManager().getData(placer);
        if (data == null) return;
        CrystalAuraCheck check = plugin.getCheckManager().getCrystalAuraCheck();
        if (check == null) return;
        // Without a PacketEvents user there is nothing to send a transaction through, so the
        // placement is dropped rather than stamped with a made-up id.
        User user = PacketEvents.getAPI()
                .getPlayerManager().getUser(placer);
        if (user == null) return;
        check.onCrystalSpawn(data,
                event.getEntity().getEntityId(),
                plugin.getTransactionManager().sendTransaction(user));
    }

    /**
     * END_CRYSTAL damaged BY a player. Reads the transaction recorded at spawn,
     * asks the TransactionManager whether it is still in flight, and hands that
     * signal with the post-join/post-reset grace and the platform flag to
     * CrystalAuraCheck.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCrystalDamage(EntityDamageByEntityEvent event) {
        // Only damage to end crystals is handled here. The other EntityDamageByEntityEvent
        // handlers still run for the same event.
        if (event.getEntity().getType()
                != EntityType.END_CRYSTAL) return;
        // Crystals broken by projectiles or explosions are not attributed to a player.
        if (!(event.getDamager() instanceof Player attacker)) return;
        var data = plugin.getPlayerDataManager().getData(attacker);
        if (data == null) return;
        CrystalAuraCheck check = plugin.getCheckManager().getCrystalAuraCheck();
        if (check == null) return;

        int crystalEntityId = event.getEntity().getEntityId();
        // The lookup uses the entity id that onCrystalPlace handed to the check, so both handlers
        // must keep using getEntityId() for the same crystal.
        Integer crystalSpawnTxId = data.peekCrystalSpawnTransaction(crystalEntityId);
        // En-vol : la transaction du spawn n'est pas encore acquittée.
        boolean crystalInFlight = crystalSpawnTxId != null && crystalSpawnTxId != 0
                && plugin.getTransactionManager().enVol(attacker.getUniqueId(), crystalSpawnTxId);

        // Le listener transmet les signaux mesurés (en-vol, grâce post-join/warp, plateforme).
        long now = System.currentTimeMillis();
        boolean graceAfterWarp = now - data.getJoinTime() < 3_000 || now - data.getLastMovementResetMillis() < 500;
        // The grace flag is true within 3000 ms of join or 500 ms of the last movement reset. For
        // example, a hit 2999 ms after join still counts as grace. The platform flag is true only
        // when getMiningPlatform() is exactly 1.
        boolean platformSafe = data.getMiningPlatform() == PlayerData.MINING_PLATFORM_MODERN_JAVA;
        check.onCrystalHit(attacker, data, crystalEntityId,
                crystalInFlight, platformSafe, graceAfterWarp);
    }

    /**
     * Block place event - Mark player as placing blocks (scaffolding exemption)
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        var data = plugin.getPlayerDataManager().getData(player);
        if (data != null) {
            // ignoreCancelled means only placements that went through mark the scaffolding
            // exemption.
            data.setBlockPlaced();
            plugin.debug("Block placed by {} - scaffolding exemption active", player.getName());
        }
    }

    /**
     * Block damage event - Mark player as mining
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        Player player = event.getPlayer();
        var data = plugin.getPlayerDataManager().getData(player);
        if (data != null) {
            data.setBlockDamage();
            plugin.debug("Block damage by {} - mining detected", player.getName());
        }
    }

    /**
     * Detects chestplate-slot changes while airborne (e.g. swapping a chestplate
     * for an elytra) and stamps the change time and gliding state.
     *
     * @param event PlayerArmorChangeEvent (Paper)
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onArmorChange(PlayerArmorChangeEvent event) {
        Player player = event.getPlayer();
        var data = plugin.getPlayerDataManager().getData(player);
        if (data == null) return;

        // Only chestplate-slot changes
        if (event.getSlotType() == PlayerArmorChangeEvent.SlotType.CHEST) {
            boolean wasElytra = event.getOldItem() != null &&
                               event.getOldItem().getType() == Material.ELYTRA;
            boolean nowElytra = event.getNewItem() != null &&
                               event.getNewItem().getType() == Material.ELYTRA;
            
            // Track armor change only when mid-air
            if (data.getAirTicks() > 5) {
                data.setLastArmorChangeTime(System.currentTimeMillis());
                data.setWasGliding(player.isGliding());
                plugin.debug("Armor change in mid-air for {} (wasElytra={} nowElytra={} gliding={})",
                    player.getName(), wasElytra, nowElytra, player.isGliding());
            }
        }
    }

    /** Sends the free-version notice to an admin when the license state calls for it. */
    private void sendFreeVersionNotice(Player player) {
        // Permission, online state and license are re-read here because this runs 40 ticks after
        // join and any of them may have changed.
        boolean admin = player.isOp() || player.hasPermission("observer.admin");
        if (!FreeVersionNotice.shouldNotify(plugin.getLicenseManager().getState(), admin, player.isOnline())) {
            return;
        }
        String template = plugin.getMessages().getRaw(FREE_NOTICE_KEY);
        // getRaw returns the key itself when the message is missing
        if (FREE_NOTICE_KEY.equals(template)) {
            template = "<yellow>⚠ Vous utilisez actuellement la <bold>version gratuite</bold> d'Observer — <white>%covered%/%limit%</white> joueurs couverts (30 derniers jours). Passez <gold><bold>Premium</bold></gold> pour une couverture illimitée.";
        }
        String text = FreeVersionNotice.format(template, plugin.getLicenseManager().coveredWindowCount(), PlayerActivityWindow.FREE_SLOTS);
        player.sendMessage(MiniMessage.miniMessage().deserialize(plugin.getMessages().getPrefix() + text));
    }

    /**
     * The player's combat recorder if one is attached and currently recording,
     * otherwise null.
     */
    private CombatEventSink combatRecorder(Player player) {
        // Returns null unless the player has PlayerData with an attached recorder that is
        // currently recording.
        var data = plugin.getPlayerDataManager().getData(player);
        if (data == null) return null;
        var rec = data.getCombatRecorder();
        return (rec != null && rec.isRecording()) ? rec : null;
    }

    /** Items worth tracking in the recorder's INV channel. */
    private static boolean isCombatTrackedItem(Material type) {
        // Only totems and end crystals produce INV events. Other items are skipped by the callers.
        return type == Material.TOTEM_OF_UNDYING
                || type == Material.END_CRYSTAL;
    }

    // ======== CombatEventSink host hooks (Bukkit-callback listeners) ========

    /** USE "stop" — an item-use ended by consuming. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemConsume(PlayerItemConsumeEvent event) {
        var rec = combatRecorder(event.getPlayer());
        if (rec == null) return;
        // The consumed item's type is recorded, whether or not a matching "start" was recorded.
        rec.record(new CombatEvent.Use(
                event.getItem().getType().name(), "stop", System.currentTimeMillis()));
    }

    /** USE "stop" — a bow/crossbow item-use ended by firing. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShootBow(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        var rec = combatRecorder(player);
        if (rec == null) return;
        ItemStack bow = event.getBow();
        // getBow() may be null. The event is then recorded under BOW so the "stop" still pairs
        // with a "start".
        String item = bow != null ? bow.getType().name() : Material.BOW.name();
        rec.record(new CombatEvent.Use(
                item, "stop", System.currentTimeMillis()));
    }

    /** INV — a totem pop. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityResurrect(EntityResurrectEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        var rec = combatRecorder(player);
        if (rec == null) return;
        int slot = -1;
        // The slot stays -1 when the event reports neither hand.
        if (event.getHand() == EquipmentSlot.HAND) {
            slot = player.getInventory().getHeldItemSlot();
        } else if (event.getHand() == EquipmentSlot.OFF_HAND) {
            // In Bukkit's PlayerInventory indexing, 40 is the off-hand slot.
            slot = 40; // off-hand slot index
        }
        rec.record(new CombatEvent.Inv(
                slot, Material.TOTEM_OF_UNDYING.name(), "pop",
                System.currentTimeMillis()));
    }

    /** INV — held totem/crystal slot change. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemHeldChange(PlayerItemHeldEvent event) {
        var rec = combatRecorder(event.getPlayer());
        if (rec == null) return;
        // The event fires before the held slot changes, so the new item is read by slot index
        // instead of from the main hand.
        ItemStack item = event.getPlayer().getInventory().getItem(event.getNewSlot());
        if (item == null || !isCombatTrackedItem(item.getType())) return;
        rec.record(new CombatEvent.Inv(
                event.getNewSlot(), item.getType().name(), "held",
                System.currentTimeMillis()));
    }

    /** INV — click on a totem/crystal in an inventory. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        var rec = combatRecorder(player);
        if (rec == null) return;
        // getSlot() is the slot index within the clicked inventory, not a raw view index.
        ItemStack item = event.getCurrentItem();
        if (item == null || !isCombatTrackedItem(item.getType())) return;
        rec.record(new CombatEvent.Inv(
                event.getSlot(), item.getType().name(), "click",
                System.currentTimeMillis()));
    }
}
