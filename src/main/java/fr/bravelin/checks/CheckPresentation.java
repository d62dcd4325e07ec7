/*
 * Turns each CheckType into the text, colour and item that a staff panel shows for it, and finds
 * the check that appears most often in a list of ViolationLog entries. Every method except
 * topCheck is a static switch over the enum that returns literal values and keeps no state, so the
 * methods can be called in any order. clearName gives a short label, description gives one
 * sentence, and coverage gives lines on what a check catches and misses. tierLabel and tierColor
 * sort the checks into four matching tiers, and icon picks a Bukkit Material. topCheck counts the
 * log entries for each check and returns the check with the highest count.
 */
package fr.bravelin.checks;

import fr.bravelin.data.ViolationLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * Présentation humaine des checks.
 */
public final class CheckPresentation {

    /**
     * The private, empty constructor stops anyone from creating an instance of this holder of
     * static helpers.
     */
    private CheckPresentation() {}

    /** Nom clair et accessible, une ligne. */
    public static String clearName(CheckType t) {
        // This switch expression has one arm per constant and no default. A constant added to
        // CheckType without a label here makes this method fail to compile, so no check can go
        // unnamed. The same holds for every switch below.
        return switch (t) {
            case MOTION -> "Vol / Lévitation";
            case ELYTRA -> "Vol élytra anormal";
            case TIMER -> "Accélération de jeu";
            case GROUNDSPOOF -> "Faux contact au sol";
            case NOFALL -> "Chute sans dégâts";
            case HORIZONTAL -> "Vitesse anormale";
            case VELOCITY -> "Anti-recul";
            case JESUS -> "Marche sur l'eau";
            case BADPACKETS -> "Paquets invalides";
            // The BADPACKETS_ sub-checks get their own labels, each naming the specific impossible
            // input, instead of sharing the generic BADPACKETS text.
            case BADPACKETS_HELDSLOT -> "Emplacement de barre impossible";
            case BADPACKETS_SPRINT -> "Bascules de sprint impossibles";
            case REACH -> "Allonge excessive";
            case KILLAURA -> "Attaque multi-cibles";
            case KILLAURA_NOSWING -> "Attaque sans animation";
            case KILLAURA_ANGLE -> "Attaque hors visée";
            case KILLAURA_SPREAD -> "Frappes tout autour";
            case KILLAURA_MULTIROT -> "Rotations multiples";
            case CRITICALS_PACKET -> "Coups critiques forcés (packets)";
            case CRITICALS_GROUND -> "Coups critiques au sol";
            case CRYSTAL_AURA -> "Aura de cristaux";
            case NOSLOW -> "Anti-ralentissement";
            case BLINK -> "Paquets retenus (blink)";
            case INVENTORY_MOVE -> "Inventaire ouvert / Auto-totem";
            case OMNI_SPRINT -> "Sprint en arrière";
            case STEP -> "Marche trop haute";
            case USE_CADENCE -> "Interactions trop rapprochées";
            case AIR_PLACE -> "Pose dans le vide";
            case PLACE_ANGLE -> "Pose hors axe de visée";
            case SCAFFOLD -> "Pose automatique";
            case XRAY -> "X-Ray (télémétrie)";
        };
    }

