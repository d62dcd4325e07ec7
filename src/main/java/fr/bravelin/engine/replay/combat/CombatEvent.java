/*
 * Defines a closed set of combat event records that each write themselves into a flat JsonObject
 * with short keys, plus a static factory that rebuilds them. Each writeTo puts the type tag under
 * "t" first, then the record's fields, then "ts". fromJson reads "t" and "ts" up front and
 * switches on the tag to call the matching constructor. For rot, pos and vg, missing keys fall
 * back to the same defaults as the convenience constructors; every other type needs all its keys
 * present. An unknown tag ends in IllegalArgumentException.
 */
package fr.bravelin.engine.replay.combat;

import com.google.gson.JsonObject;

import fr.bravelin.engine.noslow.NoSlowKb;

/**
 * Événement de combat sérialisé en JSON à clés courtes :
 * t=type — ts=horodatage — autres clés selon le type.
 * <ul>
 *   <li>{@code rot} : yaw — pitch — tk=tick — ab=abstain</li>
 *   <li>{@code pos} : x/y/z, g=onGround — tk=tick — usq=séquence d'utilisation — cua/cut=utilisation active côté client / ticks d'utilisation — kbm/kbts=magnitude et ts du kb — gr=ms de grâce de vélocité restantes</li>
 *   <li>{@code atk} : id=ID de l'entité cible — tk=tick</li>
 *   <li>{@code swg} : tk=tick</li>
 *   <li>{@code vel} : vx/vy/vz, ab=abstain</li>
 *   <li>{@code vg} : m=force de la grâce</li>
 *   <li>{@code us} : sq=séquence d'utilisation — ac=actif — it=item (absent si null) — at=activeTicks — ss=speedScale — te=ticksSinceExempt — cr=crowded</li>
 *   <li>{@code use} : item — a=action</li>
 *   <li>{@code inv} : slot — item — a=action</li>
 *   <li>{@code veh} : seul ts</li>
 *   <li>{@code ent} : id=ID de l'entité, nx/ny/nz=coin minimal de l'AABB, xx/xy/xz=coin maximal de l'AABB</li>
 *   <li>{@code pong} : id=identifiant, st=ts d'envoi</li>
 * </ul>
 */
public sealed interface CombatEvent {

    record Rot(float yaw, float pitch, long tick, boolean abstain, long ts) implements CombatEvent {
        /** Commodité — tick inconnu (-1), abstain à vrai. */
        public Rot(float yaw, float pitch, long ts) { this(yaw, pitch, -1L, true, ts); }

        public String type() { return "rot"; }
        /**
         * Writes tk and ab even when they hold the convenience values -1 and true, so a read-back
         * gives the same values whether the keys were written or left out.
         */
        public void writeTo(JsonObject o) {
            o.addProperty("t", "rot");
            o.addProperty("yaw", yaw);
            o.addProperty("pitch", pitch);
            o.addProperty("tk", tick);
            o.addProperty("ab", abstain);
            o.addProperty("ts", ts);
        }
    }

    /**
     * The short constructor and fromJson both take kbTs from NoSlowKb.NONE.ts() when there is no
     * knockback data, so both paths give the same "no kb" timestamp.
     */
    record Pos(double x, double y, double z, boolean onGround, long tick,
               long useSeq, boolean clientUseActive, int clientUseTicks,
               double kbMag, long kbTs,
               long graceRemainingMillis, long ts) implements CombatEvent {
        /** Commodité — tick et séquence inconnus (-1), pas d'utilisation, kb vierge, pas de grâce. */
        public Pos(double x, double y, double z, boolean onGround, long ts) {
            this(x, y, z, onGround, -1L, -1L, false, 0, 0, NoSlowKb.NONE.ts(), 0L, ts);
        }

        public String type() { return "pos"; }
        /**
         * All twelve components are written on every call. Only x, y, z, g and ts are required on
         * read, so the extra keys can be left out of hand-built objects.
         */
        public void writeTo(JsonObject o) {
            o.addProperty("t", "pos");
            o.addProperty("x", x);
            o.addProperty("y", y);
            o.addProperty("z", z);
            o.addProperty("g", onGround);
            o.addProperty("tk", tick);
            o.addProperty("usq", useSeq);
            o.addProperty("cua", clientUseActive);
            o.addProperty("cut", clientUseTicks);
            o.addProperty("kbm", kbMag);
            o.addProperty("kbts", kbTs);
            o.addProperty("gr", graceRemainingMillis);
            o.addProperty("ts", ts);
        }
    }

