package fr.bravelin.engine.scaffold;

public final class ScaffoldArbiter {

    /** Positions distinctes par tick atteignables en vanilla. */
    public static final int VANILLA_MAX_DISTINCT_POSITIONS_PER_TICK = 1;
    /** Positions distinctes à partir desquelles un tick compte dans la série de débit. */
    public static final int FLAG_MIN_DISTINCT_POSITIONS = 3;
    /** Ticks consécutifs en dépassement avant signalement du débit. */
    public static final int FLAG_STREAK = 2;
    /** Positions distinctes d'un tick signalées immédiatement. */
    public static final int BLATANT_DISTINCT_POSITIONS = 6;
    /** Plafond des positions suivies par tick. */
    public static final int MAX_TRACKED_POSITIONS_PER_TICK = 8;
    /** Violations consécutives du curseur avant signalement. */
    public static final int CURSOR_FLAG_STREAK = 2;
    /** Violations consécutives du plan de face avant signalement. */
    public static final int FACE_FLAG_STREAK = 3;

    /** Tolérance du curseur hors de [0, 1] sur chaque axe. */
    public static final double CURSOR_EPSILON = 0.5;
    /** Tolérance par axe du plan de face, 1/64 bloc. */
    public static final double FACE_PLANE_EPSILON = 1.0 / 64.0;
    /** Âge maximal d'une pose en attente pour être évaluée. */
    public static final long PENDING_PLACE_MAX_AGE_MILLIS = 150L;
    public static final long AGAINST_MUTATION_QUIET_MILLIS = 2000L;
    public static final int MUTATION_TRACKER_CAPACITY = 4096;
    public static final long RESET_GRACE_MILLIS = 500L;
    public static final long JOIN_GRACE_MILLIS = 3000L;

    /** Décision du filtre appliqué à un paquet de pose. */
    public enum PacketGate { ABSTAIN, GRACE_RESET, PROCESS }

    public static final int PLATFORM_UNKNOWN = 0;
    public static final int PLATFORM_MODERN_JAVA = 1;
    public static final int PLATFORM_LEGACY_JAVA = 2;
    public static final int PLATFORM_BEDROCK = 3;

    /**
     * Order matters. Bedrock abstains even in grace, and grace or exemption is checked before
     * platform and enablement, so legacy or unknown clients in grace get GRACE_RESET.
     */
    public static PacketGate gatePlacePacket(int platform, boolean graceOrExempt, boolean checkEnabled) {
        if (platform == PLATFORM_BEDROCK) return PacketGate.ABSTAIN;
        if (graceOrExempt) return PacketGate.GRACE_RESET;
        if (platform != PLATFORM_MODERN_JAVA || !checkEnabled) return PacketGate.ABSTAIN;
        return PacketGate.PROCESS;
    }

    private ScaffoldArbiter() {
    }

    /** Transmet la pose au détecteur de débit. */
    public static ScaffoldVerdict onPlacePacket(long combatTick, long encodedPos,
                                                PlaceRateDetector placeRate) {
        return placeRate.onPlace(combatTick, encodedPos);
    }

    // Par ordinal de face : axe normal (0=X, 1=Y, 2=Z) et coordonnée de son plan dans le bloc.
    private static final int[] FACE_AXIS = {1, 1, 2, 2, 0, 0};
    /**
     * Example: ordinals 0 and 1 lie on Y at planes 0 and 1, and ordinals 4 and 5 lie on X.
     */
    private static final double[] FACE_PLANE = {0.0, 1.0, 0.0, 1.0, 0.0, 1.0};

