/*
 * Destination for combat events; isRecording reports whether record currently keeps them.
 */
package fr.bravelin.record.combat;

import fr.bravelin.engine.replay.combat.CombatEvent;

public interface CombatEventSink {

    void record(CombatEvent event);

    boolean isRecording();
}
