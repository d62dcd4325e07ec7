package fr.bravelin;

import fr.bravelin.checks.Check;
import fr.bravelin.commands.ObserverCommand;
import fr.bravelin.config.ConfigMerger;
import fr.bravelin.config.Messages;
import fr.bravelin.corpus.ModeCorpus;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.scaffold.BlockMutationTracker;
import fr.bravelin.engine.update.AmorcagePacketEvents;
import fr.bravelin.libs.bstats.bukkit.Metrics;
import fr.bravelin.libs.bstats.charts.SimplePie;
import fr.bravelin.libs.bstats.charts.SingleLineChart;
import fr.bravelin.listeners.BlockListener;
import fr.bravelin.listeners.ModGateListener;
import fr.bravelin.listeners.MovementListener;
import fr.bravelin.listeners.PlayerListener;
import fr.bravelin.listeners.PluginListListener;
import fr.bravelin.managers.AdminNotifier;
import fr.bravelin.managers.AlertManager;
import fr.bravelin.managers.AutoRecordManager;
import fr.bravelin.managers.CheckManager;
import fr.bravelin.managers.CombatRecordManager;
import fr.bravelin.managers.ConsultationManager;
import fr.bravelin.managers.DatabaseManager;
import fr.bravelin.managers.LicenseManager;
import fr.bravelin.managers.MasqueVieManager;
import fr.bravelin.managers.ModGateManager;
import fr.bravelin.managers.PacketEventsInstaller;
import fr.bravelin.managers.PerfManager;
import fr.bravelin.managers.PlayerDataManager;
import fr.bravelin.managers.RemonteeRefusMods;
import fr.bravelin.managers.RemoteConfigManager;
import fr.bravelin.managers.RemoteCredentials;
import fr.bravelin.managers.RemoteSyncManager;
import fr.bravelin.managers.TelemetryManager;
import fr.bravelin.managers.TemoinArretPacketEvents;
import fr.bravelin.managers.UpdateManager;
import fr.bravelin.managers.UsageManager;
import fr.bravelin.packets.CablagePacketEvents;
import fr.bravelin.packets.PacketMovementListener;
import fr.bravelin.packets.TransactionManager;
import fr.bravelin.world.EntityPositionTracker;
import fr.bravelin.world.WorldSnapshotCapturer;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Classe principale du plugin Observer.
 * Point d'entrée du plugin, initialise tous les composants et gère le cycle de vie.
 */
public final class Observer extends JavaPlugin {
    
    // ==================== CONSTANTS ====================
    private static final int BSTATS_PLUGIN_ID = 32725;

    // ==================== CHAMPS ====================

    private static Observer instance;

    // Managers principaux
    private DatabaseManager databaseManager;
    private LicenseManager licenseManager;
    private PlayerDataManager playerDataManager;
    private CheckManager checkManager;
    private CablagePacketEvents cablagePacketEvents;
    private AlertManager alertManager;
    
    private AutoRecordManager autoRecordManager;
    private CombatRecordManager combatRecordManager;
    private ModeCorpus modeCorpus;
    private AdminNotifier adminNotifier;
    private TelemetryManager telemetryManager;
    private RemoteConfigManager remoteConfigManager;
    private RemoteCredentials remoteCredentials;
    private RemoteSyncManager remoteSyncManager;
    private RemonteeRefusMods remonteeRefusMods;
    private ConsultationManager consultationManager;
    private UpdateManager updateManager;
    private WorldSnapshotCapturer worldSnapshotCapturer;
    private EntityPositionTracker entityPositionTracker;
    private TransactionManager transactionManager;
    private BlockMutationTracker blockMutationTracker;
    /**
     * These are built with the plugin instance, before onEnable runs. Their getters never return
     * null, though their start methods are only called during onEnable.
     */
    private final ModGateManager modGate = new ModGateManager(this);
    private final MasqueVieManager masqueVie = new MasqueVieManager(this);
    private final PerfManager perf = new PerfManager(this);
    private final UsageManager usage = new UsageManager(this);
    
    // Configuration
    private Messages messages;
    
    // Temps de démarrage
    private long startTime;

    /**
     * This is the same text as the start of the ready line logged in resumeDemarrage.
     */
    public static final String MARQUEUR_PRET = "Observer est pr\u00eat";

