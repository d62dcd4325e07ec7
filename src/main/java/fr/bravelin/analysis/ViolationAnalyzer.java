/*
 * Classifies a flagged violation into a category with a confidence between 0 and 1.
 * analyzeViolation tests the player's recent-effect states in a fixed priority order, and the
 * first match returns at once; otherwise it falls back to a history-based clear-violation verdict.
 * calculateConfidenceScore scales that confidence by server TPS, ping and violation history.
 * generateAnalysisReport renders the analysis and the score as alert text. The intended order of
 * calls is analyze, then score, then report.
 */
package fr.bravelin.analysis;

import fr.bravelin.data.PlayerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Système d'analyse intelligent des violations
 * Identifie les faux positifs légitimes et les patterns suspects
 */
public class ViolationAnalyzer {
    
    // ═══════════════════════════════════════════════════════════════════════════════════════════════════
    // ENUMS & CLASSES
    // ═══════════════════════════════════════════════════════════════════════════════════════════════════
    
    public enum ViolationCategory {
        // Faux positifs connus
        WIND_CHARGE_EFFECT("Wind Charge effect", true),
        KNOCKBACK_EFFECT("Knockback/Velocity effect", true),
        ELYTRA_LANDING("Elytra landing transition", true),
        MACE_SMASH("Mace smash attack", true),
        BLOCK_PLACEMENT("Block placement/scaffolding", true),
        LAG_SPIKE("Server lag spike (low TPS)", true),
        PING_SPIKE("High ping/packet loss", true),
        PORTAL_TRANSITION("Nether/End portal transition", true),
        BOAT_EXIT("Boat/vehicle exit", true),
        
        // Patterns suspects nécessitant analyse
        SUSPICIOUS_PATTERN("Suspicious pattern detected", false),
        UNUSUAL_FOR_PLAYER("Unusual for this player baseline", false),
        MULTI_CHECK_CASCADE("Multi-check violation cascade", false),
        IMPOSSIBLE_PHYSICS("Impossible physics", false),
        
        // Violations claires
        CLEAR_VIOLATION("Clear violation pattern", false),
        REPEATED_VIOLATION("Repeated violation (player trend)", false),
        MULTI_PLAYER_SYNC("Multi-player synchronized cheat", false);
        
        /**
         * label is the text printed in reports; isLikelyFalsePositive is true for the nine
         * known-false-positive constants and false for the rest.
         */
        public final String label;
        public final boolean isLikelyFalsePositive;
        
        ViolationCategory(String label, boolean isLikelyFalsePositive) {
            this.label = label;
            this.isLikelyFalsePositive = isLikelyFalsePositive;
        }
    }
    
    /**
     * Analyse complète d'une violation
     */
    public static class ViolationAnalysis {
        public final ViolationCategory category;
        public final double confidence; // 0.0-1.0
        public final List<String> reasons;
        public final Map<String, Object> metadata;
        
        public ViolationAnalysis(ViolationCategory category, double confidence, List<String> reasons) {
            this.category = category;
            // Clamps out-of-range input, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
            this.confidence = Math.min(1.0, Math.max(0.0, confidence));
            // The caller's list reference is stored as is, so any later change to that list shows
            // up in reasons and in toString.
            this.reasons = reasons;
            this.metadata = new HashMap<>();
        }
        
        public void addMetadata(String key, Object value) {
            metadata.put(key, value);
        }
        
        public boolean isLikelyFalsePositive() {
            // Both conditions must hold. ELYTRA_LANDING at 0.70 qualifies, but the same category
            // at exactly 0.6 does not. Every exempt branch of analyzeViolation sets 0.70 or more,
            // so each of its results counts as a likely false positive.
            return category.isLikelyFalsePositive && confidence > 0.6;
        }
        
        @Override
        public String toString() {
            // %.0f rounds, so a confidence of 0.85 prints as "85%".
            return String.format(
                "[%s] (confidence: %.0f%%) - %s",
                category.name(),
                confidence * 100,
                String.join("; ", reasons)
            );
        }
    }
    
    // ═══════════════════════════════════════════════════════════════════════════════════════════════════
    // ANALYSE PRINCIPALE
    // ═══════════════════════════════════════════════════════════════════════════════════════════════════
    