    /** Ce que le check observe, en termes accessibles. */
    public static String description(CheckType t) {
        // Returns one sentence on the behaviour each check observes. The arms are listed in a
        // different order from clearName, which changes nothing, because each constant has exactly
        // one arm.
        return switch (t) {
            case GROUNDSPOOF -> "Prétend toucher le sol pour tricher";
            case TIMER -> "Joue plus vite que la normale";
            case NOFALL -> "Tombe de haut sans encaisser les dégâts";
            case HORIZONTAL -> "Se déplace trop vite au sol";
            case MOTION -> "Se déplace en l'air sans autorisation";
            case ELYTRA -> "Vole en élytra hors de la physique du plané";
            case VELOCITY -> "Encaisse moins de recul que la normale";
            case JESUS -> "Se déplace sur l'eau comme au sol";
            case BADPACKETS -> "Envoie des données de jeu impossibles";
            case BADPACKETS_HELDSLOT -> "Sélectionne une case de barre qui n'existe pas";
            case BADPACKETS_SPRINT -> "Active un sprint déjà actif, coupe un sprint absent, ou bascule plusieurs fois par tick";
            case REACH -> "Frappe de plus loin que la normale";
            case KILLAURA -> "Frappe 2+ cibles dans le même tick (bot)";
            case KILLAURA_NOSWING -> "Frappe sans animation de coup (bot)";
            case KILLAURA_ANGLE -> "Frappe une cible hors de son champ de visée (bot)";
            case KILLAURA_SPREAD -> "Frappe tout autour de lui sans tourner la vue (bot)";
            case KILLAURA_MULTIROT -> "Envoie plusieurs visées dans le même tick (bot)";
            case CRITICALS_PACKET -> "Injecte des positions pour forcer des coups critiques";
            case CRITICALS_GROUND -> "Porte des coups critiques sans jamais quitter le sol";
            case CRYSTAL_AURA -> "Frappe des cristaux qu'il ne peut pas encore avoir recus";
            case NOSLOW -> "Annule un ralentissement (objet, toile, buisson…)";
            case BLINK -> "Retient ses positions puis les libère d'un coup";
            case INVENTORY_MOVE -> "Agit dans son inventaire sans l'avoir ouvert — GUI Move, et aussi AUTO-TOTEM";
            case OMNI_SPRINT -> "Reste en sprint en reculant ou en strafant";
            case STEP -> "Monte une marche plus haute que le jeu ne l'autorise";
            case USE_CADENCE -> "Enchaîne deux interactions plus vite que le jeu ne l'autorise";
            case AIR_PLACE -> "Pose un bloc contre du vide, sans surface d'appui";
            case PLACE_ANGLE -> "Pose un bloc là où son regard ne pointait pas";
            case SCAFFOLD -> "Pose des blocs automatiquement (pont/tour)";
            // XRAY is the only check whose text says it raises no violation and no punishment. Its
            // only output is a ranking signal for staff.
            case XRAY -> "Agrège l'efficacité de minage en profondeur (minerais cachés atteints vs roche creusée) pour le classement Top Luck du panel. Purement observationnel : aucune violation, aucune punition — signal staff uniquement (mode 3).";
        };
    }

