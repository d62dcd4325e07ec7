// Partie du serveur stand-in (pas Paper) : le logger du serveur (nom null) ou d'un plug-in, qui
// préfixe ses lignes de « [Nom] » et les écrit droit sur la console (même pendant l'arrêt de la JVM,
// quand java.util.logging a déjà retiré ses handlers).
package standin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

final class Journal extends Logger {
    private final String prefixe;
    private final Console console;

    Journal(String nom, Console console) {
        super(nom, null);
        this.prefixe = nom == null ? "" : "[" + nom + "] ";
        this.console = console;
        setParent(Logger.getLogger(""));
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) return;
        record.setMessage(prefixe + record.getMessage());
        console.publish(record);
    }
}
