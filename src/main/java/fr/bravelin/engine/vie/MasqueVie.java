/*
 * Masks a real health value so that zero or below shows as 0 and any positive value shows as 20.
 */
package fr.bravelin.engine.vie;

public final class MasqueVie {

    public static final float VIE_MONTREE = 20.0F;

    private MasqueVie() {}

    public static float masquer(float vieReelle) {
        return vieReelle <= 0.0F ? 0.0F : VIE_MONTREE;
    }
}
