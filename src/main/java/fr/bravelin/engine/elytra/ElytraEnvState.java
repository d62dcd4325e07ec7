package fr.bravelin.engine.elytra;

/**
 * Environnement par tick (plane, riptide, entité poussable proche, gravité
 * non standard). {@link #abstain} est le sous-ensemble qui coupe le
 * jugement ; les erreurs de lecture pessimisent vers {@link #UNKNOWN}.
 */
public record ElytraEnvState(boolean gliding, boolean riptiding, boolean nearPushableEntity,
                             boolean nonStandardGravity) {

    /** Pessimiste : toute condition coupant le jugement est supposée présente. */
    public static final ElytraEnvState UNKNOWN = new ElytraEnvState(false, true, true, true);

    /**
     * Gliding with no condition that cuts judging, so abstain() returns false.
     */
    public static final ElytraEnvState GLIDING_CLEAR = new ElytraEnvState(true, false, false, false);

    /** Vrai si ce tick abstient le prédicteur. */
    public boolean abstain() {
        // gliding plays no part here; UNKNOWN abstains only through its three true flags.
        return riptiding || nearPushableEntity || nonStandardGravity;
    }
}
