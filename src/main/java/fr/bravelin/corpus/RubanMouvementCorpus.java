package fr.bravelin.corpus;

import fr.bravelin.engine.replay.TraceFrame;
import fr.bravelin.record.TraceSink;

/**
 * Le {@link TraceSink} du mode corpus : transmet chaque trame à son
 * {@link EnregistreurCorpus}, sur le même modèle que {@link RubanCombatCorpus}.
 */
public final class RubanMouvementCorpus implements TraceSink {

    private final EnregistreurCorpus<TraceFrame> enregistreur;

    RubanMouvementCorpus(EnregistreurCorpus<TraceFrame> enregistreur) {
        this.enregistreur = enregistreur;
    }

    @Override
    public void record(TraceFrame frame) {
        // Never does I/O here: the frame only goes into the recorder's buffer, under its lock.
        enregistreur.enregistrer(frame);
    }

    @Override
    public boolean isRecording() {
        // False once the recorder has been flushed for the last time or has failed; later frames
        // are ignored.
        return enregistreur.ouvert();
    }

    EnregistreurCorpus<TraceFrame> enregistreur() {
        return enregistreur;
    }
}
