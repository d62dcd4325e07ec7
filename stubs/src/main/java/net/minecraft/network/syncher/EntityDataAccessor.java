// Stand-in de la classe du serveur Minecraft net.minecraft.network.syncher.EntityDataAccessor, pas la
// vraie : le numéro d'une donnée synchronisée d'entité.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
