// Stand-in de l'API Paper/Bukkit (org.bukkit.event.Event), pas la vraie : base de tous les événements.
package org.bukkit.event;

public abstract class Event {
}
