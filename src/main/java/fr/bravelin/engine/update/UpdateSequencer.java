package fr.bravelin.engine.update;

import java.util.function.BooleanSupplier;

/**
 * Orchestre la séquence d'auto-update : PacketEvents puis Observer.
 *
 * <p>Les étapes sont passées en {@link BooleanSupplier}. Le contrat :
 * court-circuit au premier échec, la seconde phase n'est appelée que si la
 * première a réussi.
 */
public final class UpdateSequencer {

    private UpdateSequencer() {
    }

    /**
     * Exécute la séquence PacketEvents -> Observer.
     *
     * <p>Un échec de l'étape PacketEvents arrête tout et renvoie faux : la phase
     * Observer ne démarre jamais. Un échec de l'étape Observer coupe la séquence
     * et renvoie faux.
     *
     * @return vrai uniquement si les deux étapes ont réussi
     */
    public static boolean appliquerMiseAJour(BooleanSupplier assurerPacketEvents,
                                             BooleanSupplier remplacerJarObserver) {
        // The PacketEvents step runs first, and a failure returns before remplacerJarObserver is
        // ever called.
        if (!assurerPacketEvents.getAsBoolean()) {
            return false;
        }
        return remplacerJarObserver.getAsBoolean();
    }
}