    /** Couverture : ce que ce check attrape, et ses limites. */
    public static List<String> coverage(CheckType t) {
        // Each arm builds an immutable List.of, so callers cannot add or remove lines. A list
        // holds one to four lines, usually a "Couvre" line first, then optional "Ne couvre pas",
        // "MESURÉ" or "LIMITE" lines.
        return switch (t) {
            case GROUNDSPOOF -> List.of("Couvre : statut au sol menti (base des fly)");
            case TIMER -> List.of("Couvre : cadence de jeu accélérée (timer/speedhack packets)");
            case NOFALL -> List.of("Couvre : NoFall — chute observée contre dégâts appliqués");
            case HORIZONTAL -> List.of("Couvre : vitesse horizontale au-dessus de l'enveloppe vanilla");
            // The "Ne couvre pas" lines refer to neighbouring checks by their clearName label, for
            // example "Vitesse anormale" for HORIZONTAL. Renaming a label in clearName leaves
            // these references pointing at a name that no longer shows.
            case MOTION -> List.of("Couvre : mouvement VERTICAL impossible (fly, hover, glide)",
                    "Ne couvre pas : la vitesse au sol (voir Vitesse anormale)");
            case ELYTRA -> List.of("Couvre : plané élytra impossible (hover, montée à volonté, vitesse conservée)",
                    "Ne couvre pas : le vol aux fusées (légitime) ni les clients < 1.21.2/Bedrock (abstention)");
            case VELOCITY -> List.of("Couvre : knockback ignoré ou réduit (anti-kb)");
            case JESUS -> List.of("Couvre : marche sur l'eau/lave sans aucun support");
            case BADPACKETS -> List.of("Couvre : packets impossibles (pitch hors bornes, NaN)");
            case BADPACKETS_HELDSLOT -> List.of(
                    "Couvre : changement de slot hors des 9 cases de la barre d'action",
                    "Ne couvre pas : Bedrock/Geyser (abstention) ni les slots d'inventaire (fenêtres)");
            case BADPACKETS_SPRINT -> List.of(
                    "Couvre : bascule de sprint en doublon (début de sprint déjà en sprint, fin hors sprint) ou en rafale (plus d'une par tick)");
            case REACH -> List.of("Couvre : coups portés au-delà de la portée vanilla");
            case KILLAURA -> List.of("Couvre : 2+ cibles frappées dans le MÊME tick (multi-aura)",
                    "Ne couvre pas : l'aura mono-cible propre (voir Attaque hors visée)");
            case KILLAURA_NOSWING -> List.of("Couvre : attaque sans l'animation de swing vanilla (bot / silent aura)",
                    "Ne couvre pas : les clients < 1.21.2 ni Bedrock (abstention)");
            case KILLAURA_ANGLE -> List.of("Couvre : série de coups loin du curseur (aura mono-cible)",
                    "Ne couvre pas : la mêlée dense (abstention foule, zéro-FP)");
            case KILLAURA_SPREAD -> List.of("Couvre : frappes réparties tout autour sans mouvement de vue (multi-aura)",
                    "Ne couvre pas : l'aura qui tourne réellement la vue (voir Rotations multiples)");
            case KILLAURA_MULTIROT -> List.of("Couvre : plusieurs rotations distinctes dans le même tick (rotation-aura)",
                    "Ne couvre pas : les clients < 1.21.2 ni Bedrock (abstention)");
            case CRITICALS_PACKET -> List.of("Couvre : plusieurs positions distinctes dans le même tick (criticals packet-jump)",
                    "Ne couvre pas : les clients < 1.21.2 ni Bedrock (abstention)");
            case CRITICALS_GROUND -> List.of("Couvre : coup critique porté avec un sol prouvé continu (criticals sans saut)",
                    "Ne couvre pas : les mini-sauts étalés sur plusieurs ticks, ni les clients < 1.21.2/Bedrock (abstention)");
            // CRYSTAL_AURA tells staff that the check abstains and reports SANS_TRANSACTION when
            // no transaction probe is connected. A zero count for this check therefore proves
            // nothing.
            case CRYSTAL_AURA -> List.of(
                    "Couvre : coup porté à un cristal que le client n'avait pas encore accusé réception — il ne pouvait pas savoir qu'il existait (crystal/anchor/bed aura)",
                    "Ne couvre pas : la CADENCE de pose ni la portée (voir Allonge excessive). Aucune borne de délai : « trop vite après la pose » mesurerait la latence, pas la triche",
                    "LIMITE : sans sonde de transaction branchée, le check s'abstient et le signale (motif SANS_TRANSACTION) — un zéro n'y vaut jamais preuve d'innocence.");
            case NOSLOW -> List.of("Couvre : ralentissements annulés — usage d'objet, toile (renforcé), buisson de baies, neige poudreuse",
                    "Ne couvre pas : soul sand, miel, slime (rejetés v1 — pas d'invariant zéro-FP)");
            // The abstention reason codes SANS_TRANSACTION and LAG_PLAUSIBLE appear here only as
            // words inside strings. No code in this class ties them to any identifier.
            case BLINK -> List.of(
                    "Couvre : rétention volontaire des paquets de position, prouvée par les pongs reçus PENDANT le silence — un lag ne trie pas ce qu'il retarde",
                    "Ne couvre pas : le lag, précisément. Sans pong pendant le silence, le check s'abstient et le nomme (LAG_PLAUSIBLE)",
                    "LIMITE : si LAG_PLAUSIBLE cesse d'être majoritaire dans la télémétrie, c'est la sonde de transaction qui est cassée, pas la population.");
            case INVENTORY_MOVE -> List.of(
                    "Couvre : touches de déplacement maintenues avec un écran d'inventaire ouvert (GUI Move)",
                    "Couvre AUSSI : AUTO-TOTEM — un totem envoyé en main gauche par un clic de conteneur, sans que l'écran ait jamais été ouvert. Mesuré le 2026-08-07 : 7 flags sur cheat réel, 0 sur 24 800 ticks légitimes",
                    "Ne couvre pas : le sprint et l'accroupissement (options bascule vanilla), ni les clients < 1.21.2/Bedrock (abstention)",
                    "LIMITE : un mod d'auto-walk ou une macro qui réinjecte les touches écran ouvert est INDISTINGUABLE — un joueur honnête produit alors le même signal. Ne jamais armer punish sans règle de serveur publiée.");
            case OMNI_SPRINT -> List.of("Couvre : état de sprint conservé en reculant ou en strafant sans avancer (Sprint rage)",
                    "Ne couvre pas : un cheat qui falsifie sa touche « avancer », ni les clients < 1.21.2/Bedrock (abstention)");
            case STEP -> List.of("Couvre : une marche franchie en un tick au-delà de ce que le jeu autorise (Step)",
                    "Ne couvre pas : les sauts trop hauts (voir Vol / Lévitation), les montées étalées sur plusieurs ticks, ni les clients < 1.21.2/Bedrock (abstention)");
            case USE_CADENCE -> List.of(
                    "Couvre : deux interactions de bloc separees par moins de 4 ticks client — le cooldown d.usage vanilla, bouton maintenu compris (auras anchor/lit)",
                    "Ne couvre pas : les conteneurs (ouvrir un ecran suit un autre chemin et n.arme pas ce cooldown)",
                    "LIMITE : la valeur de 4 ticks n.a pas ete re-verifiee au bytecode 1.21.11. Livre non arme tant que la telemetrie ne l.aura pas confirmee.");
            case AIR_PLACE -> List.of(
                    "Couvre : pose déclarée contre du vide — aucun rayon de visée ne peut toucher une position vide (air-place)",
                    "Ne couvre pas : la cadence ni la géométrie de pose (voir Pose automatique)",
                    "LIMITE : un GHOST BLOCK produit le même paquet chez un joueur honnête (bloc retiré côté serveur, encore affiché côté client). D'où trois poses consécutives exigées et l'abstention sur toute mutation récente — le vecteur vaut par ses abstentions.");
            case PLACE_ANGLE -> List.of(
                    "Couvre : pose déclarée là où le regard ne pointait pas — le rayon de visée vanilla PART de la vue, l'angle vaut zéro par construction (bed-aura, anchor-aura, surround, auto-city)",
                    "Ne couvre pas : ce qu'il y a derrière le bloc visé (voir Pose dans le vide) — et donc pas non plus une pose assistée qui oriente vraiment la caméra",
                    "MESURÉ : pose à la main 0,0° ; module bed-aura 34,0° constant",
                    "LIMITE : sur un FLICK de souris, la rotation reçue par le serveur retarde d'un tick sur le rayon du client et l'angle monte sans triche. D'où l'abstention dès que la visée bouge — le vecteur ne juge qu'une visée stable.");
            // SCAFFOLD has no "Ne couvre pas" line. Its second line widens the coverage instead of
            // limiting it.
            case SCAFFOLD -> List.of("Couvre : pose automatique de blocs (pont/tour, curseur impossible)",
                    "Attrape aussi : Litematica printer (automation de pose)");
            case XRAY -> List.of("Couvre : l'efficacité de minage statistiquement improbable (minerais cachés atteints sans creuser la roche attendue)",
                    "Ne couvre pas : la preuve individuelle — signal statistique à vérifier par le staff, jamais de sanction automatique");
        };
    }

