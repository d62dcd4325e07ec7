/*
 * Result of one timer check; OK is the shared unflagged result, with ratio 1.0.
 */
package fr.bravelin.engine.timer;

public record TimerVerdict(boolean flagged, double ratio) {
    static final TimerVerdict OK = new TimerVerdict(false, 1.0);
}
