package fr.bravelin.engine.xray;

/**
 * Minerai voisin d'un bloc cassé.
 *
 * @param encodedPos     coordonnée encodée du minerai adjacent
 * @param materialName   nom de matériau du minerai adjacent (cf. {@link XrayOreFamily#of})
 * @param airFaces       nombre de faces du minerai exposées à l'air
 */
public record NeighborOre(long encodedPos, String materialName, int airFaces) {}