    /** Tier : badge humain. */
    public static String tierLabel(CheckType t) {
        // Sorts the checks into four badges. Each constant sits in exactly one arm, since a
        // constant listed twice in a switch does not compile.
        return switch (t) {
            case BADPACKETS, BADPACKETS_HELDSLOT, BADPACKETS_SPRINT, KILLAURA -> "Impossible";
            case MOTION, ELYTRA, HORIZONTAL, JESUS -> "Prédiction";
            // Twenty-one checks share the "Déterministe" badge.
            case VELOCITY, TIMER, GROUNDSPOOF, NOFALL, REACH, KILLAURA_NOSWING, KILLAURA_ANGLE, KILLAURA_SPREAD, KILLAURA_MULTIROT, CRITICALS_PACKET, CRITICALS_GROUND, CRYSTAL_AURA, NOSLOW, BLINK, INVENTORY_MOVE, OMNI_SPRINT, STEP, USE_CADENCE, AIR_PLACE, PLACE_ANGLE, SCAFFOLD -> "Déterministe";
            // XRAY alone is "Heuristique", which matches its description as a statistical signal
            // with no automatic sanction.
            case XRAY -> "Heuristique";
        };
    }

    /**
     * Returns the opening colour tag for a check's tier badge. Its four arms repeat tierLabel's
     * arms constant for constant, so moving a check to another tier means editing both methods, or
     * the label and colour will disagree. For example, REACH gives "Déterministe" in tierLabel and
     * "<dark_green>" here.
     */
    public static String tierColor(CheckType t) {
        return switch (t) {
            case BADPACKETS, BADPACKETS_HELDSLOT, BADPACKETS_SPRINT, KILLAURA -> "<green>";
            case MOTION, ELYTRA, HORIZONTAL, JESUS -> "<yellow>";
            case VELOCITY, TIMER, GROUNDSPOOF, NOFALL, REACH, KILLAURA_NOSWING, KILLAURA_ANGLE, KILLAURA_SPREAD, KILLAURA_MULTIROT, CRITICALS_PACKET, CRITICALS_GROUND, CRYSTAL_AURA, NOSLOW, BLINK, INVENTORY_MOVE, OMNI_SPRINT, STEP, USE_CADENCE, AIR_PLACE, PLACE_ANGLE, SCAFFOLD -> "<dark_green>";
            case XRAY -> "<gold>";
        };
    }

