/*
 * Lists the reasons the stuck check may skip a move, each tagged with whether the move counts as
 * exempt. motif picks the single reason for one move from boolean inputs and the player's
 * environment state.
 */
package fr.bravelin.engine.noslow;

import fr.bravelin.engine.nofall.PlayerEnvState;

public enum StuckAbstention {

    AUCUNE(false),
    SANS_BASE(false),
    ENV_INCONNU(true),
    ENV_VOL(true),
    ENV_VEHICULE(true),
    ENV_AUTRE(true),
    PISTON(true),
    SNAPSHOT_ABSENT(true),
    SNAPSHOT_PERIME(true),
    SNAPSHOT_NON_COUVRANT(true),
    GRACE_RESET(true),
    GRACE_VELOCITE(true),
    GRACE_JOIN(true),
    SOURCE_DESACTIVEE(true),
    CADENCE(false),
    HORS_STUCK(false),
    GARDE_EXEMPTION(false),
    BURN_IN(false),

    MOTIF_MANQUANT(false);

    /**
     * True for the environment, piston, snapshot, grace and disabled-source reasons, and false for
     * the rest.
     */
    private final boolean exempte;

    StuckAbstention(boolean exempte) {
        this.exempte = exempte;
    }

    public boolean exempte() {
        return exempte;
    }

    /**
     * The first match wins. A missing base or an unknown environment is reported before anything
     * else. A player allowed to fly, or gliding or riptiding, gets ENV_VOL with no further check.
     * Otherwise the checks run from vehicle down to strictInStuck, and AUCUNE is returned only
     * when none applies.
     */
    @SuppressWarnings("DuplicatedCode")
    public static StuckAbstention motif(
            boolean sansBase,
            PlayerEnvState env,
            boolean pistonProche,
            boolean snapshotJamaisCapture,
            boolean snapshotPerime,
            boolean snapshotCouvrant,
            boolean graceReset,
            boolean graceVelocite,
            boolean graceJoin,
            boolean sourceDesactivee,
            boolean cadenceInvalide,
            boolean strictInStuck) {
        if (sansBase) return SANS_BASE;
        if (env == PlayerEnvState.UNKNOWN) return ENV_INCONNU;
        if (!env.allowFlightOrCreativeOrSpectator() && !env.glidingOrRiptiding()) {
            if (env.inVehicle() || env.nearStandableEntity()) return ENV_VEHICULE;
            if (env.inLiquid() || env.onClimbable() || env.hasLevitation()
                    || env.hasSlowFalling() || env.nearBouncyBlock()) {
                return ENV_AUTRE;
            }
            if (pistonProche) return PISTON;
            if (snapshotJamaisCapture) return SNAPSHOT_ABSENT;
            if (snapshotPerime) return SNAPSHOT_PERIME;
            if (!snapshotCouvrant) return SNAPSHOT_NON_COUVRANT;
            if (graceReset) return GRACE_RESET;
            if (graceVelocite) return GRACE_VELOCITE;
            if (graceJoin) return GRACE_JOIN;
            if (sourceDesactivee) return SOURCE_DESACTIVEE;
            if (cadenceInvalide) return CADENCE;
            if (!strictInStuck) return HORS_STUCK;
            return AUCUNE;
        }
        return ENV_VOL;
    }
}
