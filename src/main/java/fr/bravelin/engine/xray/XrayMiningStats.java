package fr.bravelin.engine.xray;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compteurs de minage d'un joueur : roches, netherrack et minerais par famille, avec le
 * sous-compte des minerais qui n'avaient aucune face à l'air quand un bloc voisin a été cassé.
 * Aucune dépendance Bukkit : que des noms de matériaux et des positions encodées.
 */
public final class XrayMiningStats {

    /** Nombre maximal de positions de minerais mémorisées (les plus anciennes sont évincées). */
    public static final int REVEALED_LRU_CAP = 512;

    /**
     * With access order off, eviction drops the position memorised first, not the one least
     * recently looked up; the cap of 512 bounds memory per player.
     */
    private final LinkedHashMap<Long, Boolean> revealedOres = new LinkedHashMap<>(
            128, 0.75f, false) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
            return size() > REVEALED_LRU_CAP;
        }
    };
    private long worldToken = Long.MIN_VALUE;
    private int rockMined;
    private int netherrackMined;
    private final EnumMap<XrayOreFamily, int[]> oreCounts = new EnumMap<>(XrayOreFamily.class);

    /**
     * @param worldToken     jeton du monde du bloc — changer de monde purge les positions mémorisées.
     * @param encodedPos     position encodée (DigTarget.encode) du bloc cassé.
     * @param materialName   nom de matériau du bloc cassé (Material.name()).
     * @param neighbors      minerais voisins du bloc cassé.
     */
    public synchronized void onBlockBroken(long worldToken, long encodedPos, String materialName,
                                           List<NeighborOre> neighbors) {
        // Encoded positions carry no world, so positions memorised in the previous world are
        // dropped rather than matched against the same coordinates elsewhere.
        if (worldToken != this.worldToken) {
            this.worldToken = worldToken;
            revealedOres.clear();
        }
        XrayOreFamily family = XrayOreFamily.of(materialName);
        if (family != null) {
            // remove both tests and consumes the mark, so one memorised ore is counted as hidden
            // at most once.
            boolean hidden = revealedOres.remove(encodedPos) != null;
            // Index 0 counts mined ores and index 1 the hidden subset, so hidden never exceeds
            // mined.
            int[] counts = oreCounts.computeIfAbsent(family, f -> new int[2]);
            counts[0]++;
            if (hidden) counts[1]++;
        } else if (XrayOreFamily.isOverworldRock(materialName)) {
            rockMined++;
        } else if (XrayOreFamily.isNetherRock(materialName)) {
            netherrackMined++;
        }
        // Un minerai voisin sans face à l'air est mémorisé : s'il est miné ensuite, il compte comme masqué.
        if (family == null) {
            for (NeighborOre neighbor : neighbors) {
                if (XrayOreFamily.of(neighbor.materialName()) != null && neighbor.airFaces() == 0) {
                    revealedOres.put(neighbor.encodedPos(), Boolean.TRUE);
                }
            }
        }
    }

    /** Renvoie les compteurs accumulés depuis le précédent drain et les remet à zéro. */
    public synchronized XrayDelta drainDelta() {
        EnumMap<XrayOreFamily, XrayDelta.OreCount> ores = new EnumMap<>(XrayOreFamily.class);
        for (var entry : oreCounts.entrySet()) {
            ores.put(entry.getKey(), new XrayDelta.OreCount(entry.getValue()[0], entry.getValue()[1]));
        }
        XrayDelta delta = new XrayDelta(rockMined, netherrackMined, ores);
        rockMined = 0;
        netherrackMined = 0;
        oreCounts.clear();
        return delta;
    }
}
