package fr.bravelin.engine.update;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.function.BooleanSupplier;

/**
 * Le démarrage en amorçage. Sans PacketEvents, aucun paquet n'entre dans le
 * pipeline et Observer ne détecte rien.
 * <p>
 * Si PacketEvents manque, Observer tente de le déposer lui-même dans
 * plugins/, puis arrête le serveur, qui reste arrêté jusqu'à ce qu'un humain
 * le relance. Si un arrêt a déjà été provoqué dans la fenêtre anti-boucle, le
 * serveur n'est pas arrêté une seconde fois.
 */
public final class AmorcagePacketEvents {

    /**
     * Page où récupérer PacketEvents, sans schéma.
     */
    public static final String OU_TELECHARGER = "modrinth.com/plugin/packetevents";

    /**
     * Fichier témoin, dans le dossier du plugin, qui retient le dernier arrêt
     * provoqué faute de PacketEvents.
     */
    public static final String NOM_FICHIER_TEMOIN = "arret-sans-packetevents.txt";

    /**
     * Après un arrêt provoqué, aucun nouvel arrêt pendant cette durée : le
     * serveur reste allumé plutôt que de boucler sur des redémarrages. Passé ce
     * délai, l'arrêt revient si le problème est toujours là.
     */
    public static final Duration FENETRE_ANTI_BOUCLE = Duration.ofHours(1);

    /**
     * toHours truncates, so a window shorter than one hour would read "0 h".
     */
    private static final String FENETRE_EN_CLAIR =
            FENETRE_ANTI_BOUCLE.toHours() + " h";

    /**
     * 78 '=' characters frame every console message.
     */
    private static final String CADRE = "=".repeat(78);

    private static final List<String> RESTE_ETEINT = List.of(
            "Le serveur s'ARRÊTE, et il RESTE éteint tant qu'un humain ne le relance pas :",
            "Observer ne le rallume pas tout seul. C'est délibéré — un serveur éteint se voit,",
            "un serveur allumé sans anticheat ne se voit pas."
    );

    /**
     * Ce qui doit se produire, décidé ici et exécuté ailleurs.
     */
    public enum Issue {
        /**
         * Dépendance présente : le démarrage continue, et le témoin s'efface.
         */
        POURSUIVRE,
        /**
         * PacketEvents a été déposé ; le serveur s'arrête.
         */
        DEPOSE_ARRET_DU_SERVEUR,
        /**
         * Le dépôt de PacketEvents a échoué ; le serveur s'arrête.
         */
        DEPOT_IMPOSSIBLE_ARRET_DU_SERVEUR,
        /**
         * PacketEvents manque, et Observer a DÉJÀ arrêté le serveur dans la
         * fenêtre anti-boucle : le dépôt n'est pas retenté et le serveur
         * continue sans protection.
         */
        ARRET_DEJA_TENTE_SANS_PROTECTION
    }

    /**
     * Ce qu'il advient du fichier témoin.
     */
    public enum Temoin {
        /**
         * Le témoin n'est pas touché.
         */
        INCHANGE,
        /**
         * Both shutdown outcomes use this value, which arms the anti-loop window for the next
         * start.
         */
        MARQUER_ARRET,
        /**
         * Only produced when PacketEvents is present.
         */
        EFFACER
    }

    /**
     * lignesConsole is empty only for POURSUIVRE.
     */
    public record Decision(Issue issue, Temoin temoin, List<String> lignesConsole) {

        public boolean poursuivreLeDemarrage() {
            return issue == Issue.POURSUIVRE;
        }

        /**
         * ARRET_DEJA_TENTE_SANS_PROTECTION gives false both here and in poursuivreLeDemarrage.
         */
        public boolean arreterLeServeur() {
            return issue == Issue.DEPOSE_ARRET_DU_SERVEUR || issue == Issue.DEPOT_IMPOSSIBLE_ARRET_DU_SERVEUR;
        }
    }

    private AmorcagePacketEvents() {
    }