    // ==================== LIFECYCLE ====================

    @Override
    public void onLoad() {
        // L'amorçage de PacketEvents se fait dans onEnable.
    }

    @Override
    public void onEnable() {
        // Sauvegarder l'instance
        instance = this;
        
        // Enregistrer le temps de démarrage
        startTime = System.currentTimeMillis();

        // 0. Amorçage avant tout le reste : si PacketEvents manque et ne peut
        //    pas être posé, rien d'autre ne démarre.
        if (!amorcerPacketEvents()) return;

        // 1. Créer les dossiers nécessaires
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // 2. Sauvegarder les configs par défaut
        saveDefaultConfig();
        // With false, an existing messages.yml is left as it is. The file is only written when it
        // is absent.
        saveResource("messages.yml", false);

        // 2b. Compléter la configuration sans toucher vos valeurs (voir ConfigMerger).
        mergeMissingConfigKeys();

        // 3. Initialiser les managers de configuration
        messages = new Messages(this);

        // 4. Identifiants distants puis connexion à la DB
        remoteCredentials = new RemoteCredentials(this);
        remoteCredentials.init();

        databaseManager = new DatabaseManager(this);
        databaseManager.connect();
        
        // 5. Connecter les managers principaux
        licenseManager = new LicenseManager(this);
        licenseManager.start();

        // bStats : hors chemin critique — un échec n'affecte pas le fonctionnement du plugin
        try {
            Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
            metrics.addCustomChart(new SimplePie("licence",
                    () -> licenseManager.getState().name().toLowerCase()));
            metrics.addCustomChart(new SingleLineChart("joueurs_actifs_30j",
                    () -> licenseManager.activePlayerCount()));
        } catch (Exception e) {
            debug("bStats non initialisé (n'affecte pas le fonctionnement du plugin): %s", e.getMessage());
        }

        playerDataManager = new PlayerDataManager(this);
        alertManager = new AlertManager(this);
        checkManager = new CheckManager(this);
        
        // Charger les violations depuis la DB
        alertManager.loadViolationsFromDatabase();
        // Vider les résumés arrivés à échéance (chaque seconde)
        getServer().getScheduler().runTaskTimer(this,
            () -> alertManager.flushDueSummaries(), 20L, 20L);
        // Oublier les cooldowns d'alerte anciens (chaque minute)
        getServer().getScheduler().runTaskTimer(this,
            () -> alertManager.cleanup(), 1200L, 1200L);
        // Décroissance de VL de chaque check, toutes les 60s.
        getServer().getScheduler().runTaskTimer(this,
            this::decayViolationLevels, 1200L, 1200L);

        // Nettoyage des violations anciennes au démarrage (configurable)
        if (getConfig().getBoolean("database.cleanup-old-violations", true)) {
            // The retention in days is read once, at startup. reload() does not run the cleanup
            // again.
            int days = getConfig().getInt("database.cleanup-days", 30);
            // The delete runs off the main thread so a large purge does not stall the server tick.
            getServer().getScheduler().runTaskAsynchronously(this, () ->
                databaseManager.cleanOldViolations(days));
        }
        adminNotifier = new AdminNotifier(this);
        if (getConfig().getBoolean("telemetry.enabled", true)) {
            telemetryManager = new TelemetryManager(this);
        }
        // With remote.enabled off, these four managers stay null and their getters return null.
        // Callers must check for that.
        if (getConfig().getBoolean("remote.enabled", false)) {
            remoteConfigManager = new RemoteConfigManager(this);
            remoteConfigManager.start();
            remoteSyncManager = new RemoteSyncManager(this);
            remoteSyncManager.start();
            remonteeRefusMods = new RemonteeRefusMods(this);
            remonteeRefusMods.demarrer();
            consultationManager = new ConsultationManager(this);
            consultationManager.start();
            updateManager = new UpdateManager(this);
            updateManager.start();
        } else if (getConfig().getBoolean("update.enabled", true)) {
            // L'auto-update télécharge ses JAR depuis le panel, qui n'est
            // joignable que si remote.enabled est actif : on signale les deux
            // réglages contradictoires au démarrage.
            getLogger().warning("[Observer Update] update.enabled est actif mais remote.enabled est désactivé : "
                    + "la mise à jour automatique est coupée (elle télécharge ses JAR depuis le panel). "
                    + "Activez remote.enabled pour la rétablir.");
        }
        // Unlike the other managers, this one gets no plugin reference.
        blockMutationTracker = new BlockMutationTracker();

        masqueVie.annoncer();
        modGate.signalerReglesRejetees();

        // 6. Enregistrer les listeners
        registerListeners();
        
        // 7. Enregistrer les commandes
        registerCommands();

        perf.demarrer();
        usage.demarrer();
        // 7b. Tracker de transactions (Velocity, Blink), créé avant
        //     CablagePacketEvents.
        transactionManager = new TransactionManager(this);
        // On enregistre les consommateurs immédiatement, avant start.
        transactionManager.registerConsumer("velocity", () -> {
            // Each supplier fetches the check manager again on every call, so it follows checks
            // that are enabled or disabled by reload(), not a state captured now.
            CheckManager cm = getCheckManager();
            return cm != null && cm.getVelocityCheck() != null && cm.getVelocityCheck().isEnabled();
        });
        transactionManager.registerConsumer("blink", () -> {
            CheckManager cm = getCheckManager();
            return cm != null && cm.getBlinkCheck() != null && cm.getBlinkCheck().isEnabled();
        });

        // 7c. Écouteurs réseau, inscrits sur l'API partagée de PacketEvents.
        cablagePacketEvents = new CablagePacketEvents(this);
        // This runs after the transaction consumers are registered, as the step comment above
        // requires.
        cablagePacketEvents.inscrireTout();
        debug("Écouteurs packet enregistrés sur l'API PacketEvents partagée (pipeline actif).");

        // Démarrer après l'inscription des consommateurs.
        transactionManager.start();

        // 8. Démarrer l'auto-record
        autoRecordManager = new AutoRecordManager(this);
        autoRecordManager.start();

        // 8b. Démarrer le combat record global et persistant
        combatRecordManager = new CombatRecordManager(this);
        combatRecordManager.start();

        // 8c. Mode corpus (rubans de tous les joueurs, téléversés au panel).
        modeCorpus = new ModeCorpus(this, () -> remoteCredentials.getApiKey());
        modeCorpus.demarrer();

        // 9. Démarrer le capteur mondial (world snapshot diffs, per-player).
        worldSnapshotCapturer = new WorldSnapshotCapturer(this);
        worldSnapshotCapturer.start();

        // 10. Démarrer l'EntityPositionTracker (positions des entités).
        entityPositionTracker = new EntityPositionTracker(this);
        entityPositionTracker.start();

        // Bilan du démarrage dans la console.
        resumeDemarrage();
    }

