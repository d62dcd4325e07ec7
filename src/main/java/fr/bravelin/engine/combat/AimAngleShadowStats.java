package fr.bravelin.engine.combat;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Compteurs d'observatoire du détecteur d'angle de visée : coups vus, coups jugés, flags, abstentions par
 * motif, extrêmes d'angle et d'écart angulaire « vrai », sur une fenêtre de 10 minutes. Séparés de
 * {@link AimAngleDetector}, sans effet sur le verdict.
 */
public final class AimAngleShadowStats {
    /** Fenêtre pleine = 10 minutes. */
    public static final long WINDOW_MILLIS = 600_000L;

    /**
     * values() is read once. Counters are indexed by ordinal, so the array length follows the
     * enum.
     */
    private static final AimAngleAbstention[] MOTIFS = AimAngleAbstention.values();

    /**
     * A value of -1 means not armed. The window starts at the first hit, not at construction.
     */
    private long windowStartMillis = -1L;
    private int coupsVus;
    private int coupsJuges;
    private int flags;
    /**
     * Starting at 0 works because angleToHitbox never returns a negative angle.
     */
    private double angleMax;
    private double angleMin = Double.POSITIVE_INFINITY;
    /**
     * -1 matches the missing-data convention, so the maximum stays -1 if no valid value arrives.
     */
    private double vraiMax = -1D;
    private double vraiMin = Double.POSITIVE_INFINITY;
    private final int[] abstentions = new int[MOTIFS.length];

    /** Coup vu par l'arbitrage (appelé après {@link AimAngleDetector#onHit}, même coup). {@code motif ==
     * AUCUNE} ⇒ le coup a été jugé : {@code angleDeg} entre dans les extrêmes. */
    public void onCoup(AimAngleAbstention motif, double angleDeg, boolean flagged, long nowMillis) {
        if (windowStartMillis < 0L) {
            windowStartMillis = nowMillis;
        }
        coupsVus++;
        if (motif == AimAngleAbstention.AUCUNE) {
            coupsJuges++;
            if (angleDeg > angleMax) {
                angleMax = angleDeg;
            }
            if (angleDeg < angleMin) {
                angleMin = angleDeg;
            }
            if (flagged) {
                flags++;
            }
        } else {
            // Every call increments exactly one of coupsJuges or an abstention slot. The AUCUNE
            // slot is never incremented.
            abstentions[motif.ordinal()]++;
        }
    }

    /** Écart angulaire « vrai » d'un coup jugé. {@code deg < 0} ou non fini signale une donnée manquante ou
     * dégénérée et ne touche pas aux bornes. */
    public void onEcartVrai(double deg) {
        if (deg < 0.0D || !Double.isFinite(deg)) {
            return;
        }
        if (deg > vraiMax) {
            vraiMax = deg;
        }
        if (deg < vraiMin) {
            vraiMin = deg;
        }
    }

    public boolean armed() {
        return windowStartMillis >= 0L;
    }

    public boolean windowElapsed(long nowMillis) {
        return windowStartMillis >= 0L && nowMillis - windowStartMillis >= WINDOW_MILLIS;
    }

    /**
     * Résumé de fenêtre (immuable) — sous forme de texte ({@code text()}) ou de valeurs nommées
     * ({@code valeurs()}), à partir d'une seule source de valeurs.
     */
    public record Summary(int coupsVus, int coupsJuges, int flags, double angleMin, double angleMax, double vraiMin,
                          double vraiMax, double seuilDeg, Map<String, Integer> abstentions, int ecartInvariant,
                          long fenetreMillis) {
        /** Couverture = coups jugés / coups vus ({@code -1} sans coup vu). */
        public double couverture() {
            // -1 avoids a division by zero when no hit was seen.
            if (coupsVus == 0) {
                return -1.0D;
            }
            return (double) coupsJuges / (double) coupsVus;
        }

        /** Champs nommés sur une ligne. */
        public String text() {
            // Locale.ROOT keeps the dot as decimal separator whatever the default locale.
            return String.format(Locale.ROOT,
                    "coupsVus=%d coupsJuges=%d couverture=%.3f flags=%d angle=[%.1f;%.1f] vrai=[%.1f;%.1f]"
                            + " seuil=%.1f ecartInvariant=%d fenetreMillis=%d abstentions=%s",
                    coupsVus, coupsJuges, couverture(), flags, angleMin, angleMax, vraiMin, vraiMax, seuilDeg,
                    ecartInvariant, fenetreMillis, abstentions);
        }

        /** Mêmes valeurs, par nom, dans l'ordre d'insertion. */
        public Map<String, Object> valeurs() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("coupsVus", coupsVus);
            m.put("coupsJuges", coupsJuges);
            m.put("couverture", couverture());
            m.put("flags", flags);
            m.put("angleMin", angleMin);
            m.put("angleMax", angleMax);
            m.put("vraiMin", vraiMin);
            m.put("vraiMax", vraiMax);
            m.put("seuilDeg", seuilDeg);
            m.put("abstentions", abstentions);
            m.put("ecartInvariant", ecartInvariant);
            m.put("fenetreMillis", fenetreMillis);
            return m;
        }
    }

    /** Résume la fenêtre puis la réarme à {@code nowMillis}. L'invariant
     * {@code ecartInvariant == coupsVus - (coupsJuges + Σ abstentions)} vaut {@code 0} par construction. */
    public Summary summaryAndReset(long nowMillis) {
        // Read before the reset below overwrites it.
        long debut = windowStartMillis;
        Map<String, Integer> ventilation = new LinkedHashMap<>();
        int somme = 0;
        for (AimAngleAbstention motif : MOTIFS) {
            // AUCUNE is skipped so that the sum covers abstentions only. ecartInvariant stays 0
            // because each onCoup feeds exactly one of the two counts.
            if (motif == AimAngleAbstention.AUCUNE) {
                continue;
            }
            int n = abstentions[motif.ordinal()];
            ventilation.put(motif.name(), n);
            somme += n;
        }
        // Infinite minimums, which occur when nothing was judged, become -1. In that case angleMax
        // stays 0 and vraiMax stays -1.
        Summary resume = new Summary(coupsVus, coupsJuges, flags,
                Double.isFinite(angleMin) ? angleMin : -1.0D, angleMax,
                Double.isFinite(vraiMin) ? vraiMin : -1.0D, vraiMax, AimAngleArbiter.ANGLE_THRESHOLD_DEG,
                ventilation, coupsVus - (coupsJuges + somme),
                debut < 0L ? 0L : Math.max(0L, nowMillis - debut));
        // After a summary the stats stay armed, even if the window saw no hit.
        windowStartMillis = nowMillis;
        coupsVus = 0;
        coupsJuges = 0;
        flags = 0;
        angleMax = 0.0D;
        angleMin = Double.POSITIVE_INFINITY;
        vraiMax = -1.0D;
        vraiMin = Double.POSITIVE_INFINITY;
        Arrays.fill(abstentions, 0);
        return resume;
    }
}
