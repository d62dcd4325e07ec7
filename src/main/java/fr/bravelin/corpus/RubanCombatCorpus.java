/*
 * Adapts the combat sink interface to the corpus recorder; recording state mirrors the recorder,
 * so it reads false once the recorder is closed or has failed.
 */
package fr.bravelin.corpus;

import fr.bravelin.engine.replay.combat.CombatEvent;
import fr.bravelin.record.combat.CombatEventSink;

/**
 * Le {@link CombatEventSink} du mode corpus : transmet chaque événement à son
 * {@link EnregistreurCorpus}.
 */
public final class RubanCombatCorpus implements CombatEventSink {

    private final EnregistreurCorpus<CombatEvent> enregistreur;

    RubanCombatCorpus(EnregistreurCorpus<CombatEvent> enregistreur) {
        this.enregistreur = enregistreur;
    }

    @Override
    public void record(CombatEvent event) {
        enregistreur.enregistrer(event);
    }

    @Override
    public boolean isRecording() {
        return enregistreur.ouvert();
    }

    /**
     * Package-level access to the recorder, for code in the same package.
     */
    EnregistreurCorpus<CombatEvent> enregistreur() {
        return enregistreur;
    }
}