    /**
     * Amorce PacketEvents avant que le moindre écouteur ne s'enregistre.
     *
     * @return {@code true} si le plugin peut se poursuivre, {@code false} si
     *         le plugin s'éteint
     */
    private boolean amorcerPacketEvents() {
        // The same instant is passed to the decision and written into the marker, so both use one
        // timestamp.
        long maintenant = System.currentTimeMillis();
        TemoinArretPacketEvents temoin =
                new TemoinArretPacketEvents(getDataFolder().toPath(), getLogger());
        // The decision gets whether a plugin named "packetevents" is loaded, a supplier that runs
        // the installer only if the decision calls it, the current time, and the time of the last
        // shutdown recorded by the stop marker. That lets it tell a fresh failure from a restart
        // right after a stop it caused.
        AmorcagePacketEvents.Decision decision = AmorcagePacketEvents.decider(
                getServer().getPluginManager().getPlugin("packetevents") != null,
                () -> new PacketEventsInstaller(this).ensurePresent(),
                maintenant,
                temoin.horodatageDernierArret());

        // Mise à jour du témoin d'arrêt ; temoinPose indique si son écriture a abouti.
        boolean temoinPose = true;
        // The stop marker is updated before the continue-or-stop check, so it is cleared or marked
        // even when startup goes on.
        switch (decision.temoin()) {
            case EFFACER  -> temoin.effacer();
            case MARQUER_ARRET -> temoinPose = temoin.marquer(maintenant);
            default -> { }
        }

        if (decision.poursuivreLeDemarrage()) return true;

        // Les lignes expliquant l'arrêt sont construites par la décision.
        for (String ligne : decision.lignesConsole()) getLogger().severe(ligne);
        // The plugin is disabled before anything else is built. onDisable can therefore run with
        // every lazily set field still null, which is why its calls are guarded.
        getServer().getPluginManager().disablePlugin(this);
        if (decision.arreterLeServeur()) {
            // L'arrêt n'est demandé que si le témoin a pu être écrit, pour
            // éviter une boucle de redémarrages.
            if (temoinPose) {
                // The shutdown is requested only when the marker was written. Otherwise the next
                // start could not see the recent stop and might shut the server down again on
                // every restart.
                getServer().shutdown();
            } else {
                getLogger().severe("ARRÊT ANNULÉ : le témoin " + temoin.fichier()
                        + " n'a pas pu être écrit (droits ? disque plein ?), donc rien ne "
                        + "garantirait qu'un arrêt ne reparte pas en boucle de redémarrages. "
                        + "Ce serveur reste allumé SANS PROTECTION — installe PacketEvents à "
                        + "la main : modrinth.com/plugin/packetevents");
            }
        }
        // Returning false makes onEnable stop at once, so no folder, config, database or listener
        // is set up.
        return false;
    }

