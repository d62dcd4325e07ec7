// Le serveur stand-in (pas Paper) : il charge les plug-ins comme un serveur (plugin.yml, classe
// principale, dossier de données, onLoad puis onEnable), les fait tourner (scheduler, événements,
// commandes, permissions, bannissements) et les arrête. Un test le pilote (demarrer, avancer,
// console, commande, lignesConsole) ; main() en fait un serveur en console à 20 ticks par seconde.
package standin;

import io.papermc.paper.ban.BanListType;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class ServeurStandIn implements Server {
    /** Version de Minecraft que ce serveur dit servir. */
    public static final String VERSION_MC = "1.21.4";

    private static volatile ServeurStandIn courant;

    private final Path dossier;
    private final Properties proprietes = new Properties();
    private final Console console = new Console();
    private final Journal journal = new Journal(null, console);
    private final Ordonnanceur ordonnanceur = new Ordonnanceur(journal);
    private final GestionnairePlugins gestionnaire = new GestionnairePlugins(ordonnanceur, journal);
    private final ProfileBanList bannissements = new ProfileBanList();
    private final Connexions connexions = new Connexions();
    private final Handler[] anciensHandlers;
    private final long[] debutsTicks = new long[18_000];
    private volatile boolean arretDemande;
    private volatile boolean arrete;

    private ServeurStandIn(Path dossier) throws IOException {
        this.dossier = dossier.toAbsolutePath().normalize();
        Path fichier = this.dossier.resolve("server.properties");
        if (Files.exists(fichier)) {
            try (Reader r = Files.newBufferedReader(fichier, StandardCharsets.UTF_8)) {
                proprietes.load(r);
            }
        }
        console.ouvrirJournal(this.dossier);
        Logger racine = Logger.getLogger("");
        anciensHandlers = racine.getHandlers();
        for (Handler h : anciensHandlers) racine.removeHandler(h);
        racine.addHandler(console);
        racine.setLevel(Level.INFO);
        courant = this;
        Bukkit.setServer(this);
    }

    /** Le serveur démarré en dernier (celui de Bukkit.getServer()). */
    public static ServeurStandIn courant() {
        return courant;
    }

    /** Démarre un serveur dans {@code dossier}, avec le plug-in « packetevents ». */
    public static ServeurStandIn demarrer(Path dossier) {
        return demarrer(dossier, true);
    }

    /**
     * Démarre un serveur dans {@code dossier} sur le thread courant, qui devient le thread principal :
     * charge le plug-in « packetevents » si {@code avecPacketEvents}, puis les jars de
     * {@code dossier/plugins}, puis les plug-ins dont le class path porte le plugin.yml, sauf ceux
     * qu'un de ces jars fournit déjà ; appelle onLoad puis onEnable de chacun.
     */
    public static ServeurStandIn demarrer(Path dossier, boolean avecPacketEvents) {
        ServeurStandIn serveur;
        try {
            serveur = new ServeurStandIn(dossier);
        } catch (IOException e) {
            throw new IllegalStateException("server.properties illisible ou logs/latest.log impossible à ouvrir", e);
        }
        serveur.ordonnanceur.prendreThreadPrincipal();
        serveur.charger(avecPacketEvents);
        if (serveur.arretDemande) serveur.arreter();
        return serveur;
    }

    private void charger(boolean avecPacketEvents) {
        Logger log = journal;
        log.info("Starting minecraft server version " + VERSION_MC + " (stand-in) in " + dossier);
        List<JavaPlugin> charges = new ArrayList<>();
        if (avecPacketEvents) {
            charges.add(construire(new PluginDescriptionFile("packetevents", "2.7.0",
                    PluginPacketEvents.class.getName()), ServeurStandIn.class.getClassLoader(), null));
        } else {
            Reseau.arreter();
        }
        List<Path> jars = jars();
        for (Path jar : jars) {
            try {
                URLClassLoader chargeur = new URLClassLoader(new URL[]{jar.toUri().toURL()},
                        ServeurStandIn.class.getClassLoader());
                URL yml = chargeur.findResource("plugin.yml");
                if (yml == null) throw new IOException("plugin.yml absent du jar");
                try (InputStream in = yml.openStream()) {
                    charges.add(construire(new PluginDescriptionFile(in), chargeur, jar.toUri().toURL()));
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, "Could not load '" + dossier.relativize(jar) + "' in folder 'plugins'", e);
            }
        }
        // Les plug-ins du class path qu'aucun jar de plugins/ ne fournit déjà.
        ClassLoader chargeur = ServeurStandIn.class.getClassLoader();
        try {
            for (URL url : Collections.list(chargeur.getResources("plugin.yml"))) {
                try (InputStream in = url.openStream()) {
                    PluginDescriptionFile description = new PluginDescriptionFile(in);
                    if (charges.stream().anyMatch(p -> p != null && p.getName().equals(description.getName()))) continue;
                    charges.add(construire(description, chargeur, racineDe(url)));
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Could not load plugin described by " + url, e);
                }
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not list plugin.yml on the class path", e);
        }
        charges.removeIf(p -> p == null);
        for (JavaPlugin p : charges) {
            if (gestionnaire.getPlugin(p.getName()) != null) {
                log.severe("Ambiguous plugin name '" + p.getName() + "': only the first one is loaded");
                continue;
            }
            log.info("[" + p.getName() + "] Loading " + p.getName() + " v" + p.getDescription().getVersion());
            try {
                p.onLoad();
                gestionnaire.ajouter(p);
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Error initializing plugin '" + p.getName() + "'", t);
            }
        }
        for (Plugin p : gestionnaire.getPlugins()) gestionnaire.activer(p);
        log.info("Done! For help, type \"help\"");
    }

    /** Les jars de plugins/, après avoir posé ceux de plugins/update à la place des jars du même nom. */
    private List<Path> jars() {
        List<Path> jars = new ArrayList<>();
        Path plugins = dossier.resolve("plugins");
        if (!Files.isDirectory(plugins)) return jars;
        try {
            if (Files.isDirectory(getUpdateFolderFile().toPath())) {
                try (DirectoryStream<Path> maj = Files.newDirectoryStream(getUpdateFolderFile().toPath(), "*.jar")) {
                    for (Path jar : maj) {
                        Files.move(jar, plugins.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        journal.info("Updated " + jar.getFileName() + " from plugins/update");
                    }
                }
            }
            try (DirectoryStream<Path> flux = Files.newDirectoryStream(plugins, "*.jar")) {
                flux.forEach(jars::add);
            }
        } catch (IOException e) {
            journal.log(Level.SEVERE, "Could not list " + plugins, e);
        }
        Collections.sort(jars);
        return jars;
    }

    /** Le dossier ou le jar qui porte ce plugin.yml. */
    private static URL racineDe(URL pluginYml) throws IOException {
        String s = pluginYml.toString();
        String racine = s.startsWith("jar:") ? s.substring(4, s.lastIndexOf("!/"))
                : s.substring(0, s.length() - "plugin.yml".length());
        return URI.create(racine).toURL();
    }

    /**
     * Construit la classe principale du plug-in, chargée par {@code chargeur} ; ses ressources
     * (getResource) viennent de {@code racine} seule, le jar ou le dossier de son plugin.yml.
     */
    private JavaPlugin construire(PluginDescriptionFile description, ClassLoader chargeur, URL racine) {
        File donnees = dossier.resolve("plugins").resolve(description.getName()).toFile();
        ClassLoader ressources = new URLClassLoader(racine == null ? new URL[0] : new URL[]{racine}, null);
        ContextePlugin contexte = new ContextePlugin(this, description, donnees, ressources,
                new Journal(description.getName(), console));
        try {
            Class<?> principale = Class.forName(description.getMain(), true, chargeur);
            Callable<JavaPlugin> constructeur = () -> (JavaPlugin) principale.getDeclaredConstructor().newInstance();
            return contexte.construire(constructeur);
        } catch (Throwable t) {
            journal.log(Level.SEVERE, "Could not load plugin " + description.getName()
                    + " (main class " + description.getMain() + ")", t);
            return null;
        }
    }

    // ==================== pilotage ====================

    /**
     * Avance de {@code ticks} ticks sur le thread courant (qui devient le thread principal) :
     * chaque tick exécute les tâches synchrones échues. S'arrête là si un arrêt est demandé.
     */
    public void avancer(int ticks) {
        ordonnanceur.prendreThreadPrincipal();
        for (int i = 0; i < ticks && !arrete; i++) {
            if (arretDemande) {
                arreter();
                return;
            }
            tick();
        }
    }

    private void tick() {
        debutsTicks[(int) (ordonnanceur.tickCourant() % debutsTicks.length)] = System.nanoTime();
        ordonnanceur.executerTick();
    }

    /** Attend la fin des tâches asynchrones ponctuelles en cours (10 s au plus) ; false si le délai passe. */
    public boolean attendreAsync() {
        return ordonnanceur.attendreAsync(10_000);
    }

    /** Lance une ligne de commande comme la console (un '/' en tête est ôté). */
    public boolean console(String ligne) {
        return dispatchCommand(console, ligne);
    }

    /**
     * Un joueur tape une ligne de commande : le {@link PlayerCommandPreprocessEvent} passe d'abord
     * aux plug-ins ; s'il n'est pas annulé, sa ligne est exécutée avec le joueur comme expéditeur.
     */
    public boolean commande(Player joueur, String ligne) {
        String message = ligne.startsWith("/") ? ligne : "/" + ligne;
        PlayerCommandPreprocessEvent event = Connexions.appeler(new PlayerCommandPreprocessEvent(joueur, message));
        return !event.isCancelled() && dispatchCommand(joueur, event.getMessage());
    }

    /** Les joueurs et le monde de ce serveur. */
    public Connexions connexions() {
        return connexions;
    }

    /** Un joueur non op rejoint le serveur (les autres cas : {@link #connexions()}). */
    public Player rejoindre(String nom) {
        return connexions.rejoindre(nom);
    }

    /** Le joueur quitte le serveur. */
    public void quitter(Player joueur) {
        connexions.quitter(joueur);
    }

    /** Le monde du serveur. */
    public World monde() {
        return connexions.monde();
    }

    /** Lignes de la console depuis le démarrage : « [NIVEAU] texte ». */
    public List<String> lignesConsole() {
        return console.lignes();
    }

    /** Propositions de complétion du plug-in pour une ligne (le dernier argument peut être vide). */
    public List<String> completer(CommandSender envoyeur, String ligne) {
        String[] mots = decouper(ligne);
        PluginCommand commande = commande(mots[0]);
        TabCompleter completeur = commande == null ? null : commande.getTabCompleter();
        if (completeur == null) return List.of();
        List<String> propositions = completeur.onTabComplete(envoyeur, commande, mots[0],
                Arrays.copyOfRange(mots, 1, mots.length));
        return propositions == null ? List.of() : propositions;
    }

    /**
     * Valeur d'une permission pour qui n'en a pas reçu d'explicite : le {@code default} de plugin.yml
     * (op, true, false, not op) ; une permission qu'aucun plugin.yml ne déclare revient aux ops.
     */
    public boolean permissionParDefaut(String permission, boolean op) {
        for (Plugin p : gestionnaire.getPlugins()) {
            String defaut = p.getDescription().getPermissionDefaults().get(permission);
            if (defaut == null) continue;
            return switch (defaut.toLowerCase().replace("_", " ")) {
                case "true" -> true;
                case "false" -> false;
                case "not op", "!op", "notop", "non op" -> !op;
                default -> op;
            };
        }
        return op;
    }

    /** La liste des bannissements par profil (celle de Bukkit.getBanList(BanListType.PROFILE)). */
    public ProfileBanList bannissements() {
        return bannissements;
    }

    /** true quand un arrêt a été demandé (Server.shutdown) ou fait. */
    public boolean arretDemande() {
        return arretDemande || arrete;
    }

    /** Arrête le serveur : désactive les plug-ins (onDisable), arrête le scheduler ; une seule fois. */
    public synchronized void arreter() {
        if (arrete) return;
        arrete = true;
        arretDemande = true;
        journal.info("Stopping server");
        // Comme Paper : les plug-ins sont désactivés avant que les joueurs ne soient retirés.
        gestionnaire.toutDesactiver();
        for (Player p : connexions.enLigne()) p.kickPlayer("Server closed");
        ordonnanceur.arreter();
        Logger racine = Logger.getLogger("");
        racine.removeHandler(console);
        for (Handler h : anciensHandlers) racine.addHandler(h);
        console.close();
    }

    // ==================== commandes ====================

    private static String[] decouper(String ligne) {
        String l = ligne.startsWith("/") ? ligne.substring(1) : ligne;
        return l.split(" ", -1);
    }

    private PluginCommand commande(String label) {
        for (Plugin p : gestionnaire.getPlugins()) {
            if (p.isEnabled() && p instanceof JavaPlugin jp) {
                PluginCommand c = jp.getCommand(label);
                if (c != null) return c;
            }
        }
        return null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] mots = decouper(commandLine);
        String label = mots[0].toLowerCase();
        PluginCommand commande = commande(label);
        if (commande == null || commande.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return commande.getExecutor().onCommand(sender, commande, label, Arrays.copyOfRange(mots, 1, mots.length));
        } catch (Throwable t) {
            journal.log(Level.SEVERE, "Unhandled exception executing command '" + label
                    + "' in plugin " + commande.getPlugin().getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    // ==================== Server ====================

    @Override
    public String getName() {
        return "ServeurStandIn";
    }

    @Override
    public String getVersion() {
        return "standin (MC: " + VERSION_MC + ")";
    }

    @Override
    public String getBukkitVersion() {
        return VERSION_MC + "-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        return Boolean.parseBoolean(proprietes.getProperty("online-mode", "true"));
    }

    @Override
    public int getMaxPlayers() {
        return Integer.parseInt(proprietes.getProperty("max-players", "20"));
    }

    @Override
    public String getMotd() {
        return proprietes.getProperty("motd", "A Minecraft Server");
    }

    @Override
    public int getPort() {
        return Integer.parseInt(proprietes.getProperty("server-port", "25565"));
    }

    @Override
    public Collection<Player> getOnlinePlayers() {
        return connexions.enLigne();
    }

    @Override
    public Player getPlayer(UUID id) {
        return connexions.joueur(id);
    }

    @Override
    public GestionnairePlugins getPluginManager() {
        return gestionnaire;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return ordonnanceur;
    }

    @Override
    public boolean isPrimaryThread() {
        return ordonnanceur.estThreadPrincipal();
    }

    /** Ticks par seconde mesurés sur les 1, 5 et 15 dernières minutes de ticks, 20 au plus. */
    @Override
    public double[] getTPS() {
        long tick = ordonnanceur.tickCourant();
        double[] tps = new double[3];
        int[] fenetres = {1200, 6000, 18000};
        for (int i = 0; i < 3; i++) {
            long n = Math.min(fenetres[i], tick) - 1;
            if (n <= 0) {
                tps[i] = 20;
                continue;
            }
            long dernier = debutsTicks[(int) ((tick - 1) % debutsTicks.length)];
            long premier = debutsTicks[(int) ((tick - 1 - n) % debutsTicks.length)];
            double secondes = (dernier - premier) / 1e9;
            tps[i] = secondes <= 0 ? 20 : Math.min(20, n / secondes);
        }
        return tps;
    }

    @Override
    public File getWorldContainer() {
        return dossier.toFile();
    }

    @Override
    public File getUpdateFolderFile() {
        return dossier.resolve("plugins").resolve("update").toFile();
    }

    @Override
    public Console getConsoleSender() {
        return console;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <B> B getBanList(BanListType<B> type) {
        return (B) bannissements;
    }

    /** Demande l'arrêt : il se fait au tick suivant (avancer, ou la boucle de la console). */
    @Override
    public void shutdown() {
        arretDemande = true;
    }

    // ==================== lancement en console ====================

    /**
     * Serveur en console : dossier = argument ou dossier courant ; charge plugins/*.jar, tourne à
     * 20 ticks par seconde, lit l'entrée standard : « stop » arrête, toute autre ligne est une
     * commande de la console.
     */
    public static void main(String[] args) throws Exception {
        Path dossier = Path.of(args.length > 0 ? args[0] : ".");
        AtomicReference<ServeurStandIn> serveur = new AtomicReference<>();
        Thread boucle = new Thread(() -> {
            serveur.set(demarrer(dossier, true));
            serveur.get().tourner();
        }, "Server thread");
        boucle.start();
        // Ctrl-C : les plug-ins sont désactivés avant la fin du processus, comme sur un serveur.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ServeurStandIn s = serveur.get();
            if (s == null || s.arrete) return;
            s.shutdown();
            try {
                boucle.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        Thread lecteur = new Thread(() -> lireConsole(serveur, boucle), "Console");
        lecteur.setDaemon(true);
        lecteur.start();
        boucle.join();
        System.exit(0);
    }

    private static void lireConsole(AtomicReference<ServeurStandIn> serveur, Thread boucle) {
        try (BufferedReader entree = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String ligne;
            while ((ligne = entree.readLine()) != null) {
                String commande = ligne.strip();
                if (commande.isEmpty()) continue;
                while (serveur.get() == null && boucle.isAlive()) Thread.sleep(10);
                ServeurStandIn s = serveur.get();
                if (s == null || s.arretDemande()) return;
                if (commande.equals("stop") || commande.equals("/stop")) {
                    s.shutdown();
                    return;
                }
                s.ordonnanceur.executerSurPrincipal(() -> s.console(commande));
            }
        } catch (IOException | InterruptedException e) {
            Logger.getLogger("").log(Level.WARNING, "Console input closed", e);
        }
    }

    /** Boucle à 20 ticks par seconde sur le thread courant, jusqu'à l'arrêt. */
    private void tourner() {
        long prochain = System.nanoTime();
        while (!arrete) {
            if (arretDemande) {
                arreter();
                break;
            }
            tick();
            prochain += 50_000_000L;
            long attente = prochain - System.nanoTime();
            if (attente > 0) {
                try {
                    Thread.sleep(attente / 1_000_000L, (int) (attente % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    arreter();
                }
            } else {
                prochain = System.nanoTime();
            }
        }
    }
}
