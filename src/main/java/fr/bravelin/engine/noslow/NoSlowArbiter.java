/*
 * Judges whether a player moves too fast while using an item, one movement window at a time. The
 * caller computes the window's tick delta and average horizontal speed with windowTickDelta and
 * windowAvgSpeed, then calls onMove. onMove picks an abstention reason, derives the speed limit
 * from the sample's speed scale, and passes both to the player's NoSlowDetector. It can also
 * record the outcome in NoSlowShadowStats. Knockback is kept as a decaying magnitude, merged with
 * kbCombine and tested with kbAbstains.
 */
package fr.bravelin.engine.noslow;

import java.util.Map;

public final class NoSlowArbiter {

    public static final double VANILLA_WALK_SPEED = 0.2159;

    public static final double MAX_LEGIT_USE_SPEED = VANILLA_WALK_SPEED;

    /**
     * Added on top of the scaled walk speed to form the limit in onMove.
     */
    public static final double UNCERTAINTY = 0.03;

    /**
     * Minimum use ticks before moves are judged. abstentionMotive widens it by the tick delta.
     */
    public static final int WINDOW_BURN_IN_TICKS = 10;

    public static final int FLAG_THRESHOLD = 8;

    public static final long MAX_SAMPLE_AGE_MILLIS = 200L;

    /**
     * Windows longer than this many ticks are skipped, since averaging over them would hide short
     * bursts.
     */
    public static final int MAX_TICK_DELTA = 3;

    public static final int EXEMPT_TAIL_TICKS = 40;

    /**
     * Knockback speed is modelled as shrinking by this factor each tick until it reaches
     * KB_NEGLIGIBLE_SPEED. KB_RTT_PAD_TICKS are then added in kbAbstainMillis.
     */
    public static final double KB_DECAY = 0.91;

    public static final double KB_NEGLIGIBLE_SPEED = 0.02;

    public static final int KB_RTT_PAD_TICKS = 40;

        /**
         * Ticks of timestamp slack ignored when kbCombine decays an earlier knockback.
         */
        public static final int KB_CHAIN_JITTER_TICKS = 2;

        public static final int SCALE_MEMORY_TICKS = 30;

        /**
         * Consumables count as finished this many ticks before their listed duration.
         */
        public static final int CONSUMABLE_EXPIRY_MARGIN_TICKS = 2;

    public static final long RESET_GRACE_MILLIS = 500L;

    public static final long JOIN_GRACE_MILLIS = 3000L;

    /**
     * Marks items with no fixed duration, which windowExpired never expires.
     */
    public static final int INDEFINITE_USE = Integer.MAX_VALUE;

    /**
     * Use durations in ticks, keyed by item name. Any item absent from this map makes
     * windowExpired return true, so onMove abstains for it.
     */
    public static final Map<String, Integer> USE_DURATION_TICKS = Map.ofEntries(
            Map.entry("SHIELD", INDEFINITE_USE),
            Map.entry("BOW", INDEFINITE_USE),
            Map.entry("SPYGLASS", INDEFINITE_USE),
            Map.entry("TRIDENT", INDEFINITE_USE),
            Map.entry("APPLE", 32),
            Map.entry("BAKED_POTATO", 32),
            Map.entry("BEEF", 32),
            Map.entry("BEETROOT", 32),
            Map.entry("BEETROOT_SOUP", 32),
            Map.entry("BREAD", 32),
            Map.entry("CARROT", 32),
            Map.entry("CHICKEN", 32),
            Map.entry("CHORUS_FRUIT", 32),
            Map.entry("COD", 32),
            Map.entry("COOKED_BEEF", 32),
            Map.entry("COOKED_CHICKEN", 32),
            Map.entry("COOKED_COD", 32),
            Map.entry("COOKED_MUTTON", 32),
            Map.entry("COOKED_PORKCHOP", 32),
            Map.entry("COOKED_RABBIT", 32),
            Map.entry("COOKED_SALMON", 32),
            Map.entry("COOKIE", 32),
            Map.entry("ENCHANTED_GOLDEN_APPLE", 32),
            Map.entry("GLOW_BERRIES", 32),
            Map.entry("GOLDEN_APPLE", 32),
            Map.entry("GOLDEN_CARROT", 32),
            Map.entry("MELON_SLICE", 32),
            Map.entry("MUSHROOM_STEW", 32),
            Map.entry("MUTTON", 32),
            Map.entry("POISONOUS_POTATO", 32),
            Map.entry("PORKCHOP", 32),
            Map.entry("POTATO", 32),
            Map.entry("PUFFERFISH", 32),
            Map.entry("PUMPKIN_PIE", 32),
            Map.entry("RABBIT", 32),
            Map.entry("RABBIT_STEW", 32),
            Map.entry("ROTTEN_FLESH", 32),
            Map.entry("SALMON", 32),
            Map.entry("SPIDER_EYE", 32),
            Map.entry("SUSPICIOUS_STEW", 32),
            Map.entry("SWEET_BERRIES", 32),
            Map.entry("TROPICAL_FISH", 32),
            Map.entry("POTION", 32),
            Map.entry("MILK_BUCKET", 32),
            Map.entry("OMINOUS_BOTTLE", 32),
            Map.entry("HONEY_BOTTLE", 40),
            Map.entry("DRIED_KELP", 16),
            Map.entry("GOAT_HORN", 140));