    /**
     * Le bilan du démarrage : nombre de protections actives et nombre de
     * protections pouvant sanctionner automatiquement.
     */
    private void resumeDemarrage() {
        int actifs = 0;
        int armes = 0;
        if (checkManager != null) {
            for (Check c : checkManager.getChecks().values()) {
                if (!c.isEnabled()) continue;
                actifs++;
                // Only enabled checks are counted, and a punishing check counts toward armes only
                // if it is also enabled.
                if (c.isPunishing()) armes++;
            }
        }
        getLogger().info("Observer est prêt v" + getDescription().getVersion()
                + " — " + actifs + " protections actives");
        getLogger().info(armes == 0
                ? "  Mode observation : les tricheurs sont signalés, jamais sanctionnés automatiquement."
                : "  " + armes + " protection(s) peuvent sanctionner automatiquement.");
        boolean panel = getConfig().getBoolean("remote.enabled", false);
        getLogger().info("  Alertes en jeu : /observer  ·  Panel : "
                + (panel ? "activé" : "désactivé (fonctionne quand même en local)"));
    }

    /**
     * Shutdown runs in reverse dependency order. Producers such as recorders, capturers and the
     * transaction tracker stop first, then the packet listeners are removed, then the network
     * managers stop, and the database closes last so earlier shutdowns can still write to it.
     */
    @Override
    public void onDisable() {
        // Arrêter le moniteur de performance avant de fermer la base.
        perf.arreter();
        // Arrêter l'auto-record avant de fermer la DB.
        if (autoRecordManager != null) autoRecordManager.shutdown();
        if (combatRecordManager != null) combatRecordManager.shutdown();
        if (modeCorpus != null) modeCorpus.arreter();
        usage.arreter();
        // Arrêter le capteur monde avant de retirer les écouteurs PacketEvents.
        if (worldSnapshotCapturer != null) worldSnapshotCapturer.stop();
        // Idem pour l'EntityPositionTracker.
        if (entityPositionTracker != null) entityPositionTracker.stop();
        // Arrêter le tracker de transactions avant le câblage PacketEvents.
        if (transactionManager != null) transactionManager.stop();
        // Retirer les écouteurs PacketEvents avant les managers.
        if (cablagePacketEvents != null) cablagePacketEvents.retirerTout();
        // Arrêter les managers réseau avant de fermer la base.
        if (updateManager != null) updateManager.shutdown();
        if (remoteConfigManager != null) remoteConfigManager.shutdown();
        if (consultationManager != null) consultationManager.shutdown();
        if (remoteSyncManager != null) remoteSyncManager.shutdown();
        if (remonteeRefusMods != null) remonteeRefusMods.arreter();
        if (telemetryManager != null) telemetryManager.shutdown();
        if (playerDataManager != null) playerDataManager.cleanup();
        if (licenseManager != null) licenseManager.shutdown();
        if (databaseManager != null) databaseManager.disconnect();
        getLogger().info("Observer arrêté — données sauvegardées.");
        // After this, getInstance returns null until the next onEnable.
        instance = null;
    }

    // ==================== INITIALISATION ====================

