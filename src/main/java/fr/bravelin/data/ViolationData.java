/*
 * Records one detected violation: its identity, check, level and details, a PlayerContext read
 * from the live Player and PlayerData at construction, and optionally a PacketContext captured
 * when the packet arrived. Analysis fields start as "UNKNOWN" with confidence 0.5 until
 * setAnalysis replaces them. toMap delegates to the static buildMap so the full JSON shape can be
 * produced without Bukkit, while toRemoteMap emits a smaller flat subset. PlayerContext also
 * samples server TPS, first through reflection with cached handles and otherwise through the
 * Bukkit API, capped at 20.
 */
package fr.bravelin.data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

/**
 * Violation avec contexte complet du joueur
 */
public class ViolationData {
    private final String eventId;
    private final long timestamp;
    private final UUID playerUuid;
    private final String playerName;
    private final String checkType;
    private final String checkName;
    private final int violationLevel;
    private final String details;
    private final PlayerContext context;

    // Nul pour une violation sans paquet d'origine.
    private final PacketContext packetContext;

    // Données d'analyse
    private String violationCategory;
    private double confidenceScore;
    private List<String> analysisReasons;

    /**
     * Capture le contexte du joueur au moment de la violation
     */
    public ViolationData(
        Player player,
        String checkType,
        String checkName,
        int violationLevel,
        String details,
        PlayerData data
    ) {
        this(player, checkType, checkName, violationLevel, details, data, null);
    }

    public ViolationData(
        Player player,
        String checkType,
        String checkName,
        int violationLevel,
        String details,
        PlayerData data,
        PacketContext packetContext
    ) {
        // The event id and the wall-clock timestamp are fixed here; PacketContext.toMap later
        // measures its write delay against this same timestamp.
        this.eventId = UUID.randomUUID().toString();
        this.timestamp = System.currentTimeMillis();
        this.playerUuid = player.getUniqueId();
        this.playerName = player.getName();
        this.checkType = checkType;
        this.checkName = checkName;
        this.violationLevel = violationLevel;
        this.details = details;

        // Capturer le contexte complet
        this.context = new PlayerContext(player, data);
        // Null when the violation has no originating packet; buildMap then switches contextSource
        // to the post-hoc label.
        this.packetContext = packetContext;

        // Neutral defaults that serialize until setAnalysis is called.
        this.analysisReasons = new ArrayList<>();
        this.confidenceScore = 0.5;
        this.violationCategory = "UNKNOWN";
    }

    /**
     * Définit les résultats d'analyse
     */
    public void setAnalysis(String category, double confidence, List<String> reasons) {
        this.violationCategory = category;
        // Clamps to the range 0 to 1; for example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        this.confidenceScore = Math.min(1.0, Math.max(0.0, confidence));
        // The reasons are copied into a new list, so later changes to the caller's list do not
        // show up here, and null becomes an empty list.
        this.analysisReasons = reasons != null ? new ArrayList<>(reasons) : new ArrayList<>();
    }

    /**
     * Convertit en Map pour JSON
     */
    public Map<String, Object> toMap() {
        // The player context is converted again on every call, so each result holds a freshly
        // built nested map.
        return buildMap(
            eventId,
            timestamp,
            playerUuid.toString(),
            playerName,
            checkType,
            checkName,
            violationLevel,
            details,
            context.toMap(),
            packetContext,
            violationCategory,
            confidenceScore,
            analysisReasons
        );
    }

