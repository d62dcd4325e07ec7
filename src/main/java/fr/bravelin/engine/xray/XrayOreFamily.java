package fr.bravelin.engine.xray;

import java.util.Map;
import java.util.Set;

/**
 * Cartographie nom de matériau → famille canonique de minerai, et reconnaissance des roches
 * ordinaires. Logique statique pure sur des noms de matériaux.
 */
public enum XrayOreFamily {
    /**
     * Declaration order sets the iteration order of the EnumMaps and the key order of
     * XrayDelta.toValuesMap.
     */
    DIAMOND(true, "diamond"),
    ANCIENT_DEBRIS(true, "debris"),
    EMERALD(true, "emerald"),
    GOLD(false, "gold"),
    IRON(false, "iron"),
    REDSTONE(false, "redstone"),
    LAPIS(false, "lapis"),
    COAL(false, "coal"),
    COPPER(false, "copper");

    private final boolean precious;
    private final String payloadKey;

    XrayOreFamily(boolean precious, String payloadKey) {
        this.precious = precious;
        this.payloadKey = payloadKey;
    }

    /** Minerai précieux (diamant, débris, émeraude). */
    public boolean isPrecious() {
        return precious;
    }

    /** Préfixe des clés {@code <key>Mined} et {@code <key>Hidden} du payload. */
    public String payloadKey() {
        return payloadKey;
    }

    /**
     * Keys are exact Material.name() strings: lookup is case-sensitive, any unlisted name yields
     * null, and a null name throws NullPointerException, since Map.ofEntries maps reject null
     * lookups.
     */
    private static final Map<String, XrayOreFamily> BY_MATERIAL = Map.ofEntries(
        Map.entry("DIAMOND_ORE", DIAMOND),
        Map.entry("DEEPSLATE_DIAMOND_ORE", DIAMOND),
        Map.entry("ANCIENT_DEBRIS", ANCIENT_DEBRIS),
        Map.entry("EMERALD_ORE", EMERALD),
        Map.entry("DEEPSLATE_EMERALD_ORE", EMERALD),
        Map.entry("GOLD_ORE", GOLD),
        Map.entry("DEEPSLATE_GOLD_ORE", GOLD),
        Map.entry("NETHER_GOLD_ORE", GOLD),
        Map.entry("IRON_ORE", IRON),
        Map.entry("DEEPSLATE_IRON_ORE", IRON),
        Map.entry("REDSTONE_ORE", REDSTONE),
        Map.entry("DEEPSLATE_REDSTONE_ORE", REDSTONE),
        Map.entry("LAPIS_ORE", LAPIS),
        Map.entry("DEEPSLATE_LAPIS_ORE", LAPIS),
        Map.entry("COAL_ORE", COAL),
        Map.entry("DEEPSLATE_COAL_ORE", COAL),
        Map.entry("COPPER_ORE", COPPER),
        Map.entry("DEEPSLATE_COPPER_ORE", COPPER)
    );

    /** Famille du minerai pour ce nom de matériau, ou {@code null} si ce n'en est pas un. */
    public static XrayOreFamily of(String materialName) {
        return BY_MATERIAL.get(materialName);
    }

    /**
     * A name that is neither an ore nor listed here is not counted at all; contains(null) throws,
     * as with the ore map.
     */
    private static final Set<String> OVERWORLD_ROCKS = Set.of(
        "STONE", "DEEPSLATE", "TUFF", "GRANITE", "DIORITE", "ANDESITE"
    );

    /**
     * NETHER_GOLD_ORE is counted as gold and never as Nether rock, because onBlockBroken checks
     * the ore family first.
     */
    private static final Set<String> NETHER_ROCKS = Set.of(
        "NETHERRACK", "BLACKSTONE", "BASALT"
    );

    /** Roche ordinaire de l'Overworld. */
    public static boolean isOverworldRock(String materialName) {
        return OVERWORLD_ROCKS.contains(materialName);
    }

    /** Roche ordinaire du Nether. */
    public static boolean isNetherRock(String materialName) {
        return NETHER_ROCKS.contains(materialName);
    }
}