    /**
     * @param dependancePresente        PacketEvents est déjà présent
     * @param deposer                   pose le jar (téléchargement, empreinte, écriture).
     *                                  Paresseux : n'est pas appelé quand la dépendance est présente
     *                                  ou que la fenêtre anti-boucle s'applique
     * @param maintenantMs              l'instant présent, en epoch-ms
     * @param horodatageDernierArretMs  l'horodatage du dernier arrêt provoqué, vide s'il n'y en a pas
     */
    public static Decision decider(boolean dependancePresente, BooleanSupplier deposer,
                                   long maintenantMs, OptionalLong horodatageDernierArretMs) {
        // Order matters. Presence is tested first so the witness is cleared and deposer is never
        // called. The anti-loop test comes before deposer so no download is retried inside the
        // window.
        if (dependancePresente) {
            return new Decision(Issue.POURSUIVRE, Temoin.EFFACER, List.of());
        }
        // INCHANGE leaves the recorded shutdown time alone, so the window keeps counting from the
        // first shutdown and does not move forward at each start. One hour later a shutdown is
        // possible again.
        if (arretDejaProvoqueDansLaFenetre(maintenantMs, horodatageDernierArretMs)) {
            return new Decision(Issue.ARRET_DEJA_TENTE_SANS_PROTECTION, Temoin.INCHANGE, List.of(
                    CADRE,
                    "OBSERVER NE PROTÈGE PAS CE SERVEUR — ET IL NE L'ARRÊTERA PAS UNE",
                    "SECONDE FOIS.",
                    "",
                    "PacketEvents manque toujours, et Observer a DÉJÀ arrêté ce serveur pour",
                    "cette raison moins de " + FENETRE_EN_CLAIR + " plus tôt. Le redémarrage n'y a rien changé :",
                    "s'arrêter encore ne ferait qu'une boucle de démarrages que personne ne lit,",
                    "et qui ne répare rien. Le dépôt automatique n'a donc pas été retenté.",
                    "",
                    "[ECHEC] CE SERVEUR TOURNE SANS ANTICHEAT : aucune détection, aucune",
                    "        sanction, aucune alerte.",
                    "",
                    "IL FAUT UN HUMAIN, ET IL LE FAUT MAINTENANT :",
                    "  1. télécharger PacketEvents (version Spigot) : " + OU_TELECHARGER,
                    "  2. déposer le jar dans plugins/, et vérifier qu'aucun autre jar",
                    "     packetevents n'y traîne à une autre version",
                    "  3. relancer le serveur",
                    "",
                    "(C'est le fichier " + NOM_FICHIER_TEMOIN + ", dans le dossier du plugin,",
                    "qui retient ce second arrêt. Il s'efface tout seul au premier démarrage",
                    "réussi.)",
                    CADRE
            ));
        }
        // deposer runs at most once per decision, and only here.
        if (deposer.getAsBoolean()) {
            return new Decision(Issue.DEPOSE_ARRET_DU_SERVEUR, Temoin.MARQUER_ARRET, concat(List.of(
                    CADRE,
                    "OBSERVER ARRÊTE CE SERVEUR — et il vient de réparer lui-même ce qui",
                    "manquait.",
                    "",
                    "PacketEvents, dont Observer a besoin pour lire les paquets, n'était",
                    "pas installé : sans lui, aucune détection n'a lieu et un tricheur ne",
                    "serait vu par personne.",
                    "",
                    "[OK] PacketEvents vient d'être déposé dans plugins/. Il n'y a rien",
                    "     d'autre à installer.",
                    "",
                    "CE QU'IL FAUT FAIRE : relancer le serveur. Observer sera actif au",
                    "démarrage suivant, et ce message ne reviendra pas.",
                    ""
            ), RESTE_ETEINT, List.of(
                    CADRE
            )));
        }
        // A failed deposit also marks the shutdown, so a restart within the hour takes the
        // anti-loop branch instead of stopping again.
        return new Decision(Issue.DEPOT_IMPOSSIBLE_ARRET_DU_SERVEUR, Temoin.MARQUER_ARRET, concat(List.of(
                CADRE,
                "OBSERVER ARRÊTE CE SERVEUR — il lui manque PacketEvents, et il n'a pas",
                "pu le déposer lui-même.",
                "",
                "PacketEvents, dont Observer a besoin pour lire les paquets, n'est pas",
                "installé, et le dépôt automatique a échoué (réseau, empreinte ou disque :",
                "la cause exacte est journalisée juste au-dessus de ce cadre).",
                "",
                "[ECHEC] Rien n'a été déposé dans plugins/.",
                "",
                "CE QU'IL FAUT FAIRE, ET IL FAUT LE FAIRE À LA MAIN :",
                "  1. télécharger PacketEvents (version Spigot) : " + OU_TELECHARGER,
                "  2. déposer le jar dans plugins/",
                "  3. relancer le serveur",
                ""
        ), RESTE_ETEINT, List.of(
                CADRE
        )));
    }

    /**
     * Un arret a deja ete provoque il y a moins de la fenetre. {@code
     * <} plutot que {@code <=} : a exactement la duree de la fenetre, l'arret
     * est de nouveau permis. Un arret date dans le futur se lit comme aucun
     * arret : il ne doit jamais coincer le serveur dans une fenetre infinie.
     */
    private static boolean arretDejaProvoqueDansLaFenetre(long maintenantMs,
                                                          OptionalLong horodatageDernierArretMs) {
        if (horodatageDernierArretMs.isEmpty()) {
            return false;
        }
        long age = maintenantMs - horodatageDernierArretMs.getAsLong();
        // For example, with a shutdown at T, a start at T+59 min is inside the window and one at
        // T+60 min is not.
        return age >= 0 && age < FENETRE_ANTI_BOUCLE.toMillis();
    }

    @SafeVarargs
    private static List<String> concat(List<String>... morceaux) {
        List<String> lignes = new ArrayList<>();
        for (List<String> morceau : morceaux) {
            lignes.addAll(morceau);
        }
        // List.copyOf returns an unmodifiable list, like the List.of used in the other branches.
        return List.copyOf(lignes);
    }
}
