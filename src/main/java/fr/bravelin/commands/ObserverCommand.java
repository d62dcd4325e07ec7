/*
 * Routes each /observer call: onCommand lowercases the first argument, rejects names outside
 * SOUS_COMMANDES and checks the permission (except for purge) before calling one handler per
 * sub-command. Purge runs in two steps keyed by sender. preparerPurge resolves the target and
 * counts the matching rows off the main thread, then arms an entry in purgesEnAttente.
 * confirmerPurge takes that entry and applies it to memory first, then to the database. Database
 * work goes through asynchrone, and each reply comes back through principal so messages are sent
 * from the main thread. Help and tab completion both filter with autorise, so they list the same
 * sub-commands.
 */
package fr.bravelin.commands;

import fr.bravelin.Observer;
import fr.bravelin.checks.CheckType;
import fr.bravelin.corpus.ModeCorpus;
import fr.bravelin.data.PlayerData;
import fr.bravelin.data.ViolationLog;
import fr.bravelin.engine.license.PlayerActivityWindow;
import fr.bravelin.engine.sync.PurgeDirective;
import fr.bravelin.engine.sync.PurgePendingStore;
import fr.bravelin.engine.sync.PurgePlan;
import fr.bravelin.engine.sync.PurgeTarget;
import fr.bravelin.engine.sync.SessionViolationCounters;
import fr.bravelin.managers.AlertManager;
import fr.bravelin.managers.DatabaseManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * La commande /observer : aide, rechargement, alertes, logs, statistiques,
 * effacement, purge confirmée, enregistrement combat manuel et état du corpus.
 */
public class ObserverCommand implements CommandExecutor, TabCompleter {

    /**
     * alerts, logs and stats need PERM_ALERTES; every other sub-command except purge needs
     * PERM_ADMIN.
     */
    private static final String PERM_ADMIN = "observer.admin";
    private static final String PERM_ALERTES = "observer.alerts";
    /**
     * Used for both the global and the per-player log pages.
     */
    private static final int LOGS_PAR_PAGE = 10;
    /** Sous-commandes dans l'ordre de l'aide. */
    private static final List<String> SOUS_COMMANDES =
            List.of("reload", "alerts", "logs", "stats", "clear", "purge", "record", "corpus");

    private final Observer plugin;
    /** Purges préparées, en attente de confirmation (30 s), une par émetteur. */
    private final PurgePendingStore purgesEnAttente = new PurgePendingStore();

    public ObserverCommand(Observer plugin) {
        this.plugin = plugin;
    }

