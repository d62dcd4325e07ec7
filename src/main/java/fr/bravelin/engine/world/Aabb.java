package fr.bravelin.engine.world;

/**
 * Boîte alignée sur les axes, immuable. Les bornes ne sont pas vérifiées : une borne NaN ou
 * infinie est acceptée telle quelle.
 */
public record Aabb(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {

    /** Boîte d'un joueur : centrée sur x/z, pieds en y. */
    public static Aabb player(double x, double y, double z, double width, double height) {
        double demi = width / 2.0;
        return new Aabb(x - demi, y, z - demi, x + demi, y + height, z + demi);
    }

    public Aabb offset(double dx, double dy, double dz) {
        return new Aabb(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /** Agrandit chaque côté : la largeur en X gagne 2 * dx. */
    public Aabb expand(double dx, double dy, double dz) {
        return new Aabb(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /** Plus petite boîte contenant les deux. */
    public Aabb union(Aabb o) {
        return new Aabb(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    /** Distance euclidienne du point à la boîte, 0 si le point est dedans ou sur un bord. */
    public double distanceToPoint(double x, double y, double z) {
        double dx = Math.max(Math.max(minX - x, x - maxX), 0.0);
        double dy = Math.max(Math.max(minY - y, y - maxY), 0.0);
        double dz = Math.max(Math.max(minZ - z, z - maxZ), 0.0);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Chevauchement strict : deux boîtes qui se touchent seulement par une face ne se coupent pas,
     * donc un joueur posé sur le dessus d'un bloc ne le coupe pas.
     */
    public boolean intersects(Aabb o) {
        return minX < o.maxX && maxX > o.minX
                && minY < o.maxY && maxY > o.minY
                && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Vrai si {@code o} tient entièrement dans cette boîte, bords compris. */
    public boolean contains(Aabb o) {
        return o.minX >= minX && o.maxX <= maxX
                && o.minY >= minY && o.maxY <= maxY
                && o.minZ >= minZ && o.maxZ <= maxZ;
    }
}
