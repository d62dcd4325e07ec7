package fr.bravelin.engine.corpus;

/**
 * La tenue du tempo d'envoi : quand dire « on peut charger un lot », quoi faire d'un segment après
 * une tentative, et quel état annoncer en miroir.
 *
 * <p>Un envoi reçu efface le segment, un refus le rejette sans recul. Un échec passager fait
 * reculer le tempo de plus en plus, jusqu'à une butée ; un quota épuisé ou une clé refusée
 * suspendent les envois une heure.
 *
 * <p>Aucune horloge propre, aucun HTTP : l'heure est passée en argument. La machine n'appelle
 * rien : elle dit quand, combien et quoi dire.
 */
public final class PlanEnvoi {

    public PlanEnvoi() {}

    /** Délai normal entre deux lots. */
    public static final long CYCLE_MS = 60_000L;

    /** Nombre de segments chargés par lot. */
    public static final int SEGMENTS_PAR_LOT = 4;

    /** Délai avant le lot suivant quand des segments restent en attente. */
    public static final long RATTRAPAGE_MS = 5_000L;

    /** Plafond du recul. */
    public static final long RECUL_MAX_MS = 30 * 60_000L;

    /** Durée de la suspension après un quota épuisé. */
    public static final long SUSPENSION_QUOTA_MS = 60 * 60_000L;

    /** Durée de la suspension après une clé refusée. */
    public static final long SUSPENSION_CLE_MS = 60 * 60_000L;

    /** Ce que la sonde fait d'un segment après en avoir essayé l'envoi. */
    public enum Sort { EFFACER, GARDER, REJETER }

    /** Le sort d'un segment, si le lot continue, et s'il faut journaliser cette tentative. */
    public record Suite(Sort sort, boolean continuer, boolean journaliser) {}

    /** Le régime du tempo. */
    public enum Regime { ACTIF, RECUL, SUSPENDU_QUOTA, SUSPENDU_CLE }

    /** L'état annoncé en miroir. */
    public record Etat(Regime regime, long jusquA, int echecs, String motif) {
        public static final Etat ACTIF = new Etat(Regime.ACTIF, 0, 0, null);
    }

    private Regime regime = Regime.ACTIF;
    /** Avant cette date, pas de lot. */
    private long pasAvantMs;
    private int echecsPassagers;
    private String motif;
    private boolean quotaDit;
    private boolean cleDite;
    /** Vrai tant que le lot en cours n'a connu aucun échec. */
    private boolean lotSansEchec = true;

    /**
     * Combien de segments ce passage peut charger : zéro avant l'échéance, sinon un lot entier,
     * et le régime redevient actif.
     */
    public int aEnvoyer(long maintenantMs) {
        // Before the deadline nothing changes, not even the regime. An expired suspension only
        // returns to ACTIF on the first call at or after the deadline.
        if (maintenantMs < pasAvantMs) {
            return 0;
        }
        // echecsPassagers is kept here, so a new transient failure keeps climbing the backoff;
        // only RECU or REFUS resets it.
        regime = Regime.ACTIF;
        lotSansEchec = true;
        return SEGMENTS_PAR_LOT;
    }

    /**
     * Le sort d'un segment après une tentative, et la tenue du tempo qui suit. Un quota épuisé ou
     * une clé refusée ne se journalisent qu'à leur première occurrence ; un échec passager, au
     * premier échec de la série.
     */
    public Suite apres(IssueEnvoi issue, long maintenantMs) {
        return switch (issue.nature()) {
            case RECU -> {
                regime = Regime.ACTIF;
                echecsPassagers = 0;
                motif = null;
                // Clearing both flags means a later quota or key refusal is logged again. REFUS
                // leaves them set.
                quotaDit = false;
                cleDite = false;
                yield new Suite(Sort.EFFACER, true, false);
            }
            // A refusal leaves pasAvantMs alone and lets the batch continue with the next segment.
            case REFUS -> {
                regime = Regime.ACTIF;
                echecsPassagers = 0;
                motif = null;
                yield new Suite(Sort.REJETER, true, false);
            }
            case QUOTA -> {
                boolean premier = !quotaDit;
                quotaDit = true;
                // attendre sets lotSansEchec to false, so finDeLot keeps this one-hour deadline
                // instead of overwriting it.
                attendre(Regime.SUSPENDU_QUOTA, maintenantMs + SUSPENSION_QUOTA_MS, issue.motif());
                yield new Suite(Sort.GARDER, false, premier);
            }
            case CLE_REFUSEE -> {
                boolean premier = !cleDite;
                cleDite = true;
                attendre(Regime.SUSPENDU_CLE, maintenantMs + SUSPENSION_CLE_MS, issue.motif());
                yield new Suite(Sort.GARDER, false, premier);
            }
            default -> {
                echecsPassagers++;
                attendre(Regime.RECUL, maintenantMs + recul(echecsPassagers), issue.motif());
                // Only the first failure of a series is logged: echecsPassagers is 1 just after a
                // reset.
                yield new Suite(Sort.GARDER, false, echecsPassagers == 1);
            }
        };
    }

    /**
     * Le lot est achevé. Un lot sans accroc fixe le lot suivant : après le rattrapage court s'il
     * reste des segments en attente, sinon après un cycle. Après un accroc, l'échéance fixée par
     * l'attente tient.
     */
    public void finDeLot(long maintenantMs, int resteEnAttente) {
        // finDeLot must come after every apres of the batch; otherwise it would replace a backoff
        // or suspension deadline with the short cycle.
        if (!lotSansEchec) {
            return;
        }
        // Example: at 1000 with 3 segments left, the next batch is at 6000; with none left, at
        // 61000.
        pasAvantMs = maintenantMs + (resteEnAttente > 0 ? RATTRAPAGE_MS : CYCLE_MS);
    }

    /** Une autre clé a été posée : une suspension pour clé refusée est levée sur-le-champ. */
    public void cleChangee() {
        cleDite = false;
        if (regime == Regime.SUSPENDU_CLE) {
            regime = Regime.ACTIF;
            // A zero deadline lets the very next aEnvoyer call load a batch.
            pasAvantMs = 0L;
            motif = null;
        }
    }

    /** L'état en miroir ; une suspension expirée redevient l'état actif. */
    public Etat etat(long maintenantMs) {
        // ACTIF always reports Etat.ACTIF, even while waiting out the normal cycle before the next
        // batch.
        if (regime == Regime.ACTIF || maintenantMs >= pasAvantMs) {
            return Etat.ACTIF;
        }
        return new Etat(regime, pasAvantMs, echecsPassagers, motif);
    }

    private void attendre(Regime nouveau, long jusquA, String pourquoi) {
        regime = nouveau;
        pasAvantMs = jusquA;
        motif = pourquoi;
        lotSansEchec = false;
    }

    /** 1 min, 2 min, 4 min… puis la butée. */
    static long recul(int echecs) {
        // Dès six échecs la butée est atteinte : le décalage ne va pas plus loin.
        if (echecs >= 6) {
            return RECUL_MAX_MS;
        }
        // Expects echecs of at least 1; apres increments before calling. Example: 1 gives 60000, 2
        // gives 120000, 5 gives 960000. Six would give 1920000, above the 1800000 ceiling.
        return Math.min(RECUL_MAX_MS, CYCLE_MS << (echecs - 1));
    }
}
