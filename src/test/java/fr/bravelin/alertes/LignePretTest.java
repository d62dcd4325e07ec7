package fr.bravelin.alertes;

import fr.bravelin.Banc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** La ligne « prêt » dit l'état du panel tel que remote.enabled le fait démarrer. */
class LignePretTest {

    private static final String PANEL = "Alertes en jeu : /observer  ·  Panel : ";

    @Test
    void panelActive(@TempDir Path dossier) {
        Banc b = Banc.demarrer(dossier, "remote.enabled", true, "remote.panel-url", "http://127.0.0.1:9");
        assertTrue(b.console(PANEL + "activé"), String.join("\n", b.serveur.lignesConsole()));
        b.serveur.arreter();
    }

    /** Une valeur qui n'est pas un booléen : le panel ne démarre pas, la ligne le dit. */
    @Test
    void panelCoupe(@TempDir Path dossier) {
        Banc b = Banc.demarrer(dossier, "remote.enabled", "oui");
        assertTrue(b.console(PANEL + "désactivé (fonctionne quand même en local)"),
                String.join("\n", b.serveur.lignesConsole()));
        assertNull(b.plugin().getRemoteConfigManager());
        b.serveur.arreter();
    }
}