    /** Icône GUI du check. */
    public static Material icon(CheckType t) {
        // Returns the Bukkit Material shown as the check's item in a GUI. The value is an enum
        // constant, not an item stack.
        return switch (t) {
            case MOTION -> Material.FEATHER;
            case ELYTRA -> Material.ELYTRA;
            case GROUNDSPOOF -> Material.GRASS_BLOCK;
            case HORIZONTAL -> Material.SUGAR;
            case VELOCITY -> Material.SLIME_BALL;
            case TIMER -> Material.CLOCK;
            case NOFALL -> Material.HAY_BLOCK;
            case JESUS -> Material.LILY_PAD;
            case BADPACKETS -> Material.BARRIER;
            case BADPACKETS_HELDSLOT -> Material.HOPPER;
            case BADPACKETS_SPRINT -> Material.GOLDEN_BOOTS;
            case REACH -> Material.FISHING_ROD;
            case KILLAURA -> Material.NETHERITE_SWORD;
            case KILLAURA_NOSWING -> Material.WOODEN_SWORD;
            case KILLAURA_ANGLE -> Material.ENDER_EYE;
            case KILLAURA_SPREAD -> Material.RECOVERY_COMPASS;
            // PLACE_ANGLE also returns COMPASS, so an icon does not identify a single check and
            // cannot be mapped back to a CheckType.
            case KILLAURA_MULTIROT -> Material.COMPASS;
            case CRITICALS_PACKET -> Material.RABBIT_FOOT;
            case CRITICALS_GROUND -> Material.IRON_SWORD;
            case CRYSTAL_AURA -> Material.END_CRYSTAL;
            case NOSLOW -> Material.COBWEB;
            case BLINK -> Material.ENDER_PEARL;
            case INVENTORY_MOVE -> Material.CHEST;
            case OMNI_SPRINT -> Material.LEATHER_BOOTS;
            case STEP -> Material.STONE_BRICK_STAIRS;
            case USE_CADENCE -> Material.RESPAWN_ANCHOR;
            case AIR_PLACE -> Material.GLASS;
            case PLACE_ANGLE -> Material.COMPASS;
            case SCAFFOLD -> Material.SCAFFOLDING;
            case XRAY -> Material.DIAMOND_ORE;
        };
    }

    /** Le check qui domine une liste de violations (null si la liste est vide). */
    public static CheckType topCheck(List<ViolationLog> logs) {
        // Makes one pass over the logs, then one pass over the distinct checks found. A null list
        // throws NullPointerException when the loop starts.
        Map<CheckType, Integer> counts = new HashMap<>();
        // merge stores 1 the first time a check is seen and adds 1 through Integer::sum on each
        // later entry. For REACH, TIMER, REACH this gives REACH=2 and TIMER=1.
        for (ViolationLog v : logs) counts.merge(v.getCheckType(), 1, Integer::sum);
        CheckType top = null;
        // max starts at 0 and the test below is a strict greater-than. With an empty list nothing
        // is counted, so top stays null. A non-empty list always has a count of at least 1, so one
        // entry always wins.
        int max = 0;
        for (Map.Entry<CheckType, Integer> e : counts.entrySet()) {
            // The strict > keeps the first entry to reach the highest count. HashMap iteration
            // order is unspecified, so which check wins a tie is not defined. For example, REACH,
            // TIMER, REACH, TIMER gives both a count of 2 and may return either one.
            if (e.getValue() > max) { max = e.getValue(); top = e.getKey(); }
        }
        // Returns null only for an empty list, or when the winning key itself is null.
        return top;
    }
}
