// Partie du serveur stand-in (pas Paper) : la console. Tout ce qui est journalisé (java.util.logging)
// et tout ce qu'elle reçoit comme expéditeur de commandes s'écrit sur la sortie standard et dans
// logs/latest.log du dossier du serveur (un fichier neuf à chaque démarrage), et reste lisible par
// un test.
package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

public final class Console extends Handler implements ConsoleCommandSender {
    private static final DateTimeFormatter HEURE = DateTimeFormatter.ofPattern("HH:mm:ss");
    private final List<String> lignes = new CopyOnWriteArrayList<>();
    private volatile PrintStream journal;

    /** Ouvre un logs/latest.log neuf dans {@code dossier} : chaque ligne imprimée y est aussi écrite. */
    void ouvrirJournal(Path dossier) throws IOException {
        Path logs = Files.createDirectories(dossier.resolve("logs"));
        journal = new PrintStream(new FileOutputStream(logs.resolve("latest.log").toFile()), true, StandardCharsets.UTF_8);
    }

    /** Lignes écrites depuis le démarrage, sans l'heure : « [NIVEAU] texte ». */
    public List<String> lignes() {
        return List.copyOf(lignes);
    }

    void ecrire(Level niveau, String texte, Throwable erreur) {
        lignes.add("[" + niveau.getName() + "] " + texte);
        StringBuilder sortie = new StringBuilder("[").append(LocalTime.now().format(HEURE)).append(' ')
                .append(niveau.getName()).append("]: ").append(texte);
        if (erreur != null) {
            lignes.add("[" + niveau.getName() + "] " + erreur);
            StringWriter pile = new StringWriter();
            erreur.printStackTrace(new PrintWriter(pile));
            sortie.append(System.lineSeparator()).append(pile.toString().stripTrailing());
        }
        System.out.println(sortie);
        PrintStream j = journal;
        if (j != null) j.println(sortie);
    }

    @Override
    public void publish(LogRecord record) {
        ecrire(record.getLevel(), record.getMessage(), record.getThrown());
    }

    @Override
    public void flush() {
        System.out.flush();
    }

    @Override
    public void close() {
        PrintStream j = journal;
        if (j != null) j.close();
    }

    @Override
    public void sendMessage(String message) {
        for (String ligne : message.split("\n", -1)) ecrire(Level.INFO, ligne, null);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(Texte.brut(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