    /**
     * Enregistre tous les listeners.
     */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new MovementListener(this), this);
        getServer().getPluginManager().registerEvents(new BlockListener(this), this);
        getServer().getPluginManager().registerEvents(new PluginListListener(this), this);
        getServer().getPluginManager().registerEvents(new ModGateListener(this), this);
    }
    
    /**
     * Enregistre les commandes du plugin.
     */
    private void registerCommands() {
        // getCommand returns null when the command is not declared in plugin.yml. In that case
        // nothing is registered and startup continues.
        PluginCommand command = getCommand("observer");
        if (command != null) {
            // One instance serves as both the executor and the tab completer.
            ObserverCommand executor = new ObserverCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }
    
    // ==================== RELOAD ====================
    
    /**
     * Recharge la configuration du plugin.
     */
    public void reload() {
        // Recharger config.yml
        reloadConfig();
        
        // Recharger messages.yml
        messages.reload();
        
        // Recharger les checks (enable/disable)
        checkManager.reload();

        // Relire le masque de vie
        masqueVie.relire();
        modGate.signalerReglesRejetees();

        getLogger().info("Configuration rechargée.");
    }

    /**
     * Demi-vie de décroissance des VL en ms. 0 = décroissance
     * désactivée. Configurable via {@code general.violation-decay}.
     */
    public long violationHalfLifeMillis() {
        // Returns 0 when decay is turned off or the half-life is zero or negative.
        // decayViolationLevels treats 0 as "do nothing".
        if (!getConfig().getBoolean("general.violation-decay.enabled", true)) return 0L;
        long minutes = getConfig().getLong("general.violation-decay.half-life-minutes", 5L);
        if (minutes <= 0) return 0L;
        // For example, the default of 5 minutes gives 5 × 60 000 = 300 000 ms.
        return minutes * 60_000L;
    }

    private void decayViolationLevels() {
        long halfLife = violationHalfLifeMillis();
        // Skipped when decay is off or when there is no player data manager yet.
        if (halfLife <= 0 || playerDataManager == null) return;
        // The time is read once so every player decays against the same instant.
        long now = System.currentTimeMillis();
        // Every tracked player gets the same now and half-life in one pass.
        for (PlayerData d : playerDataManager.getTrackedPlayerData()) {
            d.decayAllViolations(now, halfLife);
        }
    }

    // ==================== GETTERS ====================
    
    /**
     * Retourne l'instance du plugin.
     * 
     * @return L'instance ou null si le plugin n'est pas chargé
     */
    public static Observer getInstance() {
        return instance;
    }
    
    /**
     * Retourne le gestionnaire de base de données.
     * 
     * @return Le DatabaseManager
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /** Retourne le gestionnaire de licence. */
    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    /**
     * Retourne le gestionnaire de données des joueurs.
     * 
     * @return Le PlayerDataManager
     */
    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }
    
    /**
     * Retourne le gestionnaire de messages.
     * 
     * @return Le Messages
     */
    public Messages getMessages() {
        return messages;
    }

    /**
     * L'écouteur de mouvement fourni par le câblage PacketEvents, ou null
     * si celui-ci n'est pas encore créé.
     */
    public PacketMovementListener getPacketMovementListener() {
        // Returns null before step 7c of onEnable has run, or when startup stopped early.
        return cablagePacketEvents == null ? null : cablagePacketEvents.ecouteurMouvement();
    }
    
    /**
     * Retourne le gestionnaire de checks.
     * 
     * @return Le CheckManager
     */
    public CheckManager getCheckManager() {
        return checkManager;
    }
    
    /**
     * Retourne le gestionnaire d'alertes.
     * 
     * @return Le AlertManager
     */
    public AlertManager getAlertManager() {
        return alertManager;
    }
    
    
    /**
     * Retourne le gestionnaire auto-record.
     */
    public AutoRecordManager getAutoRecordManager() {
        return autoRecordManager;
    }

    /**
     * Retourne le gestionnaire de combat records globaux persistants.
     */
    public CombatRecordManager getCombatRecordManager() {
        return combatRecordManager;
    }

    /** Le mode corpus (null avant onEnable). */
    public ModeCorpus getModeCorpus() {
        return modeCorpus;
    }

    /** Notificateur des administrateurs. */
    public AdminNotifier getAdminNotifier() {
        return adminNotifier;
    }

    /** Gestionnaire de télémétrie (null si désactivée). */
    public TelemetryManager getTelemetryManager() {
        return telemetryManager;
    }

    /** Gestionnaire de configuration distante (null si remote.enabled est désactivé). */
    public RemoteConfigManager getRemoteConfigManager() {
        return remoteConfigManager;
    }

    public RemoteCredentials getRemoteCredentials() {
        return remoteCredentials;
    }

    /** Synchronisation avec le panel (null si remote.enabled est désactivé). */
    public RemoteSyncManager getRemoteSyncManager() {
        return remoteSyncManager;
    }

    /** Auto-update des .jar depuis le panel Observer. */
    public UpdateManager getUpdateManager() {
        return updateManager;
    }

    /** Capteur d'état mondial. */
    public WorldSnapshotCapturer getWorldSnapshotCapturer() {
        return worldSnapshotCapturer;
    }

    /** Tracker de positions d'entités. */
    public EntityPositionTracker getEntityPositionTracker() {
        return entityPositionTracker;
    }

    /**
     * Broker partagé des transactions. Null si non initialisé encore.
     */
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Tracker des mutations de blocs. Null si non initialisé encore.
     */
    public BlockMutationTracker getBlockMutationTracker() {
        return blockMutationTracker;
    }

    /**
     * Le moniteur de performance d'Observer. Voir {@link PerfManager}.
     */
    public PerfManager getPerf() { return perf; }

    /**
     * Le compteur d'usage. Voir {@link UsageManager}.
     */
    public UsageManager getUsageManager() { return usage; }

    /** Le gestionnaire du masque de vie. */
    public MasqueVieManager getMasqueVieManager() { return masqueVie; }

    /**
     * La porte d'entrée du mod Observer Lens.
     */
    public ModGateManager getModGate() { return modGate; }

    /**
     * Retourne le timestamp de démarrage du plugin.
     * 
     * @return Timestamp en millisecondes
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Complète config.yml sans écraser les valeurs de l'utilisateur : seules
     * les clés manquantes sont ajoutées (cf. ConfigMerger).
     *
     * Une sauvegarde est laissée à côté avant toute écriture.
     */
    private void mergeMissingConfigKeys() {
        // If the jar has no bundled config.yml, there are no defaults to merge and the method
        // returns.
        try (InputStream in = getResource("config.yml")) {
            if (in == null) return;
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));

            ConfigMerger.Result result = ConfigMerger.merge(getConfig(), defaults);
            // Nothing is written and no backup is made when no key was missing.
            if (!result.changed()) return;

            // The data folder already exists here because onEnable creates it before this call.
            Path configPath = new File(getDataFolder(), "config.yml").toPath();
            // Sauvegarde seulement si le fichier existe déjà sur le disque.
            if (Files.exists(configPath)) {
                // The stamp has one-second resolution. Two merges in the same second write the
                // same backup name, and REPLACE_EXISTING keeps the later copy.
                String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                Path backup = configPath.resolveSibling("config.yml.bak-" + stamp);
                // The copy is made before saveConfig, so the file on disk before the merge is
                // preserved.
                Files.copy(configPath, backup, StandardCopyOption.REPLACE_EXISTING);
                debug("Sauvegarde de la config : %s", backup.getFileName());
            }

            // saveConfig writes the in-memory config, so it holds the added keys only because
            // merge worked on getConfig() itself.
            saveConfig();
            getLogger().info("  Nouveaux réglages ajoutés à config.yml (vos valeurs sont inchangées, sauvegarde conservée à côté).");
            debug("Config complétée : %d clé(s) dans %s",
                    result.addedKeys().size(), String.join(", ", result.topLevelSections()));
        } catch (Exception e) {
            // Non bloquant : le plugin continue de démarrer.
            getLogger().warning("[Observer] Complétion de la config impossible : " + e.getMessage());
        }
    }

    // ==================== DEBUG / UTILITAIRES ====================

    /**
     * Log un message de debug si le mode debug est activé.
     * 
     * @param message Le message à logger
     * @param args Les arguments de formatage
     */
    public void debug(String message, Object... args) {
        if (getConfig().getBoolean("general.debug", false)) {
            // "{}" placeholders become "%s", so both placeholder styles work. Nothing is formatted
            // while general.debug is false.
            getLogger().info("[DEBUG] " + String.format(message.replace("{}", "%s"), args));
        }
    }
}