    public static ScaffoldVerdict onPlaceEvaluated(
        PendingPlace pending,
        boolean replaceClickForm,
        boolean againstUnitCubeSupport,
        boolean againstMutatedRecently,
        long ageNanos,
        ScaffoldDetector detector
    ) {
        // Forme de clic remplaçable ou pose trop ancienne : rien d'évaluable, on réarme.
        if (replaceClickForm || ageNanos > PENDING_PLACE_MAX_AGE_MILLIS * 1_000_000L) {
            // The age is in nanoseconds: 150 ms is 150,000,000 ns, and exactly that age is still
            // evaluated.
            detector.reset();
            return ScaffoldVerdict.NONE;
        }
        // NaN compares false in outOfUnitRange and would pass every range test, so non-finite
        // cursors are rejected here and both series are reset.
        if (!Double.isFinite(pending.cursorX())
            || !Double.isFinite(pending.cursorY())
            || !Double.isFinite(pending.cursorZ())) {
            detector.reset();
            return ScaffoldVerdict.NONE;
        }

        // Curseur hors du bloc, à l'epsilon près.
        boolean cursorViolation = outOfUnitRange(pending.cursorX(), CURSOR_EPSILON)
            || outOfUnitRange(pending.cursorY(), CURSOR_EPSILON)
            || outOfUnitRange(pending.cursorZ(), CURSOR_EPSILON);
        // With CURSOR_EPSILON 0.5, each axis is accepted in [-0.5, 1.5].
        if (cursorViolation) {
            // Une violation du curseur interrompt la série de face.
            detector.onFaceLegit();
            int streak = detector.onCursorViolation();
            if (detector.cursorRising()) {
                return new ScaffoldVerdict(true, ScaffoldVerdict.Motif.CURSOR_RANGE,
                    streak, 0, pending.cursorX(), pending.cursorY(), pending.cursorZ(), pending.faceOrdinal());
            }
            return ScaffoldVerdict.NONE;
        }
        detector.onCursorLegit();

        // This also range-checks the face ordinal. It must run before FACE_AXIS is indexed, or an
        // unknown face would throw.
        if (!s3Applicable(pending, againstUnitCubeSupport, againstMutatedRecently)) {
            detector.onFaceLegit();
            return ScaffoldVerdict.NONE;
        }

        int face = pending.faceOrdinal();
        double[] cursor = {pending.cursorX(), pending.cursorY(), pending.cursorZ()};
        int axis = FACE_AXIS[face];
        // Example: for face 0 with plane 0.0, cursor y = 0.02 exceeds 1/64 = 0.015625 and is a
        // violation, while 0.01 is not.
        boolean faceViolation = Math.abs(cursor[axis] - FACE_PLANE[face]) > FACE_PLANE_EPSILON;
        // Axes tangents : le curseur doit rester dans le bloc, à l'epsilon près.
        for (int i = 0; i < 3 && !faceViolation; i++) {
            if (i == axis) continue;
            // Tangent axes must stay in [-1/64, 1 + 1/64], which is much tighter than the cursor
            // check.
            faceViolation = cursor[i] < -FACE_PLANE_EPSILON || cursor[i] > 1.0 + FACE_PLANE_EPSILON;
        }

        if (faceViolation) {
            int streak = detector.onFaceViolation();
            if (detector.faceRising()) {
                return new ScaffoldVerdict(true, ScaffoldVerdict.Motif.FACE_PLANE,
                    streak, 0, pending.cursorX(), pending.cursorY(), pending.cursorZ(), face);
            }
            return ScaffoldVerdict.NONE;
        }
        detector.onFaceLegit();
        return ScaffoldVerdict.NONE;
    }

    /**
     * Le contrôle du plan de face ne s'applique que si l'indicateur « inside block » est connu et
     * faux, contre un support cube unitaire non muté récemment, et pour une face connue.
     */
    public static boolean s3Applicable(
        PendingPlace pending,
        boolean againstUnitCubeSupport,
        boolean againstMutatedRecently
    ) {
        int face = pending.faceOrdinal();
        return pending.insideBlockPresent()
            && !pending.insideBlockValue()
            && againstUnitCubeSupport
            && !againstMutatedRecently
            && face >= 0 && face < FACE_AXIS.length;
    }

    private static boolean outOfUnitRange(double value, double epsilon) {
        return value < -epsilon || value > 1.0 + epsilon;
    }
}
