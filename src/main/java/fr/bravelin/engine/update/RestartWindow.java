package fr.bravelin.engine.update;

/**
 * Décide si le plugin peut redémarrer le serveur immédiatement ou s'il doit
 * attendre que le serveur soit vide.
 */
public final class RestartWindow {

    private RestartWindow() {
    }

    /**
     * @param autoRestart      si auto-restart est autorisé par la config
     * @param onlyWhenEmpty    si la config demande d'attendre que le serveur soit vide
     * @param onlinePlayers    nombre de joueurs actuellement connectés
     * @return true si le redémarrage immédiat est autorisé
     */
    public static boolean mayRestartNow(boolean autoRestart,
                                        boolean onlyWhenEmpty,
                                        int onlinePlayers) {
        // A disabled auto-restart wins over every other input.
        if (!autoRestart) {
            return false;
        }
        if (!onlyWhenEmpty) {
            return true;
        }
        // A zero or negative count counts as empty.
        return onlinePlayers <= 0;
    }

    /**
     * Décide si le plugin doit différer le redémarrage en attendant
     * que le serveur soit vide.
     */
    public static boolean shouldWaitForEmpty(boolean autoRestart,
                                             boolean onlyWhenEmpty,
                                             int onlinePlayers) {
        // When autoRestart is true this is exactly the negation of mayRestartNow. When it is
        // false, both methods return false.
        return autoRestart && onlyWhenEmpty && onlinePlayers > 0;
    }
}
