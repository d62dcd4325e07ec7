/*
 * Tracks one expected horizontal displacement window at a time. open records the expected speed
 * and direction at capture time, and armerTransaction records the transaction id to wait for.
 * sample feeds each movement tick and keeps the largest horizontal step between consecutive known
 * positions. confirmApplied marks the window applied once resolved ids reach the armed one.
 * tryEvaluate passes that maximum to VelocityDetector once the window has waited long enough, has
 * enough samples and has enough ticks after application. Windows expire 800 ms after capture. An
 * abstention at open or at any sample closes the window without a verdict.
 */
package fr.bravelin.engine.transaction;

public final class VelocityBracket {


    public static final double INPUT_MAX = 0.45;

    public static final double FIRST_TICK_EPSILON = 0.05;

    public static final double MIN_EXPECTED_HORIZONTAL = 0.55;

    public static final long RESET_GRACE_MS = 500L;

    public static final long JOIN_GRACE_MS = 3_000L;

    public static final int FLAG_THRESHOLD = 4;

    public static final long MIN_WINDOW_MS = 150L;

    public static final long MAX_WINDOW_MS = 800L;

    public static final int MIN_SAMPLE_DELTAS = 3;

    public static final int MIN_TICKS_AFTER_APPLIED = 2;

    private final VelocityDetector detector = new VelocityDetector();
    private boolean hasLastKnown;
    private double lastKnownX;
    private double lastKnownY;
    private double lastKnownZ;

    private boolean active;
    private double expectedH;
    private double recoilDirX;
    private double recoilDirZ;
    private long captureMillis;
    private boolean appliedAfter;
    private boolean abstain;
    private double observedMaxH;

    private int ticksObserved;
    private int ticksAfterApplied;

    public static final int AUCUNE_TRANSACTION = 0;

    /**
     * For example, expectedH 0.5 is below 0.55, and a capture 400 ms after a movement reset is
     * within the 500 ms grace; either alone abstains.
     */
    public static boolean shouldAbstainAtCapture(double expectedH, boolean envExempt, long captureMillis,
                                                 long lastMovementResetMillis, long joinTime) {
        return expectedH < MIN_EXPECTED_HORIZONTAL || envExempt
                || captureMillis - lastMovementResetMillis <= RESET_GRACE_MS
                || captureMillis - joinTime <= JOIN_GRACE_MS;
    }

    public void open(double expectedH, double dirX, double dirZ, long captureMillis,
                     boolean abstainNow) {
        this.active = true;
        this.expectedH = expectedH;
        this.recoilDirX = dirX;
        this.recoilDirZ = dirZ;
        this.captureMillis = captureMillis;
        this.appliedAfter = false;
        this.abstain = abstainNow;
        this.observedMaxH = 0.0;
        this.ticksObserved = 0;
        this.ticksAfterApplied = 0;
    }

    public void sample(boolean hasPosition, double x, double y, double z,
                       boolean abstainThisSample, long now) {
        // Non-finite coordinates are treated as missing, so they neither count toward observedMaxH
        // nor replace the last known position.
        if (hasPosition && (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))) {
            hasPosition = false;
        }
        if (active) {
            if (now - captureMillis > MAX_WINDOW_MS) {
                active = false;
            } else {
                if (abstainThisSample) {
                    abstain = true;
                }
                // Ticks count even without a position, so the sample minimum can be met with no
                // displacement measured.
                ticksObserved++;
                if (appliedAfter) {
                    ticksAfterApplied++;
                }
                // The last known position survives between windows, so the first step in a window
                // is measured from a position taken before open.
                if (hasPosition && hasLastKnown) {
                    double dh = Math.hypot(x - lastKnownX, z - lastKnownZ);
                    if (dh > observedMaxH) {
                        observedMaxH = dh;
                    }
                }
            }
        }
        if (hasPosition) {
            lastKnownX = x;
            lastKnownY = y;
            lastKnownZ = z;
            hasLastKnown = true;
        }
    }


    /**
     * 0 means nothing armed. open doesn't clear it, so an id armed for a previous window stays in
     * force until armerTransaction is called again.
     */
    private int transactionAttendue = AUCUNE_TRANSACTION;

    public void armerTransaction(int id) {
        this.transactionAttendue = id;
    }

    public void confirmApplied(int minResolvedId) {
        if (transactionAttendue == AUCUNE_TRANSACTION) {
            return;
        }
        // With decreasing ids, armed 9 is applied once the smallest resolved id is 9 or lower; a
        // smallest of 10 is not yet enough.
        if (minResolvedId <= transactionAttendue) {
            appliedAfter = true;
        }
    }

    /**
     * Returns null while still waiting, after expiry or on abstention. Expiry is checked first, so
     * a late call closes the window even when it was applied.
     */
    public VelocityVerdict tryEvaluate(long now) {
        if (!active) {
            return null;
        }
        if (now - captureMillis > MAX_WINDOW_MS) {
            active = false;
            return null;
        }
        if (!appliedAfter) {
            return null;
        }
        if (now - captureMillis < MIN_WINDOW_MS) {
            return null;
        }
        if (ticksObserved < MIN_SAMPLE_DELTAS) {
            return null;
        }
        if (ticksAfterApplied < MIN_TICKS_AFTER_APPLIED) {
            return null;
        }
        // The window closes before the abstain check, so an abstained window ends without touching
        // the detector's buffer.
        active = false;
        if (abstain) {
            return null;
        }
        return detector.onFirstTickDisplacement(expectedH, observedMaxH,
                INPUT_MAX, FIRST_TICK_EPSILON, FLAG_THRESHOLD);
    }

    public boolean isActive() {
        return active;
    }

    public double recoilDirX() {
        return recoilDirX;
    }

    public double recoilDirZ() {
        return recoilDirZ;
    }

    public double expectedH() {
        return expectedH;
    }

    public boolean hasLastKnownPosition() {
        return hasLastKnown;
    }

    public double lastKnownX() {
        return lastKnownX;
    }

    public double lastKnownY() {
        return lastKnownY;
    }

    public double lastKnownZ() {
        return lastKnownZ;
    }
}
