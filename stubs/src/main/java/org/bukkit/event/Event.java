// Stand-in de l'API Paper/Bukkit (org.bukkit.event.Event), pas la vraie : base de tous les événements.
package org.bukkit.event;

public abstract class Event {

    /** Suite donnée à une partie d'un événement : refusée, laissée au serveur, ou permise. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
