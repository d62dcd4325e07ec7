/*
 * Immutable mining counters for one drain period, keyed by ore family, which can be tested for
 * emptiness, summed with another delta and flattened into a key/value map.
 */
package fr.bravelin.engine.xray;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Compteurs de blocs minés depuis le précédent drain, avec pour chaque famille de minerai
 * le sous-compte « masqués ».
 */
public record XrayDelta(int rockMined, int netherrackMined, Map<XrayOreFamily, XrayDelta.OreCount> ores) {

    /**
     * mined counts ores of the family that were broken, and hidden counts those among them that
     * had been remembered as having no air face.
     */
    public record OreCount(int mined, int hidden) {
        static final OreCount ZERO = new OreCount(0, 0);

        OreCount plus(OreCount other) {
            return new OreCount(mined + other.mined, hidden + other.hidden);
        }
    }

    /** Vrai si aucun compteur n'est non nul. */
    public boolean isEmpty() {
        if (rockMined != 0 || netherrackMined != 0) return false;
        for (OreCount count : ores.values()) {
            if (count.mined() != 0 || count.hidden() != 0) return false;
        }
        return true;
    }

    /** Somme des deux deltas, famille par famille. */
    public static XrayDelta merge(XrayDelta a, XrayDelta b) {
        EnumMap<XrayOreFamily, OreCount> merged = new EnumMap<>(XrayOreFamily.class);
        for (XrayOreFamily family : XrayOreFamily.values()) {
            // A family missing from either map counts as zero, so the merged map always holds
            // every family, e.g. DIAMOND (2,1) in a and absent in b gives (2,1).
            merged.put(family, a.ores.getOrDefault(family, OreCount.ZERO).plus(
                b.ores.getOrDefault(family, OreCount.ZERO)));
        }
        return new XrayDelta(a.rockMined + b.rockMined, a.netherrackMined + b.netherrackMined, merged);
    }

    public Map<String, Object> toValuesMap() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("rockMined", rockMined);
        values.put("netherrackMined", netherrackMined);
        // Iterates the enum rather than the map, so every family yields both keys in declaration
        // order (diamondMined, diamondHidden, …) even when it was never mined; the LinkedHashMap
        // keeps rockMined and netherrackMined first.
        for (XrayOreFamily family : XrayOreFamily.values()) {
            OreCount count = ores.getOrDefault(family, OreCount.ZERO);
            values.put(family.payloadKey() + "Mined", count.mined());
            values.put(family.payloadKey() + "Hidden", count.hidden());
        }
        return values;
    }
}