    /**
     * Analyse une violation et retourne un profil de catégorie et confiance
     */
    public static ViolationAnalysis analyzeViolation(
            Player player,
            PlayerData data,
            String checkType) {
        
        List<String> reasons = new ArrayList<>();
        // These defaults survive unless an exempt branch returns early or the violation history
        // raises the confidence.
        double confidence = 0.5; // Confiance par défaut
        ViolationCategory category = ViolationCategory.CLEAR_VIOLATION;
        
        // ── Vérifications d'exempts ──────────────────────────────────────────────────────────────────
        
        // Velocity effect
        if (data.isWaitingForVelocity()) {
            // Each check returns on its first match with a single reason, so order decides the
            // category. A player waiting for velocity who also just used a mace is reported as
            // KNOCKBACK_EFFECT at 0.95, never MACE_SMASH.
            reasons.add("Velocity effect active");
            category = ViolationCategory.KNOCKBACK_EFFECT;
            confidence = 0.95;
            return new ViolationAnalysis(category, confidence, reasons);
        }
        
        // Wind charge / high velocity
        if (hasRecentHighVelocity(data)) {
            // The test reads the velocity currently stored in data, not a time window, despite the
            // "recent" wording.
            reasons.add("Recent high velocity detected");
            category = ViolationCategory.WIND_CHARGE_EFFECT;
            confidence = 0.85;
            return new ViolationAnalysis(category, confidence, reasons);
        }
        
        // Mace smash
        if (data.hasRecentlyUsedMace()) {
            reasons.add("Recent mace usage");
            category = ViolationCategory.MACE_SMASH;
            confidence = 0.80;
            return new ViolationAnalysis(category, confidence, reasons);
        }
        
        // Block placement / scaffolding
        if (data.hasRecentlyPlacedBlock()) {
            reasons.add("Recent block placement detected");
            category = ViolationCategory.BLOCK_PLACEMENT;
            confidence = 0.75;
            return new ViolationAnalysis(category, confidence, reasons);
        }
        
        // Elytra landing
        if (data.hasRecentlyChangedArmor() || (data.getAirTicks() > 20 && data.getDeltaY() < -0.5)) {
            // Triggers on an armor change alone or on a sustained fall, for example airTicks 25
            // with deltaY -0.8. A fall of 20 air ticks or fewer does not qualify.
            reasons.add("Possible elytra landing pattern");
            category = ViolationCategory.ELYTRA_LANDING;
            confidence = 0.70;
            return new ViolationAnalysis(category, confidence, reasons);
        }
        
        // Riptide
        if (data.hasRecentlyUsedRiptide()) {
            reasons.add("Recent riptide usage");
            // Riptide reuses the knockback category but with a lower confidence than an active
            // velocity effect.
            category = ViolationCategory.KNOCKBACK_EFFECT;
            confidence = 0.80;
            return new ViolationAnalysis(category, confidence, reasons);
        }
        
        // ── Analyse de pattern ───────────────────────────────────────────────────────────────────────
        
        // Analyser les violations historiques
        int violationCount = data.getTotalViolations();
        // Only counts above 50 change the confidence: 101 or more gives 0.65, 51 to 100 gives
        // 0.55, and anything else keeps 0.5. The outer check adds nothing to these branches.
        if (violationCount > 0) {
            if (violationCount > 100) {
                reasons.add("High total violation count");
                confidence = 0.65;
            } else if (violationCount > 50) {
                reasons.add("Moderate violation history");
                confidence = 0.55;
            }
        }
        
        // Vérifier les patterns physiques (heuristiques simplifiées)
        analyzeByCheckType(checkType, data, reasons);
        
        // Reaching here means the category is still CLEAR_VIOLATION, so isLikelyFalsePositive is
        // false. The reasons added by analyzeByCheckType only annotate the report and change
        // neither the category nor the confidence.
        return new ViolationAnalysis(category, confidence, reasons);
    }
    
    /**
     * Analyse par type de check
     */
    private static void analyzeByCheckType(String checkType, PlayerData data, List<String> reasons) {
        // Matching is by substring, and FLY is tested first, so a type containing both words takes
        // the fly branch. checkType must not be null, or contains throws.
        if (checkType.contains("FLY")) {
            if (data.getAirTicks() < 5) {
                reasons.add("Very few air ticks (just jumped)");
            }
            if (data.getDeltaY() < -0.5) {
                reasons.add("Falling/descending motion");
            }
        } else if (checkType.contains("SPEED")) {
            if (data.getTicksSinceJump() < 5) {
                reasons.add("Recent jump detected");
            }
            // For example, a horizontal distance of 0.5 while rising with deltaY 0.2 adds the
            // jump-boost reason.
            if (data.getHorizontalDistance() > 0.4 && data.getDeltaY() > 0) {
                reasons.add("Speed during ascent (jump boost)");
            }
        }
    }
    