    /**
     * Unlike rot and pos, fromJson reads tk here without a has check, so an atk object must carry
     * its tick.
     */
    record Attack(int targetEntityId, long tick, long ts) implements CombatEvent {
        public String type() { return "atk"; }
        public void writeTo(JsonObject o) {
            o.addProperty("t", "atk");
            o.addProperty("id", targetEntityId);
            o.addProperty("tk", tick);
            o.addProperty("ts", ts);
        }
    }

    record Swing(long tick, long ts) implements CombatEvent {
        public String type() { return "swg"; }
        public void writeTo(JsonObject o) {
            o.addProperty("t", "swg");
            o.addProperty("tk", tick);
            o.addProperty("ts", ts);
        }
    }

    /**
     * abstain has no default here: fromJson reads "ab" unconditionally, whereas Rot falls back to
     * true when it is missing.
     */
    record Velocity(double vx, double vy, double vz, boolean abstain, long ts) implements CombatEvent {
        public String type() { return "vel"; }
        public void writeTo(JsonObject o) {
            o.addProperty("t", "vel");
            o.addProperty("vx", vx);
            o.addProperty("vy", vy);
            o.addProperty("vz", vz);
            o.addProperty("ab", abstain);
            o.addProperty("ts", ts);
        }
    }

    /** Début de la grâce de vélocité ; m = force de la grâce. */
    record VelGrace(double m, long ts) implements CombatEvent {
        /** Commodité — force nulle. */
        public VelGrace(long ts) { this(0, ts); }
        public String type() { return "vg"; }
        /**
         * fromJson falls back to 0 when "m" is missing, which matches the one-argument
         * constructor.
         */
        public void writeTo(JsonObject o) {
            o.addProperty("t", "vg");
            o.addProperty("m", m);
            o.addProperty("ts", ts);
        }
    }

    /**
     * The send timestamp goes under "st", separate from the event's own "ts", so both survive a
     * round trip.
     */
    record Pong(int id, long sentTs, long ts) implements CombatEvent {
        public String type() { return "pong"; }
        public void writeTo(JsonObject o) {
            o.addProperty("t", "pong");
            o.addProperty("id", id);
            o.addProperty("st", sentTs);
            o.addProperty("ts", ts);
        }
    }

    /** Boîte englobante (coins min/max) d'une entité à l'instant {@code ts}. */
    record EntityPos(int entityId,
                     double minX, double minY, double minZ,
                     double maxX, double maxY, double maxZ,
                     long ts) implements CombatEvent {
        public String type() { return "ent"; }
        /**
         * Min corner keys start with n and max corner keys with x. fromJson passes nx, ny, nz, xx,
         * xy, xz to the constructor in that same order, so swapping any pair here would invert the
         * box on reload.
         */
        public void writeTo(JsonObject o) {
            o.addProperty("t", "ent");
            o.addProperty("id", entityId);
            o.addProperty("nx", minX);
            o.addProperty("ny", minY);
            o.addProperty("nz", minZ);
            o.addProperty("xx", maxX);
            o.addProperty("xy", maxY);
            o.addProperty("xz", maxZ);
            o.addProperty("ts", ts);
        }
    }

    /**
     * item and a are required on read; fromJson calls getAsString on both with no presence check.
     */
    record Use(String item, String action, long ts) implements CombatEvent {
        public String type() { return "use"; }
        public void writeTo(JsonObject o) {
            o.addProperty("t", "use");
            o.addProperty("item", item);
            o.addProperty("a", action);
            o.addProperty("ts", ts);
        }
    }

    record Inv(int slot, String item, String action, long ts) implements CombatEvent {
        public String type() { return "inv"; }
        public void writeTo(JsonObject o) {
            o.addProperty("t", "inv");
            o.addProperty("slot", slot);
            o.addProperty("item", item);
            o.addProperty("a", action);
            o.addProperty("ts", ts);
        }
    }

    /** État d'utilisation d'item (noslow) ; l'item n'est écrit que s'il n'est pas null. */
    record UseState(long seq, boolean active, String item, int activeTicks,
                    double speedScale, int ticksSinceExempt, boolean crowded, long ts) implements CombatEvent {
        public String type() { return "us"; }
        public void writeTo(JsonObject o) {
            o.addProperty("t", "us");
            o.addProperty("sq", seq);
            o.addProperty("ac", active);
            // Leaving the key out for a null item keeps the object compact. fromJson treats both a
            // missing "it" and a JSON null "it" as a null item.
            if (item != null) o.addProperty("it", item);
            o.addProperty("at", activeTicks);
            o.addProperty("ss", speedScale);
            o.addProperty("te", ticksSinceExempt);
            o.addProperty("cr", crowded);
            o.addProperty("ts", ts);
        }
    }