    /**
     * Construction pure de la représentation JSON, sans accès à Bukkit.
     */
    static Map<String, Object> buildMap(
        String eventId,
        long timestamp,
        String playerUuid,
        String playerName,
        String checkType,
        String checkName,
        int violationLevel,
        String details,
        Map<String, Object> postHocContext,
        PacketContext packetContext,
        String violationCategory,
        double confidenceScore,
        List<String> analysisReasons
    ) {
        // A plain HashMap, so key order in the output is not fixed, unlike the ordered map from
        // PacketContext.toMap.
        Map<String, Object> map = new HashMap<>();
        map.put("eventId", eventId);
        map.put("timestamp", timestamp);
        map.put("playerUuid", playerUuid);
        map.put("playerName", playerName);
        map.put("checkType", checkType);
        map.put("checkName", checkName);
        map.put("violationLevel", violationLevel);
        map.put("details", details);
        // contextSource records which capture was available: "packet" when a packet context
        // exists, "post-hoc" otherwise. The post-hoc map is included in both cases.
        map.put("contextSource", packetContext != null ? PacketContext.SOURCE : PlayerContext.SOURCE);
        map.put("context", postHocContext);

        // Le champ reste absent pour une violation sans paquet d'origine.
        if (packetContext != null) {
            map.put("packetContext", packetContext.toMap(timestamp));
        }

        // Category and confidence appear both at the top level and inside the nested analysis map
        // under different key names.
        map.put("analysisCategory", violationCategory);
        map.put("confidence", confidenceScore);

        Map<String, Object> analysisMap = new HashMap<>();
        analysisMap.put("category", violationCategory);
        analysisMap.put("confidenceScore", confidenceScore);
        // The list passed in is stored as-is, so toMap exposes the object's own reasons list.
        analysisMap.put("reasons", analysisReasons);
        map.put("analysis", analysisMap);

        return map;
    }

    /**
     * Convertit en Map pour Backend distant (version simplifiée)
     */
    public Map<String, Object> toRemoteMap() {
        // Remote payload leaves out checkName, both context maps and the analysis reasons.
        Map<String, Object> map = new HashMap<>();
        map.put("eventId", eventId);
        map.put("timestamp", timestamp);
        map.put("playerUuid", playerUuid.toString());
        map.put("playerName", playerName);
        map.put("checkType", checkType);
        map.put("violationLevel", violationLevel);
        map.put("details", details);
        map.put("analysisCategory", violationCategory);
        map.put("confidence", confidenceScore);
        return map;
    }

    // === GETTERS ===

