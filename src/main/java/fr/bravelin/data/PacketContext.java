/*
 * Snapshot of one incoming packet at the moment a violation is flagged: its kind and receipt time,
 * an optional position, rotation and ground flag, and ages measured from the player's join, last
 * movement reset and last velocity, plus a label for the client platform. The public factories
 * read those timings from PlayerData, and all of them end in the package-private of, which
 * computes the ages and the label. The compact constructor then neutralises non-finite
 * coordinates. toMap emits a flat map that shares many keys with the post-hoc player context and
 * sets to null the values a packet cannot supply.
 */
package fr.bravelin.data;

import fr.bravelin.packets.MovementUpdate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contexte d'une violation capturé au moment de la réception du paquet,
 * par opposition à {@link ViolationData.PlayerContext} qui est relu plus tard sur le joueur.
 */
public record PacketContext(
    String packetKind,
    long capturedAtMillis,
    boolean hasPosition,
    double x,
    double y,
    double z,
    boolean hasRotation,
    float yaw,
    float pitch,
    boolean hasGroundFlag,
    boolean onGround,
    boolean geometrieForgee,
    long clientTick,
        long sinceJoinMillis,
        long sinceMovementResetMillis,
    long sinceVelocityMillis,
    String clientPlatform
) {

    /** Le champ {@code source} réservé aux événements capturés au paquet. */
    public static final String SOURCE = "packet";

    /** Valeur codée au lieu de {@code null} : un long primitif ne peut pas porter l'absence. */
    public static final long JAMAIS = Long.MIN_VALUE;

    /**
     * Labels for packetKind. ofMovement always uses KIND_MOUVEMENT, while the position, rotation
     * and state factories take the kind from their caller.
     */
    public static final String KIND_MOUVEMENT = "mouvement";
    public static final String KIND_ATTAQUE = "attaque";
    public static final String KIND_SWING = "swing";
    public static final String KIND_MINAGE = "minage";
    public static final String KIND_POSE = "pose";
    public static final String KIND_TRANSACTION = "transaction";
    public static final String KIND_SLOT = "slot";

    /**
     * Une position ou une rotation non finie ({@code NaN}/∞) est remise à zéro et marquée
     * absente ; {@code geometrieForgee} indique alors pourquoi.
     */
    public PacketContext {
        // Only fields flagged as present are checked, so the zeros passed by ofRotation or ofState
        // never count as forged. Example: hasPosition true with y = NaN makes positionForgee true,
        // so hasPosition becomes false, x, y and z become 0.0, geometrieForgee becomes true, and
        // toMap then writes null for x, y and z.
        boolean positionForgee = hasPosition
            && !(Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z));
        boolean rotationForgee = hasRotation && !(Float.isFinite(yaw) && Float.isFinite(pitch));

        if (positionForgee) {
            hasPosition = false;
            x = 0.0;
            y = 0.0;
            z = 0.0;
        }

        if (rotationForgee) {
            hasRotation = false;
            yaw = 0.0F;
            pitch = 0.0F;
        }

        // A true value passed in is kept. Every factory here passes false, so within this code
        // only the finiteness checks above set the flag.
        geometrieForgee = geometrieForgee || positionForgee || rotationForgee;
    }

    /**
     * Reads the timing fields from PlayerData at call time. The package-private overload takes the
     * same values as plain numbers, so a context can be built without a PlayerData instance.
     */
    public static PacketContext ofMovement(MovementUpdate update, PlayerData data) {
        return ofMovement(
            update,
            data.getCombatTick(),
            data.getJoinTime(),
            data.getLastMovementResetMillis(),
            data.getLastVelocityTime(),
            data.getMiningPlatform()
        );
    }

    static PacketContext ofMovement(
        MovementUpdate update,
        long clientTick,
        long joinTime,
        long lastMovementResetMillis,
        long lastVelocityMillis,
        int miningPlatform
    ) {
        // Only movement updates carry a ground flag. The other factories pass hasGroundFlag false,
        // so their onGround is serialized as null.
        return of(
            KIND_MOUVEMENT,
            update.receivedAtMillis(),
            update.hasPosition(),
            update.x(),
            update.y(),
            update.z(),
            update.hasRotation(),
            update.yaw(),
            update.pitch(),
            update.carriesGroundFlag(),
            update.onGround(),
            clientTick,
            joinTime,
            lastMovementResetMillis,
            lastVelocityMillis,
            miningPlatform
        );
    }

    /**
     * Position-only context: rotation and ground flag are marked absent, and the zero yaw and
     * pitch are ignored.
     */
    public static PacketContext ofPosition(String packetKind, double x, double y, double z, long receivedAtMillis, PlayerData data) {
        return of(packetKind, receivedAtMillis, true, x, y, z, false, 0f, 0f, false, false, data);
    }

    public static PacketContext ofRotation(String packetKind, float yaw, float pitch, long receivedAtMillis, PlayerData data) {
        return of(packetKind, receivedAtMillis, false, 0, 0, 0, true, yaw, pitch, false, false, data);
    }

    public static PacketContext ofState(String packetKind, long receivedAtMillis, PlayerData data) {
        return of(packetKind, receivedAtMillis, false, 0, 0, 0, false, 0f, 0f, false, false, data);
    }

    private static PacketContext of(
        String packetKind,
        long receivedAtMillis,
        boolean hasPosition,
        double x,
        double y,
        double z,
        boolean hasRotation,
        float yaw,
        float pitch,
        boolean hasGroundFlag,
        boolean onGround,
        PlayerData data
    ) {
        return of(
            packetKind,
            receivedAtMillis,
            hasPosition,
            x,
            y,
            z,
            hasRotation,
            yaw,
            pitch,
            hasGroundFlag,
            onGround,
            data.getCombatTick(),
            data.getJoinTime(),
            data.getLastMovementResetMillis(),
            data.getLastVelocityTime(),
            data.getMiningPlatform()
        );
    }

    static PacketContext of(
        String packetKind,
        long receivedAtMillis,
        boolean hasPosition,
        double x,
        double y,
        double z,
        boolean hasRotation,
        float yaw,
        float pitch,
        boolean hasGroundFlag,
        boolean onGround,
        long clientTick,
        long joinTime,
        long lastMovementResetMillis,
        long lastVelocityMillis,
        int miningPlatform
    ) {
        // geometrieForgee always starts false here; the compact constructor raises it when a
        // coordinate is not finite. The three ages are measured from the packet's receipt time,
        // not from the current time.
        return new PacketContext(
            packetKind,
            receivedAtMillis,
            hasPosition,
            x,
            y,
            z,
            hasRotation,
            yaw,
            pitch,
            hasGroundFlag,
            onGround,
            false,
            clientTick,
            age(receivedAtMillis, joinTime),
            age(receivedAtMillis, lastMovementResetMillis),
            age(receivedAtMillis, lastVelocityMillis),
            platformLabel(miningPlatform)
        );
    }

    /**
     * A reference time of zero or below means the event never happened and yields JAMAIS rather
     * than a huge age. Examples: now 10000 and then 8000 give 2000; then 0 gives JAMAIS; a then
     * later than now gives a negative age.
     */
    static long age(long nowMillis, long thenMillis) {
        return thenMillis <= 0L ? JAMAIS : nowMillis - thenMillis;
    }

    private static String platformLabel(int miningPlatform) {
        // Any platform code other than the three known constants is labelled "inconnue".
        return switch (miningPlatform) {
            case PlayerData.MINING_PLATFORM_MODERN_JAVA -> "java-moderne";
            case PlayerData.MINING_PLATFORM_LEGACY_JAVA -> "java-ancien";
            case PlayerData.MINING_PLATFORM_BEDROCK -> "bedrock";
            default -> "inconnue";
        };
    }

    public Map<String, Object> toMap(long violationTimestampMillis) {
        // LinkedHashMap keeps insertion order, so the serialized keys always come out in the order
        // written below.
        Map<String, Object> map = new LinkedHashMap<>();

        map.put("source", SOURCE);
        map.put("packet", packetKind);
        map.put("capturedAtMillis", capturedAtMillis);
        // Delay between receiving the packet and stamping the violation; for example, a violation
        // timestamp of 1500 and a capture at 1200 give 300 ms.
        map.put("retardEcritureMillis", violationTimestampMillis - capturedAtMillis);

        // Absent geometry is written as null, not as the zeroed field values, so a real 0.0
        // coordinate stays distinguishable from missing data.
        map.put("x", hasPosition ? x : null);
        map.put("y", hasPosition ? y : null);
        map.put("z", hasPosition ? z : null);
        map.put("yaw", hasRotation ? yaw : null);
        map.put("pitch", hasRotation ? pitch : null);
        map.put("onGround", hasGroundFlag ? onGround : null);
        map.put("geometrieForgee", geometrieForgee);

        map.put("clientTick", clientTick);
        map.put("sinceJoinMillis", sinceJoinMillis);
        map.put("sinceMovementResetMillis", sinceMovementResetMillis);
        map.put("sinceVelocityMillis", sinceVelocityMillis);
        map.put("clientPlatform", clientPlatform);

        // Keys that only the post-hoc player context can fill are present with null values, so
        // readers find them in this map too.
        map.put("deltaX", null);
        map.put("deltaY", null);
        map.put("deltaZ", null);
        map.put("wasOnGround", null);
        map.put("airTicks", null);
        map.put("potionEffects", null);
        map.put("mainHandItem", null);
        map.put("offHandItem", null);
        map.put("inWater", null);
        map.put("inLava", null);
        map.put("inVehicle", null);
        map.put("flying", null);
        map.put("gliding", null);
        map.put("ping", null);
        map.put("tps", null);
        map.put("world", null);

        return map;
    }
}
