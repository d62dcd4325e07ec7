package fr.bravelin.engine.elytra;

/**
 * Sinus et cosinus lus dans la table de 65 536 valeurs du jeu, pour retrouver au bit près les
 * arrondis du client.
 */
public final class McTrig {

    private static final float[] TABLE = new float[65536];

    static {
        for (int i = 0; i < TABLE.length; i++) {
            TABLE[i] = (float) Math.sin(i * Math.PI * 2.0 / 65536.0);
        }
    }

    private McTrig() {
    }

    public static float sin(float x) {
        return TABLE[(int) (x * 10430.378F) & 0xFFFF];
    }

    /** Le cosinus est le sinus décalé d'un quart de tour (16 384 cases). */
    public static float cos(float x) {
        return TABLE[(int) (x * 10430.378F + 16384.0F) & 0xFFFF];
    }
}