    public String getEventId() {
        return eventId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getCheckType() {
        return checkType;
    }

    public String getCheckName() {
        return checkName;
    }

    public int getViolationLevel() {
        return violationLevel;
    }

    public String getDetails() {
        return details;
    }

    public PlayerContext getContext() {
        return context;
    }

    // Peut être nul.
    public PacketContext getPacketContext() {
        return packetContext;
    }

    public String getViolationCategory() {
        return violationCategory;
    }

    public double getConfidenceScore() {
        return confidenceScore;
    }

    public List<String> getAnalysisReasons() {
        // Returns the internal list itself, so changes made by a caller alter this violation's
        // reasons.
        return analysisReasons;
    }

    /**
     * Contexte complet du joueur au moment de la violation
     */
    public static class PlayerContext {

        /** Le champ {@code source} réservé au contexte relu sur l'état courant du joueur. */
        public static final String SOURCE = "post-hoc";

        /**
         * Every value is read once in the constructor; nothing updates it afterwards.
         */
        private final long capturedAtMillis;
        private final Location location;
        private final double deltaX;
        private final double deltaY;
        private final double deltaZ;
        private final double lastDeltaY;
        private final boolean onGround;
        private final boolean wasOnGround;
        private final int airTicks;
        private final double horizontalDistance;
        private final Map<String, Integer> potionEffects;
        private final String mainHandItem;
        private final String offHandItem;
        private final boolean inWater;
        private final boolean inLava;
        private final boolean inVehicle;
        private final boolean flying;
        private final boolean gliding;
        private final int ping;
        private final double tps;

        // Résolus une seule fois puis mis en cache pour les captures suivantes.
        private static volatile Field champRecentTps;
        /**
         * Static and volatile so that reflection handles resolved in one capture are visible to
         * later captures on any thread. Once sansServeurInterne is set, reflection is skipped for
         * good.
         */
        private static volatile Object serveurInterne;
        private static volatile boolean sansServeurInterne;

        public PlayerContext(Player player, PlayerData data) {
            this.capturedAtMillis = System.currentTimeMillis();
            // Cloned so that later movement of the player does not change the recorded position.
            this.location = player.getLocation().clone();
            this.deltaX = data.getDeltaX();
            this.deltaY = data.getDeltaY();
            this.deltaZ = data.getDeltaZ();
            this.lastDeltaY = data.getLastDeltaY();
            this.onGround = data.isOnGround();
            this.wasOnGround = data.wasOnGround();
            this.airTicks = data.getAirTicks();
            this.horizontalDistance = data.getHorizontalDistance();

            // Effets de potion
            this.potionEffects = new HashMap<>();
            for (PotionEffect effect : player.getActivePotionEffects()) {
                // Keyed by effect type name, with the amplifier as value.
                potionEffects.put(effect.getType().getName(), effect.getAmplifier());
            }

            // Items équipés
            this.mainHandItem = player.getInventory().getItemInMainHand().getType().name();
            this.offHandItem = player.getInventory().getItemInOffHand().getType().name();

            // État du joueur
            this.inWater = player.isInWater();
            // Lava is detected when the name of the block material at the player's location
            // contains "LAVA".
            this.inLava = player.getLocation().getBlock().getType().name().contains("LAVA");
            this.inVehicle = player.isInsideVehicle();
            this.flying = player.isFlying();
            this.gliding = player.isGliding();

            // Ping (latence)
            this.ping = player.getPing();

            // TPS (ticks par seconde du serveur)
            this.tps = calculateTPS();
        }

        private double calculateTPS() {
            // After a missing member has been recorded, every capture goes straight to the Bukkit
            // API fallback.
            if (!sansServeurInterne) {
                try {
                    Field champ = champRecentTps;
                    Object serveur = serveurInterne;
                    // On first use, calls getServer on the Bukkit server object and reads its
                    // public recentTps field; both handles are cached only after both lookups
                    // succeed.
                    if (champ == null || serveur == null) {
                        // Accès réflexif pour compatibilité multi-versions
                        Object server = Bukkit.getServer();
                        serveur = server.getClass().getMethod("getServer").invoke(server);
                        champ = serveur.getClass().getField("recentTps");
                        serveurInterne = serveur;
                        champRecentTps = champ;
                    }

                    double[] recentTps = (double[]) champ.get(serveur);
                    // Only the first entry of the array is used, and it is capped at 20.
                    return Math.min(20.0, recentTps[0]);
                } catch (NoSuchMethodException | NoSuchFieldException absent) {
                    // Membre absent sur ce serveur : inutile de réessayer, repli sur l'API.
                    sansServeurInterne = true;
                } catch (Exception e) {
                    // Échec ponctuel : un nouvel essai aura lieu à la prochaine capture.
                    return 20.0;
                }
            }
            // Repli sur l'API Bukkit.
            return tpsDeLApi(() -> Bukkit.getServer().getTPS());
        }

        /**
         * 20 TPS si l'API est indisponible ou rend une valeur invalide.
         */
        static double tpsDeLApi(Supplier<double[]> api) {
            // Takes a Supplier so the fallback rules can run without a server. A null or empty
            // array, or a non-finite first value, gives 20.0; 19.7 stays 19.7; 21.3 becomes 20.0;
            // any Throwable from the supplier also gives 20.0.
            try {
                double[] tps = api.get();
                if (tps == null || tps.length <= 0 || !Double.isFinite(tps[0])) {
                    return 20.0;
                }

                return Math.min(20.0, tps[0]);
            } catch (Throwable indisponible) {
                return 20.0;
            }
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("source", SOURCE);
            map.put("capturedAtMillis", capturedAtMillis);
            map.put("x", location.getX());
            map.put("y", location.getY());
            map.put("z", location.getZ());
            // The world name is read from the cloned location when the map is built, not at
            // capture time.
            map.put("world", location.getWorld().getName());
            map.put("deltaX", deltaX);
            map.put("deltaY", deltaY);
            map.put("deltaZ", deltaZ);
            map.put("lastDeltaY", lastDeltaY);
            map.put("onGround", onGround);
            map.put("wasOnGround", wasOnGround);
            map.put("airTicks", airTicks);
            map.put("horizontalDistance", horizontalDistance);
            // The potion map field itself is put into the result, not a copy.
            map.put("potionEffects", potionEffects);
            map.put("mainHandItem", mainHandItem);
            map.put("offHandItem", offHandItem);
            map.put("inWater", inWater);
            map.put("inLava", inLava);
            map.put("inVehicle", inVehicle);
            map.put("flying", flying);
            map.put("gliding", gliding);
            map.put("ping", ping);
            map.put("tps", tps);
            return map;
        }

        // Getters
        public Location getLocation() { return location; }
        public double getDeltaY() { return deltaY; }
        public boolean isOnGround() { return onGround; }
        public int getAirTicks() { return airTicks; }
        public int getPing() { return ping; }
        public double getTps() { return tps; }
    }
}
