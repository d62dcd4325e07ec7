/*
 * Judges one use by its tick gap from the previous use, returning a verdict whose streak the
 * caller stores and passes back on the next call.
 */
package fr.bravelin.engine.usecadence;

public final class UseCadenceArbiter {

    public enum Abstention {
        AUCUNE,
        PLATEFORME,
        GRACE,
        TICKS_INDISPONIBLES,
        CONTENEUR
    }

    public static final int COOLDOWN_TICKS = 4;
    public static final int FLAG_STREAK = 2;

    private UseCadenceArbiter() {}

    public static UseCadenceVerdict juge(Abstention motif, int ecartTicks, int streakCourant) {
        // An abstention reason becomes the verdict's motif and resets the streak to zero without
        // flagging.
        if (motif != Abstention.AUCUNE) {
            return new UseCadenceVerdict(false, motif, 0);
        }
        if (ecartTicks >= COOLDOWN_TICKS) {
            return new UseCadenceVerdict(false, Abstention.AUCUNE, 0);
        }
        // A gap under 4 ticks extends the streak; from 1 it becomes 2, which reaches FLAG_STREAK
        // and flags, while from 0 it becomes 1 and does not.
        int streak = streakCourant + 1;
        return new UseCadenceVerdict(streak >= FLAG_STREAK, Abstention.AUCUNE, streak);
    }
}