    private NoSlowArbiter() {
    }

    /**
     * Ticks between two windows, clamped to [-1, 1000] before the int cast, or 0 when there is no
     * previous window. A result below 1 later yields DELTA_TICK_HORS_BORNES.
     */
    public static int windowTickDelta(final boolean hasPrev, final long tick, final long prevTick) {
        return hasPrev ? (int) Math.max(-1L, Math.min(tick - prevTick, 1000L)) : 0;
    }

    /**
     * Horizontal distance per tick. For example, moving 0.3 in X and 0.4 in Z over 2 ticks gives
     * 0.5 / 2 = 0.25. Deltas below 1 return 0.0, avoiding division by zero.
     */
    public static double windowAvgSpeed(final double prevX, final double prevZ,
                                        final double x, final double z,
                                        final int tickDelta) {
        return tickDelta >= 1 ? Math.hypot(x - prevX, z - prevZ) / tickDelta : 0.0;
    }

    /**
     * Same as the full overload but records no statistics.
     */
    public static NoSlowVerdict onMove(final long now, final double avgSpeed, final int tickDelta,
                                       final boolean clientUseActive, final int clientUseTicks,
                                       final NoSlowUseSample sample,
                                       final double kbMag, final long kbTs, final long graceRemainingMillis,
                                       final NoSlowDetector detector) {
        return onMove(now, avgSpeed, tickDelta, clientUseActive, clientUseTicks, sample,
                kbMag, kbTs, graceRemainingMillis, detector, null);
    }

    public static NoSlowVerdict onMove(final long now, final double avgSpeed, final int tickDelta,
                                       final boolean clientUseActive, final int clientUseTicks,
                                       final NoSlowUseSample sample,
                                       final double kbMag, final long kbTs, final long graceRemainingMillis,
                                       final NoSlowDetector detector,
                                       final NoSlowShadowStats stats) {
        final NoSlowAbstention motif = abstentionMotive(now, tickDelta, clientUseActive, clientUseTicks, sample,
                kbMag, kbTs, graceRemainingMillis);
        final boolean abstain = motif != NoSlowAbstention.AUCUNE;
        // A null sample scales by 1.0, giving a limit of 0.2459. A scale of 1.3 gives 0.2159 × 1.3
        // + 0.03 ≈ 0.3107.
        final double speedScale = sample == null ? 1.0 : sample.speedScale();
        final double limit = VANILLA_WALK_SPEED * speedScale + UNCERTAINTY;

        // The detector always gets a delta of at least 1, even when abstaining for an out-of-range
        // delta. The detector itself clears its buffer on abstention.
        final NoSlowVerdict verdict =
                detector.onMove(avgSpeed, limit, abstain, Math.max(1, tickDelta), FLAG_THRESHOLD);
        // The excess is recorded only for evaluated windows. Buffer maxima and flags are recorded
        // on every call.
        if (stats != null) {
            if (abstain) {
                stats.onAbstention(motif, now);
            } else {
                stats.onEvaluation(avgSpeed - limit, tickDelta, now);
            }
            stats.onVerdict(verdict.buffer(), now);
            if (verdict.flagged()) {
                stats.onFlag(now);
            }
        }
        return verdict;
    }

