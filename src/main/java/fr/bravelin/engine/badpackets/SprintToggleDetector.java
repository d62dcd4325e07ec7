package fr.bravelin.engine.badpackets;

import fr.bravelin.engine.ThresholdLatch;

/**
 * Détecteur pur « Sprint Toggle » : aucun état Minecraft, aucun Bukkit, aucune
 * horloge — testable sur des séquences synthétiques.
 *
 * <p>Deux défauts opposables :
 * <ul>
 *   <li><b>doublon</b> — une action {@code START_SPRINTING} reçue alors que le joueur
 *       sprinte déjà, ou {@code STOP_SPRINTING} alors qu'il ne sprinte pas ;</li>
 *   <li><b>rafale</b> — plus d'une action de bascule de sprint dans un même tick.</li>
 * </ul>
 *
 * <p>Les incidents se cumulent au sein d'une même génération ; le flag est le bord
 * montant d'un verrou {@link ThresholdLatch}. Une action ou un tick non évaluable ne
 * compte aucun incident. Un changement de {@code generation} efface l'état du
 * préjugé, les incidents et les verrous.
 */
public final class SprintToggleDetector {

    /**
     * Two incidents in the same generation are needed before any flag. Duplicates and bursts add
     * to one shared counter, which only a generation change brings back to zero.
     */
    public static final int INCIDENTS_REQUIS = 2;
    public static final int ACTIONS_PAR_TICK_MAX_VANILLA = 1;

    private enum Etat { INCONNU, SPRINT, PAS_SPRINT }

    private Etat etat = Etat.INCONNU;
    private int generationVue;
    private boolean generationInitialisee;
    private int incidents;
    // Décompte des actions évaluables du tick en cours, et opposabilité de ce tick.
    private int actionsDuTick;
    private boolean tickOpposable = true;
    private final ThresholdLatch latchDoublon = new ThresholdLatch();
    private final ThresholdLatch latchRafale = new ThresholdLatch();

    /**
     * Une action de sprint reçue. Sur {@code evaluable=false} le préjugé se fixe sans
     * incident, et le tick courant ne sera pas opposé.
     */
    public SprintToggleVerdict onSprintAction(boolean start, boolean evaluable, int generation) {
        synchroniser(generation);
        Etat demande = start ? Etat.SPRINT : Etat.PAS_SPRINT;
        // Compared before the state is overwritten. From INCONNU no action is a duplicate, so the
        // first action after a generation change never counts an incident.
        boolean doublon = etat == demande;
        // The state follows every action, evaluable or not, so the next action is judged against
        // the latest one.
        etat = demande;
        if (!evaluable) {
            // A single non-evaluable action makes the whole current tick unopposable when
            // onClientTick closes it.
            tickOpposable = false;
            return SprintToggleVerdict.OK;
        }
        actionsDuTick++;
        if (!doublon) {
            // Transition réelle : le verrou de doublon se réarme.
            latchDoublon.reset();
            return SprintToggleVerdict.OK;
        }
        // Example: a duplicate brings incidents to 1 and a later burst brings it to 2, so the
        // burst flags with motif=rafale.
        incidents++;
        // Only the rising edge flags. Further duplicates stay silent until a real transition
        // resets this latch.
        if (!latchDoublon.rising(incidents >= INCIDENTS_REQUIS)) {
            return SprintToggleVerdict.OK;
        }
        return new SprintToggleVerdict(true, "motif=doublon action="
                + (start ? "START_SPRINTING" : "STOP_SPRINTING") + " incidents=" + incidents);
    }

    /**
     * Clôture le décompte du tick courant. Le tick n'est opposé que s'il est
     * {@code evaluable} et qu'aucune action non évaluable ne l'a touché. Le compteur se
     * remet à zéro dans tous les cas.
     */
    public SprintToggleVerdict onClientTick(boolean evaluable, int generation) {
        synchroniser(generation);
        // Read before the reset, because the count and the opposability are cleared whatever the
        // outcome.
        int actions = actionsDuTick;
        boolean opposable = tickOpposable && evaluable;
        actionsDuTick = 0;
        tickOpposable = true;
        if (!opposable) {
            // Tick non observé : le verrou de rafale se réarme.
            latchRafale.reset();
            return SprintToggleVerdict.OK;
        }
        // One action per tick is normal. Two or more actions in an opposable tick make a burst.
        if (actions <= ACTIONS_PAR_TICK_MAX_VANILLA) {
            // Tick normal : le verrou de rafale se réarme.
            latchRafale.reset();
            return SprintToggleVerdict.OK;
        }
        incidents++;
        if (!latchRafale.rising(incidents >= INCIDENTS_REQUIS)) {
            return SprintToggleVerdict.OK;
        }
        return new SprintToggleVerdict(true, "motif=rafale actions=" + actions + " incidents=" + incidents);
    }

    /**
     * Changement de génération : l'état du préjugé, les incidents, le décompte du tick
     * et les verrous repartent de zéro ; le tick en cours n'est pas opposable.
     */
    private void synchroniser(int generation) {
        // The first call always initializes, even when the generation equals the field's default
        // of 0.
        if (generationInitialisee && generation == generationVue) {
            return;
        }
        generationInitialisee = true;
        generationVue = generation;
        etat = Etat.INCONNU;
        incidents = 0;
        actionsDuTick = 0;
        // Actions already counted for the tick in progress can no longer make it opposable. The
        // next onClientTick reopens the following tick.
        tickOpposable = false;
        latchDoublon.reset();
        latchRafale.reset();
    }

    public int incidents() {
        return incidents;
    }

    public int actionsDuTick() {
        return actionsDuTick;
    }
}
