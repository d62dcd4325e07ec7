// Partie du serveur stand-in (pas Paper) : le logger d'un plug-in, qui préfixe ses lignes de « [Nom] »
// et les passe au logger racine, donc à la console.
package standin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

final class JournalPlugin extends Logger {
    private final String prefixe;

    JournalPlugin(String nom) {
        super(nom, null);
        prefixe = "[" + nom + "] ";
        setParent(Logger.getLogger(""));
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefixe + record.getMessage());
        super.log(record);
    }
}
