package fr.bravelin.engine.crystal;

/**
 * CRYSTALAURA — l'arbitre pur. Aucun garde de config : les gardes vivent
 * dans la couche bukkit. Le silence est le défaut : une abstention ou un
 * spawn acquitté remet le streak à zéro, sinon le streak augmente et le
 * verdict flag dès {@link #FLAG_STREAK}.
 */
public final class CrystalAuraArbiter {

    /** Le deuxième tick d'affilée non acquitté flag. */
    public static final int FLAG_STREAK = 2;

    private CrystalAuraArbiter() {
    }

    /**
     * @param motif           motif d'abstention du tick
     * @param spawnAcquitte   un spawn de crystal acquitté existe pour cette interaction
     * @param streakCourant   streak avant l'appel
     */
    public static CrystalVerdict juge(CrystalAbstention motif, boolean spawnAcquitte, int streakCourant) {
        // Any abstention returns streak 0, so the next judged tick starts counting again from one.
        if (motif != CrystalAbstention.AUCUNE) {
            return new CrystalVerdict(false, motif, 0);
        }
        if (spawnAcquitte) {
            return new CrystalVerdict(false, CrystalAbstention.AUCUNE, 0);
        }
        // With FLAG_STREAK 2, streak 0 becomes 1 and does not flag, and streak 1 becomes 2 and
        // flags.
        int streak = streakCourant + 1;
        return new CrystalVerdict(streak >= FLAG_STREAK, CrystalAbstention.AUCUNE, streak);
    }
}
