package fr.bravelin.checks;

import fr.bravelin.data.PlayerData;

import org.bukkit.entity.Player;

/**
 * Checks tenant une fenetre de statistiques shadow qui ne s'ecoule qu'a
 * l'arrivee d'un nouveau paquet : sans flush a la deconnexion, la fin de
 * session ne serait jamais publiee.
 */
public interface FlushShadowSurQuit {

    /**
     * Publie le resume shadow en cours du joueur qui se deconnecte.
     *
     * @param joueur le joueur en cours de deconnexion
     * @param data  etats persistants du joueur
     */
    void flushShadowOnQuit(Player joueur, PlayerData data);
}
