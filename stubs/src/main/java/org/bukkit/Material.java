// Stand-in de l'API Paper/Bukkit (org.bukkit.Material), pas la vraie : les matériaux que le plug-in
// nomme et ceux qu'un test pose, chacun avec sa forme (bloc plein, bloc non opaque, bloc sans
// collision, objet).
package org.bukkit;

/**
 * Only a small subset of Bukkit's constants is declared here, so Material.valueOf with a name
 * absent from this list, such as CAVE_AIR, throws IllegalArgumentException, while Bukkit returns a
 * constant.
 */
public enum Material {
    AIR(Forme.VIDE),
    STONE(Forme.PLEIN),
    DEEPSLATE(Forme.PLEIN),
    TUFF(Forme.PLEIN),
    GRANITE(Forme.PLEIN),
    DIORITE(Forme.PLEIN),
    ANDESITE(Forme.PLEIN),
    DIRT(Forme.PLEIN),
    GRASS_BLOCK(Forme.PLEIN),
    OAK_PLANKS(Forme.PLEIN),
    COAL_ORE(Forme.PLEIN),
    DEEPSLATE_COAL_ORE(Forme.PLEIN),
    IRON_ORE(Forme.PLEIN),
    DEEPSLATE_IRON_ORE(Forme.PLEIN),
    COPPER_ORE(Forme.PLEIN),
    DEEPSLATE_COPPER_ORE(Forme.PLEIN),
    GOLD_ORE(Forme.PLEIN),
    DEEPSLATE_GOLD_ORE(Forme.PLEIN),
    NETHER_GOLD_ORE(Forme.PLEIN),
    REDSTONE_ORE(Forme.PLEIN),
    DEEPSLATE_REDSTONE_ORE(Forme.PLEIN),
    LAPIS_ORE(Forme.PLEIN),
    DEEPSLATE_LAPIS_ORE(Forme.PLEIN),
    DIAMOND_ORE(Forme.PLEIN),
    DEEPSLATE_DIAMOND_ORE(Forme.PLEIN),
    EMERALD_ORE(Forme.PLEIN),
    DEEPSLATE_EMERALD_ORE(Forme.PLEIN),
    ANCIENT_DEBRIS(Forme.PLEIN),
    HAY_BLOCK(Forme.PLEIN),
    PACKED_ICE(Forme.PLEIN),
    BLUE_ICE(Forme.PLEIN),
    RESPAWN_ANCHOR(Forme.PLEIN),
    PISTON(Forme.PLEIN),
    STICKY_PISTON(Forme.PLEIN),
    GLASS(Forme.NON_OPAQUE),
    ICE(Forme.NON_OPAQUE),
    FROSTED_ICE(Forme.NON_OPAQUE),
    SLIME_BLOCK(Forme.NON_OPAQUE),
    HONEY_BLOCK(Forme.NON_OPAQUE),
    BARRIER(Forme.NON_OPAQUE),
    CHEST(Forme.NON_OPAQUE),
    HOPPER(Forme.NON_OPAQUE),
    PISTON_HEAD(Forme.NON_OPAQUE),
    STONE_BRICK_STAIRS(Forme.NON_OPAQUE),
    WHITE_BED(Forme.NON_OPAQUE),
    RED_BED(Forme.NON_OPAQUE),
    MOVING_PISTON(Forme.SANS_COLLISION),
    WATER(Forme.SANS_COLLISION),
    LAVA(Forme.SANS_COLLISION),
    COBWEB(Forme.SANS_COLLISION),
    SWEET_BERRY_BUSH(Forme.SANS_COLLISION),
    POWDER_SNOW(Forme.SANS_COLLISION),
    LADDER(Forme.SANS_COLLISION),
    VINE(Forme.SANS_COLLISION),
    SCAFFOLDING(Forme.SANS_COLLISION),
    TWISTING_VINES(Forme.SANS_COLLISION),
    TWISTING_VINES_PLANT(Forme.SANS_COLLISION),
    WEEPING_VINES(Forme.SANS_COLLISION),
    WEEPING_VINES_PLANT(Forme.SANS_COLLISION),
    CAVE_VINES(Forme.SANS_COLLISION),
    CAVE_VINES_PLANT(Forme.SANS_COLLISION),
    LILY_PAD(Forme.SANS_COLLISION),
    BOW(Forme.OBJET),
    CROSSBOW(Forme.OBJET),
    SHIELD(Forme.OBJET),
    TRIDENT(Forme.OBJET),
    MACE(Forme.OBJET),
    WIND_CHARGE(Forme.OBJET),
    FIREWORK_ROCKET(Forme.OBJET),
    ELYTRA(Forme.OBJET),
    LEATHER_BOOTS(Forme.OBJET),
    TOTEM_OF_UNDYING(Forme.OBJET),
    END_CRYSTAL(Forme.OBJET),
    WOODEN_SWORD(Forme.OBJET),
    IRON_SWORD(Forme.OBJET),
    NETHERITE_SWORD(Forme.OBJET),
    FEATHER(Forme.OBJET),
    SUGAR(Forme.OBJET),
    SLIME_BALL(Forme.OBJET),
    CLOCK(Forme.OBJET),
    COMPASS(Forme.OBJET),
    RECOVERY_COMPASS(Forme.OBJET),
    FISHING_ROD(Forme.OBJET),
    GOLDEN_BOOTS(Forme.OBJET),
    ENDER_EYE(Forme.OBJET),
    ENDER_PEARL(Forme.OBJET),
    RABBIT_FOOT(Forme.OBJET);

    /** Forme d'un matériau : bloc plein et opaque, bloc à collision non opaque, bloc sans collision, objet. */
    private enum Forme { PLEIN, NON_OPAQUE, SANS_COLLISION, VIDE, OBJET }

    private final Forme forme;

    Material(Forme forme) {
        this.forme = forme;
    }

    /**
     * Only AIR gives true in this stub, because it has no CAVE_AIR or VOID_AIR; in Bukkit, isAir
     * is true for those two as well.
     */
    public boolean isAir() {
        return forme == Forme.VIDE;
    }

    /** Bloc qu'une entité ne traverse pas (forme de collision pleine ici). */
    public boolean isSolid() {
        return forme == Forme.PLEIN || forme == Forme.NON_OPAQUE;
    }

    /** Bloc plein qui cache ses voisins. */
    public boolean isOccluding() {
        return forme == Forme.PLEIN;
    }
}