    /**
     * Vérifie si la vélocité du joueur est anormalement haute (wind charge, etc.)
     */
    private static boolean hasRecentHighVelocity(PlayerData data) {
        double velocityX = data.getVelocityX();
        double velocityY = data.getVelocityY();
        double velocityZ = data.getVelocityZ();
        
        // The horizontal magnitude combines X and Z. For example, vx 0.5 and vz 0.4 give
        // sqrt(0.41) ≈ 0.64, which is above 0.6, so the method returns true even though Y is low.
        double horizontalVel = Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
        
        return velocityY > 0.5 || horizontalVel > 0.6; // Core velocity thresholds
    }
    
    // ═══════════════════════════════════════════════════════════════════════════════════════════════════
    // SCORE DE CONFIANCE
    // ═══════════════════════════════════════════════════════════════════════════════════════════════════
    
    /**
     * Calcule un score global de confiance basé sur toutes les analyses et données
     */
    public static double calculateConfidenceScore(
            ViolationAnalysis analysis,
            Player player,
            PlayerData data,
            double serverTps) {
        
        // All adjustments below multiply this value, so their effects compound.
        double score = analysis.confidence;
        
        // Ajustement basé sur le TPS
        if (serverTps < 15.0) {
            // Tiers are exclusive: below 15 TPS applies 0.7, from 15 up to below 18 applies 0.85,
            // and 18 or more leaves the score unchanged. For example, 0.85 at 14 TPS with 250 ms
            // ping gives 0.85 × 0.7 × 0.8 = 0.476.
            score *= 0.7; // Lag important = moins confiant
        } else if (serverTps < 18.0) {
            score *= 0.85;
        }
        
        // Ajustement basé sur le ping
        int ping = player.getPing();
        if (ping > 200) {
            score *= 0.8; // Ping très élevé = moins confiant
        } else if (ping > 100) {
            score *= 0.9;
        }
        
        // Ajustement basé sur l'historique
        int totalViolations = data.getTotalViolations();
        if (totalViolations > 50) {
            // This is the only factor above 1 and can push the score past 1.0, for example 0.95 ×
            // 1.1 = 1.045, which the final clamp cuts to 1.0. Counts from 3 to 50 leave the score
            // unchanged.
            score *= 1.1; // Plus il y a de violations = plus confiant
        } else if (totalViolations < 3) {
            score *= 0.9; // Violations rares = plus d'incertitude
        }
        
        return Math.min(1.0, Math.max(0.0, score));
    }
    
    /**
     * Génère un texte d'analyse formaté pour les alertes
     */
    public static String generateAnalysisReport(
            ViolationAnalysis analysis,
            Player player,
            double tps,
            double confidenceScore) {
        
        StringBuilder sb = new StringBuilder();
        sb.append("📊 VIOLATION ANALYSIS\n");
        sb.append("├─ Category: ").append(analysis.category.label).append("\n");
        // The raw category confidence is printed beside the adjusted overall score, so a reader
        // can see how much TPS, ping and history moved it.
        sb.append("├─ Category Confidence: ").append(String.format("%.0f%%", analysis.confidence * 100)).append("\n");
        sb.append("├─ Overall Confidence: ").append(String.format("%.0f%%", confidenceScore * 100)).append("\n");
        sb.append("├─ TPS: ").append(String.format("%.1f", tps)).append("\n");
        // Ping is read again here, so it may differ from the value calculateConfidenceScore used.
        sb.append("├─ Ping: ").append(player.getPing()).append("ms\n");
        
        if (!analysis.reasons.isEmpty()) {
            sb.append("├─ Reasons:\n");
            for (String reason : analysis.reasons) {
                sb.append("│  └─ ").append(reason).append("\n");
            }
        }
        
        // The verdict line comes only from the category and its own confidence; the overall
        // confidenceScore passed in does not affect it.
        if (analysis.isLikelyFalsePositive()) {
            sb.append("└─ ⚠️ LIKELY FALSE POSITIVE\n");
        } else {
            sb.append("└─ ✓ Likely real violation\n");
        }
        
        return sb.toString();
    }
}