    /**
     * Checks run in a fixed order and the first match wins. A stale sample is therefore reported
     * as SAMPLE_PERIME even if knockback also applies, and reordering changes which reason the
     * stats count.
     */
    public static NoSlowAbstention abstentionMotive(final long now, final int tickDelta,
                                                    final boolean clientUseActive, final int clientUseTicks,
                                                    final NoSlowUseSample sample,
                                                    final double kbMag, final long kbTs,
                                                    final long graceRemainingMillis) {
        // A negative seq, as in NoSlowUseSample.INACTIVE, counts as no sample at all.
        if (sample == null || sample.seq() < 0L) {
            return NoSlowAbstention.SAMPLE_ABSENT;
        }
        if (!sample.active()) {
            return NoSlowAbstention.SAMPLE_INACTIF;
        }
        if (now - sample.ts() > MAX_SAMPLE_AGE_MILLIS) {
            return NoSlowAbstention.SAMPLE_PERIME;
        }
        if (!clientUseActive) {
            return NoSlowAbstention.FENETRE_CLIENT_FERMEE;
        }

        if (tickDelta < 1 || tickDelta > MAX_TICK_DELTA) {
            return NoSlowAbstention.DELTA_TICK_HORS_BORNES;
        }
        if (windowExpired(sample.item(), clientUseTicks)) {
            return NoSlowAbstention.FENETRE_EXPIREE;
        }
        // Burn-in widens with the delta so the window's oldest tick is also past it. With a delta
        // of 3, both tick counts must exceed 12.
        if (Math.min(sample.activeTicks(), clientUseTicks) <= WINDOW_BURN_IN_TICKS + tickDelta - 1) {
            return NoSlowAbstention.BURN_IN;
        }
        // The exemption tail widens the same way. With a delta of 1, at least 41 ticks must have
        // passed since the last exemption.
        if (sample.ticksSinceExempt() <= EXEMPT_TAIL_TICKS + tickDelta - 1) {
            return NoSlowAbstention.TRAINE_EXEMPTION;
        }
        if (sample.crowded()) {
            return NoSlowAbstention.FOULE;
        }
        if (graceRemainingMillis > 0L) {
            return NoSlowAbstention.GRACE;
        }
        if (kbAbstains(now, kbMag, kbTs, tickDelta)) {
            return NoSlowAbstention.KNOCKBACK;
        }
        return NoSlowAbstention.AUCUNE;
    }

    /**
     * A null item or one missing from USE_DURATION_TICKS counts as expired. Indefinite items never
     * expire.
     */
    static boolean windowExpired(final String item, final int clientUseTicks) {
        final Integer duration = item == null ? null : USE_DURATION_TICKS.get(item);

        if (duration == null) {
            return true;
        }
                if (duration == INDEFINITE_USE) {
            return false;
        }
                // For example, a 32-tick food expires once clientUseTicks exceeds 30.
                return clientUseTicks > duration - CONSUMABLE_EXPIRY_MARGIN_TICKS;
    }

    static boolean kbAbstains(final long now, final double kbMag, final long kbTs, final int tickDelta) {
        if (kbMag <= NoSlowArbiter.KB_NEGLIGIBLE_SPEED) {
            return false;
        }
                // Measured from the window's oldest tick, 50 ms per tick before now, so a window
                // that began before the knockback ended still abstains.
                final long elapsedAtOldestTick =
                now - kbTs - 50L * Math.max(0, tickDelta - 1);
        return elapsedAtOldestTick < kbAbstainMillis(kbMag);
    }

    static long kbAbstainMillis(final double kbMag) {
        if (kbMag <= KB_NEGLIGIBLE_SPEED) {
            return 0L;
        }
        // Ticks for kbMag × 0.91^n to fall to 0.02. For example, 0.4 gives ln(0.05) / ln(0.91) ≈
        // 31.8, rounded up to 32; adding 40 padding ticks gives 72 ticks, or 3600 ms.
        final long decayTicks = (long) Math.ceil(Math.log(KB_NEGLIGIBLE_SPEED / kbMag) / Math.log(KB_DECAY));
        return 50L * (decayTicks + KB_RTT_PAD_TICKS);
    }

    public static NoSlowKb kbCombine(final double newMag, final long newTs,
                                     final double oldMag, final long oldTs,
                                     final boolean additive) {
        // The later timestamp is kept, so abstention runs from the most recent hit.
        final long retainedTs = Math.max(newTs, oldTs);
        if (oldMag <= 0.0) {
            return new NoSlowKb(Math.max(0.0, newMag), retainedTs);
        }

        final long elapsed = newTs - oldTs;
        // A new timestamp at or before the old one counts as zero elapsed, so there is no decay.
        final long elapsedTicks = elapsed <= 0 ? 0 : elapsed / 50L;
        final long decayTicks = Math.max(0L, elapsedTicks - KB_CHAIN_JITTER_TICKS);
        // Example: hits 300 ms apart give 6 − 2 = 4 decay ticks, so an old 0.4 leaves ≈ 0.274. A
        // new 0.3 then gives 0.574 if additive, otherwise 0.3.
        final double residual = oldMag * Math.pow(KB_DECAY, decayTicks);
        final double reserve = additive
                ? Math.max(0.0, newMag) + residual
                : Math.max(newMag, residual);
        return new NoSlowKb(reserve, retainedTs);
    }
}