    /** Événement véhicule, sans autre donnée que l'horodatage. */
    record Veh(long ts) implements CombatEvent {
        public String type() { return "veh"; }
        public void writeTo(JsonObject o) {
            o.addProperty("t", "veh");
            o.addProperty("ts", ts);
        }
    }

    /**
     * Returns the same tag that writeTo stores under "t" and that fromJson switches on, so the
     * three must stay in step when a type is added.
     */
    String type();

    /**
     * Satisfied by each record's own ts component accessor; no record declares it explicitly.
     */
    long ts();

    /**
     * Adds properties to the caller's object rather than building a new one, so keys already on o
     * with the same names are overwritten.
     */
    void writeTo(JsonObject o);

    static CombatEvent fromJson(JsonObject o) {
        // Gson's get returns null for an absent member, so an object without "t" or "ts" fails
        // here with a NullPointerException before any type-specific parsing.
        String t = o.get("t").getAsString();
        long ts = o.get("ts").getAsLong();
        // Example: {"t":"rot","yaw":90,"pitch":-10,"ts":1000} has no tk or ab, so the rot branch
        // yields Rot(90, -10, -1, true, 1000), equal to new Rot(90f, -10f, 1000).
        return switch (t) {
            // clés optionnelles absentes → valeurs par défaut.
            case "rot" -> new Rot(o.get("yaw").getAsFloat(), o.get("pitch").getAsFloat(),
                o.has("tk") ? o.get("tk").getAsLong() : -1L,
                o.has("ab") ? o.get("ab").getAsBoolean() : true, ts);
            // "cua" uses && instead of a ternary: an absent key short-circuits to false without
            // calling getAsBoolean.
            case "pos" -> new Pos(o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble(),
                o.get("g").getAsBoolean(), o.has("tk") ? o.get("tk").getAsLong() : -1L,
                o.has("usq") ? o.get("usq").getAsLong() : -1L,
                o.has("cua") && o.get("cua").getAsBoolean(), o.has("cut") ? o.get("cut").getAsInt() : 0,
                o.has("kbm") ? o.get("kbm").getAsDouble() : 0,
                o.has("kbts") ? o.get("kbts").getAsLong() : NoSlowKb.NONE.ts(),
                o.has("gr") ? o.get("gr").getAsLong() : 0L, ts);
            case "atk" -> new Attack(o.get("id").getAsInt(), o.get("tk").getAsLong(), ts);
            case "swg" -> new Swing(o.get("tk").getAsLong(), ts);
            case "vel" -> new Velocity(o.get("vx").getAsDouble(), o.get("vy").getAsDouble(),
                o.get("vz").getAsDouble(), o.get("ab").getAsBoolean(), ts);
            // Only "m" is optional; the type and timestamp were already read above.
            case "vg" -> new VelGrace(o.has("m") ? o.get("m").getAsDouble() : 0, ts);
            // Every key except "it" is mandatory here, so a us object written by writeTo always
            // round-trips, but a hand-built one missing sq, ac, at, ss, te or cr fails.
            case "us" -> new UseState(o.get("sq").getAsLong(), o.get("ac").getAsBoolean(),
                o.has("it") && !o.get("it").isJsonNull() ? o.get("it").getAsString() : null,
                o.get("at").getAsInt(), o.get("ss").getAsDouble(), o.get("te").getAsInt(),
                o.get("cr").getAsBoolean(), ts);
            case "pong" -> new Pong(o.get("id").getAsInt(), o.get("st").getAsLong(), ts);
            case "ent" -> new EntityPos(o.get("id").getAsInt(),
                o.get("nx").getAsDouble(), o.get("ny").getAsDouble(), o.get("nz").getAsDouble(),
                o.get("xx").getAsDouble(), o.get("xy").getAsDouble(), o.get("xz").getAsDouble(), ts);
            // Veh carries nothing beyond the timestamp already read, so no further keys are
            // consulted.
            case "veh" -> new Veh(ts);
            case "use" -> new Use(o.get("item").getAsString(), o.get("a").getAsString(), ts);
            case "inv" -> new Inv(o.get("slot").getAsInt(), o.get("item").getAsString(), o.get("a").getAsString(), ts);
            // Any tag not listed above, including one with different case, lands here and aborts
            // the whole read with the tag in the message.
            default -> throw new IllegalArgumentException("type d'event combat inconnu: " + t);
        };
    }
}