    // ==================== EXÉCUTION ====================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no argument the command shows help. Locale.ROOT keeps "LOGS" mapping to "logs"
        // whatever the server locale.
        String sous = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        if (sous.equals("help")) {
            aide(sender);
            return true;
        }
        // Unknown names are caught before the permission check, so a sender without any permission
        // still gets the unknown-command message.
        if (!SOUS_COMMANDES.contains(sous)) {
            envoyer(sender, "commands.unknown");
            return true;
        }
        // La purge vérifie sa permission elle-même (PurgePlan.parse).
        if (!sous.equals("purge") && !sender.hasPermission(permission(sous))) {
            envoyer(sender, "commands.no-permission");
            return true;
        }
        // Every listed name except corpus has its own case, so the default branch only runs for
        // "corpus".
        switch (sous) {
            case "reload" -> {
                plugin.reload();
                envoyer(sender, "commands.reload.done");
            }
            case "alerts" -> alertes(sender);
            case "logs" -> logs(sender, args);
            case "stats" -> stats(sender);
            case "clear" -> effacer(sender, args);
            // The word "purge" is dropped, so "/observer purge player Bob" passes ["player",
            // "Bob"] to PurgePlan.parse.
            case "purge" -> purge(sender, Arrays.copyOfRange(args, 1, args.length));
            case "record" -> enregistrer(sender, args);
            default -> corpus(sender);
        }
        // Always true, so Bukkit never prints the usage text from plugin.yml.
        return true;
    }

    /** Permission requise par une sous-commande. */
    private static String permission(String sous) {
        return switch (sous) {
            case "alerts", "logs", "stats" -> PERM_ALERTES;
            default -> PERM_ADMIN;
        };
    }

    /** Vrai si l'émetteur peut utiliser la sous-commande (alerts : joueurs seulement). */
    private static boolean autorise(CommandSender sender, String sous) {
        // The alerts exception matches alertes, which refuses a sender that is not a player.
        return sender.hasPermission(permission(sous)) && (!sous.equals("alerts") || sender instanceof Player);
    }

    private void aide(CommandSender sender) {
        // If the sender may use no sub-command, it gets the no-permission message instead of an
        // empty help.
        List<String> permises = SOUS_COMMANDES.stream().filter(s -> autorise(sender, s)).toList();
        if (permises.isEmpty()) {
            envoyer(sender, "commands.no-permission");
            return;
        }
        envoyer(sender, "commands.help.header");
        for (String s : permises) {
            ligne(sender, "commands.help." + s);
        }
    }

    private void alertes(CommandSender sender) {
        if (!(sender instanceof Player joueur)) {
            envoyer(sender, "commands.player-only");
            return;
        }
        PlayerData data = plugin.getPlayerDataManager().getData(joueur);
        // Toggles the flag, then reads it back to choose the on or off message.
        data.setAlertsEnabled(!data.hasAlertsEnabled());
        envoyer(sender, data.hasAlertsEnabled() ? "commands.alerts.on" : "commands.alerts.off");
    }

    /** logs [joueur] [page] : un argument numérique est la page, l'autre le joueur. */
    private void logs(CommandSender sender, String[] args) {
        String nom = null;
        int page = 1;
        // Only arguments 1 and 2 are read. A number sets the page, clamped to at least 1, and
        // anything else sets the name. "logs 3 Steve" gives page 3 for Steve, "logs 0" gives page
        // 1, and with two numbers the last one wins.
        for (int i = 1; i < Math.min(args.length, 3); i++) {
            try {
                page = Math.max(1, Integer.parseInt(args[i]));
            } catch (NumberFormatException e) {
                nom = args[i];
            }
        }
        AlertManager alertes = plugin.getAlertManager();
        List<ViolationLog> logs;
        if (nom == null) {
            // The manager gets a zero-based page index, so page 1 is index 0.
            logs = alertes.getLogs(page - 1, LOGS_PAR_PAGE);
            envoyer(sender, "commands.logs.header", page);
        } else {
            // The name can match an online player or a player found in an in-memory log.
            UUID uuid = uuidDe(nom);
            if (uuid == null) {
                envoyer(sender, "commands.player-not-found", nom);
                return;
            }
            // The long cast keeps (page - 1) * 10 from overflowing int for a large page. Page 3
            // skips 20 logs and keeps the next 10.
            logs = alertes.getLogsForPlayer(uuid).stream()
                    .skip((long) (page - 1) * LOGS_PAR_PAGE).limit(LOGS_PAR_PAGE).toList();
            envoyer(sender, "commands.logs.header-player", nom, page);
        }
        // The header has already been sent, so an empty page shows the header and then the empty
        // line.
        if (logs.isEmpty()) {
            ligne(sender, "commands.logs.empty");
        }
        for (ViolationLog log : logs) {
            ligne(sender, "commands.logs.line", log.getPlayerName(), log.getCheckType().getDisplayName(),
                    log.getViolations(), log.getInfo(), log.getTimeAgo());
        }
    }

    private void stats(CommandSender sender) {
        AlertManager alertes = plugin.getAlertManager();
        // Whole seconds since the plugin start time. For example, 3725 s prints as "1h 2m 5s" on
        // the uptime line.
        long uptimeSecondes = (System.currentTimeMillis() - plugin.getStartTime()) / 1000;
        envoyer(sender, "commands.stats.header");
        ligne(sender, "commands.stats.logs", alertes.getLogCount());
        ligne(sender, "commands.stats.last-hour", alertes.getLogsLastHour());
        ligne(sender, "commands.stats.players", alertes.getUniquePlayers());
        ligne(sender, "commands.stats.checks", plugin.getCheckManager().nombreDeChecksActifs());
        ligne(sender, "commands.stats.uptime", uptimeSecondes / 3600 + "h " + uptimeSecondes / 60 % 60 + "m " + uptimeSecondes % 60 + "s");
        // Shows the license state, the count of players covered in the activity window and the
        // free slot count.
        ligne(sender, "commands.stats.license", plugin.getLicenseManager().getState().name(),
                plugin.getLicenseManager().coveredWindowCount(), PlayerActivityWindow.FREE_SLOTS);
        // Le lien panel n'existe qu'avec remote.enabled.
        if (plugin.getRemoteConfigManager() != null) {
            ligne(sender, "commands.stats.panel", plugin.getRemoteConfigManager().getConnectionState().name());
        }
    }

    private void effacer(CommandSender sender, String[] args) {
        // Without a player argument, all logs are cleared.
        if (args.length < 2) {
            plugin.getAlertManager().clearLogs();
            envoyer(sender, "commands.clear.all");
            return;
        }
        UUID uuid = uuidDe(args[1]);
        if (uuid == null) {
            envoyer(sender, "commands.player-not-found", args[1]);
            return;
        }
        plugin.getAlertManager().clearPlayerLogs(uuid);
        envoyer(sender, "commands.clear.player", args[1]);
    }

    /** record &lt;joueur&gt; &lt;label&gt; [triche] ou record stop &lt;joueur&gt;. */
    private void enregistrer(CommandSender sender, String[] args) {
        // "stop" as the second argument means stopping. The ternary binds last: a stop needs
        // exactly 3 arguments ("record stop Bob"), and a start needs 3 or 4 ("record Bob pvp
        // [reach]").
        boolean arret = args.length > 1 && args[1].equalsIgnoreCase("stop");
        if (arret ? args.length != 3 : args.length < 3 || args.length > 4) {
            envoyer(sender, "commands.record.usage");
            return;
        }
        String nom = arret ? args[2] : args[1];
        // Starting and stopping both need the player online.
        Player joueur = joueurEnLigne(nom);
        if (joueur == null) {
            envoyer(sender, "commands.player-offline", nom);
            return;
        }
        PlayerData data = plugin.getPlayerDataManager().getData(joueur);
        if (arret) {
            plugin.getCombatRecordManager().detachAndCloseAsync(data);
            envoyer(sender, "commands.record.stopped", joueur.getName());
            return;
        }
        // The optional fourth argument is shown as "-" when absent. args[2] is the label passed to
        // startManual.
        String triche = args.length == 4 ? args[3] : null;
        // Le ruban combat du corpus est fermé d'abord : startManual ne ferme que ses propres traces.
        ModeCorpus corpus = plugin.getModeCorpus();
        if (corpus != null && corpus.actif()) corpus.detacherCombat(data);
        plugin.getCombatRecordManager().startManual(joueur, data, args[2], triche);
        envoyer(sender, "commands.record.started", joueur.getName(), args[2], triche == null ? "-" : triche);
    }

    private void corpus(CommandSender sender) {
        ModeCorpus mode = plugin.getModeCorpus();
        // A null ModeCorpus means corpus mode is off.
        if (mode == null) {
            envoyer(sender, "commands.corpus.off");
            return;
        }
        envoyer(sender, "commands.corpus.header");
        for (String l : mode.etat()) {
            ligne(sender, "commands.corpus.line", l);
        }
    }

    // ==================== PURGE ====================

    private void purge(CommandSender sender, String[] args) {
        // Permission checks and argument parsing are left to PurgePlan. Only the kind decides the
        // branch.
        PurgePlan plan = PurgePlan.parse(args, sender.hasPermission(PERM_ADMIN));
        // Pending purges are keyed by player UUID. Every sender that is not a player shares the
        // single "console" slot.
        String cle = sender instanceof Player p ? p.getUniqueId().toString() : "console";
        switch (plan.kind()) {
            case DENIED -> envoyer(sender, "commands.no-permission");
            case USAGE -> envoyer(sender, "commands.purge.usage");
            case UNKNOWN_CHECK -> envoyer(sender, "commands.purge.unknown-check", plan.rejectedRaw());
            // cancel reports whether something was pending, which picks the cancelled or none
            // message.
            case CANCEL -> envoyer(sender, purgesEnAttente.cancel(cle, System.currentTimeMillis())
                    ? "commands.purge.cancelled" : "commands.purge.none");
            case CONFIRM -> confirmerPurge(sender, cle);
            // Every plan kind not listed above prepares a new purge.
            default -> preparerPurge(sender, cle, plan);
        }
    }

    /**
     * Résout la cible (historique en base pour un nom hors ligne), compte les violations visées
     * hors du thread principal puis arme la confirmation.
     */
    private void preparerPurge(CommandSender sender, String cle, PurgePlan plan) {
        // The token marks this preparation. arm checks it later, once the asynchronous count
        // returns.
        long jeton = purgesEnAttente.beginPreparation(cle);
        String nom = plan.playerName();
        // The online lookup runs on the main thread, before any asynchronous step.
        Player enLigne = nom == null ? null : joueurEnLigne(nom);
        PurgeTarget cible = PurgeTarget.fromCommand(nom, enLigne == null ? null : enLigne.getUniqueId().toString());
        // An unresolvable target is reported right away and nothing is scheduled.
        if (cible.kind() == PurgeTarget.Kind.NOT_FOUND) {
            envoyer(sender, "commands.purge.not-found", nom);
            return;
        }
        // La borne de la directive et la photo des compteurs sont prises au même instant.
        long maintenant = System.currentTimeMillis();
        // The counter snapshot is stored with the armed purge, and confirmerPurge hands it to
        // applyPurgeToMemory.
        Map<String, SessionViolationCounters> compteurs = plugin.getAlertManager().snapshotSessionCounters();
        DatabaseManager db = plugin.getDatabaseManager();
        asynchrone(() -> {
            try {
                // Only a NEEDS_HISTORY target queries the database by name. The lookup runs on the
                // asynchronous thread.
                PurgeTarget resolue = cible.kind() == PurgeTarget.Kind.NEEDS_HISTORY
                        ? PurgeTarget.fromHistory(db.findPlayerUuidsByName(nom)) : cible;
                // Several UUIDs for one name are listed back to the sender, and nothing is armed.
                if (resolue.kind() == PurgeTarget.Kind.AMBIGUOUS) {
                    principal(() -> envoyer(sender, "commands.purge.ambiguous", nom,
                            String.join(", ", resolue.candidates())));
                    return;
                }
                if (!resolue.isExecutable()) {
                    principal(() -> envoyer(sender, "commands.purge.not-found", nom));
                    return;
                }
                // The directive uses the instant captured on the main thread as its bound.
                PurgeDirective directive = PurgeDirective.localAdmin(resolue.directiveUuid(), plan.checkScope(), maintenant);
                // The preview count comes from the same directive that would later be applied.
                int apercu = db.countPurgeDirective(directive);
                principal(() -> {
                    // Une préparation dépassée par une plus récente, un confirm ou un cancel est abandonnée.
                    if (purgesEnAttente.arm(cle, jeton, directive, directive.describeScope(), apercu,
                            compteurs, System.currentTimeMillis())) {
                        // The window is shown in whole seconds, so 30 000 ms prints as 30.
                        envoyer(sender, "commands.purge.preview", apercu, directive.describeScope(),
                                purgesEnAttente.windowMillis() / 1000);
                    }
                });
            } catch (SQLException e) {
                // The error is sent from the main thread, and nothing is armed.
                principal(() -> envoyer(sender, "commands.purge.error", e.getMessage()));
            }
        });
    }

    private void confirmerPurge(CommandSender sender, String cle) {
        long maintenant = System.currentTimeMillis();
        // take removes the entry, so an expired purge must be prepared again, not confirmed again.
        Optional<PurgePendingStore.Pending> pris = purgesEnAttente.take(cle, maintenant);
        if (pris.isEmpty()) {
            envoyer(sender, "commands.purge.none");
            return;
        }
        PurgePendingStore.Pending enAttente = pris.get();
        if (enAttente.isExpired(maintenant)) {
            envoyer(sender, "commands.purge.expired");
            return;
        }
        // Logs and counters in memory are purged on the main thread, using the counters captured
        // at preparation time.
        AlertManager.MemoryPurgeReport bilan = plugin.getAlertManager()
                .applyPurgeToMemory(enAttente.directive(), enAttente.countersAtBound());
        asynchrone(() -> {
            try {
                // Database rows are deleted asynchronously. The reply combines the deleted row
                // count with the in-memory report.
                int supprimees = plugin.getDatabaseManager().applyPurgeDirective(enAttente.directive());
                principal(() -> envoyer(sender, "commands.purge.done", enAttente.description(), supprimees,
                        bilan.forgottenLogs(), bilan.loweredPlayers(), bilan.rearmedLatches()));
            } catch (SQLException e) {
                principal(() -> envoyer(sender, "commands.purge.error", e.getMessage()));
            }
        });
    }

    // ==================== COMPLÉTION ====================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> choix = new ArrayList<>();
        if (args.length == 1) {
            // "help" is offered even though it is not in SOUS_COMMANDES.
            choix.add("help");
            SOUS_COMMANDES.stream().filter(s -> autorise(sender, s)).forEach(choix::add);
        } else if (args[0].equalsIgnoreCase("logs") || args[0].equalsIgnoreCase("clear")) {
            // Only the second argument gets completions, and they are names of players online now.
            if (args.length == 2) choix.addAll(nomsEnLigne());
        } else if (args[0].equalsIgnoreCase("record")) {
            // After "record", "stop" is offered alongside the names. After "record stop", only
            // names are offered.
            if (args.length == 2) {
                choix.add("stop");
                choix.addAll(nomsEnLigne());
            } else if (args.length == 3 && args[1].equalsIgnoreCase("stop")) {
                choix.addAll(nomsEnLigne());
            }
        } else if (args[0].equalsIgnoreCase("purge") && sender.hasPermission(PERM_ADMIN)) {
            // Position dans les arguments de la purge : paires « drapeau valeur ».
            int i = args.length - 2;
            // i is the index of the token being typed among the purge arguments. The first token
            // offers every verb, later even positions offer flags, and odd positions offer values
            // for the flag just before. For example, "purge player " has i = 1 and lists online
            // names.
            if (i == 0) {
                choix.addAll(List.of("all", "player", "check", "confirm", "cancel"));
            } else if (i % 2 == 0) {
                choix.addAll(List.of("player", "check"));
            } else if (args[args.length - 2].equalsIgnoreCase("player")) {
                choix.addAll(nomsEnLigne());
            } else if (args[args.length - 2].equalsIgnoreCase("check")) {
                for (CheckType t : CheckType.values()) {
                    // Several check types can share a category, so each category is added only
                    // once, while every id is added.
                    if (!choix.contains(t.getCategory())) choix.add(t.getCategory());
                    choix.add(t.getId());
                }
            }
        }
        // Candidates are kept when they start with the typed text, ignoring case.
        String debut = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return choix.stream().filter(c -> c.toLowerCase(Locale.ROOT).startsWith(debut)).toList();
    }

    // ==================== UTILITAIRES ====================

    private static Player joueurEnLigne(String nom) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The match ignores case and returns the first online player found.
            if (p.getName().equalsIgnoreCase(nom)) return p;
        }
        return null;
    }

    private static List<String> nomsEnLigne() {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    /** UUID d'un joueur en ligne, sinon celui du log en mémoire le plus récent portant ce nom. */
    private UUID uuidDe(String nom) {
        Player p = joueurEnLigne(nom);
        if (p != null) return p.getUniqueId();
        // The fallback only searches logs still in memory, so a player with no log there gives
        // null.
        for (ViolationLog log : plugin.getAlertManager().getLogs()) {
            if (log.getPlayerName().equalsIgnoreCase(nom)) return log.getPlayerUuid();
        }
        return null;
    }

    /** Message préfixé. */
    private void envoyer(CommandSender sender, String cle, Object... args) {
        // get returns the prefixed message, while ligne uses getComponent for list lines without
        // the prefix.
        sender.sendMessage(plugin.getMessages().get(cle, args));
    }

    /** Ligne sans préfixe (listes). */
    private void ligne(CommandSender sender, String cle, Object... args) {
        sender.sendMessage(plugin.getMessages().getComponent(cle, args));
    }

    private void asynchrone(Runnable tache) {
        // Runs on a Bukkit asynchronous worker, used here for database work.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, tache);
    }

    private void principal(Runnable tache) {
        // Queues the task for the main thread on a later tick, where the replies to the sender are
        // sent.
        plugin.getServer().getScheduler().runTask(plugin, tache);
    }
}
