/*
 * Stand-in de la couche réseau de PacketEvents écrit pour les tests et les lancements de ce
 * projet : ce n'est pas la vraie bibliothèque. Le serveur stand-in et les tests y font passer
 * les paquets de chaque joueur.
 */
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Les connexions des joueurs, clé : l'objet joueur du serveur. Un paquet client passe à chaque
 * écouteur PacketEvents ; un paquet serveur aussi, puis arrive dans la boîte du joueur, que le test
 * lit. Sans PacketEvents chargé ({@link #arreter()}), les paquets circulent sans écouteur.
 * Sûr entre fils ; chaque paquet est traité sur le fil de l'appelant.
 */
public final class Reseau {

    private record Connexion(User user, List<PacketWrapper<?>> boite) {
    }

    private static final Map<Object, Connexion> CONNEXIONS = new ConcurrentHashMap<>();

    private Reseau() {
    }

    /** Charge PacketEvents : nouvelle API, sans écouteur ni joueur ; {@code versionServeur} par exemple "1.21.4". */
    public static void demarrer(String versionServeur) {
        CONNEXIONS.clear();
        PacketEvents.setAPI(new PacketEventsAPI(versionServeur, joueur -> {
            Connexion connexion = CONNEXIONS.get(joueur);
            return connexion == null ? null : connexion.user();
        }));
    }

    /** Décharge PacketEvents ({@code PacketEvents.getAPI()} rend null) et oublie les connexions. */
    public static void arreter() {
        CONNEXIONS.clear();
        PacketEvents.setAPI(null);
    }

    /** Connecte un joueur ; {@code version} peut être null (version inconnue). */
    public static User connecter(Object joueur, UUID uuid, String nom, int entityId, ClientVersion version) {
        List<PacketWrapper<?>> boite = Collections.synchronizedList(new ArrayList<>());
        User user = new User(uuid, nom, entityId, version, boite::add);
        CONNEXIONS.put(joueur, new Connexion(user, boite));
        return user;
    }

    public static void deconnecter(UUID uuid) {
        CONNEXIONS.values().removeIf(connexion -> connexion.user().getUUID().equals(uuid));
    }

    /** Un paquet du client de ce joueur vers le serveur. */
    public static void recevoir(Object joueur, PacketWrapper<?> paquet) {
        Connexion connexion = connexion(joueur);
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api != null) {
            api.getEventManager().diffuser(new PacketReceiveEvent(connexion.user(), joueur, paquet));
        }
    }

    /**
     * Un paquet du serveur vers ce joueur : les écouteurs le voient, puis il arrive dans la boîte
     * (réécrit s'il a été marqué pour réencodage), puis les tâches d'après envoi tournent.
     */
    public static void envoyer(Object joueur, PacketWrapper<?> paquet) {
        Connexion connexion = connexion(joueur);
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api == null) {
            connexion.boite().add(paquet);
            return;
        }
        PacketSendEvent event = new PacketSendEvent(connexion.user(), joueur, paquet);
        api.getEventManager().diffuser(event);
        connexion.boite().add(event.paquetLivre());
        for (Runnable tache : event.getTasksAfterSend()) {
            tache.run();
        }
    }

    /** Ce que le client de ce joueur a reçu, dans l'ordre. */
    public static List<PacketWrapper<?>> recus(Object joueur) {
        List<PacketWrapper<?>> boite = connexion(joueur).boite();
        synchronized (boite) {
            return List.copyOf(boite);
        }
    }

    public static void vider(Object joueur) {
        connexion(joueur).boite().clear();
    }

    private static Connexion connexion(Object joueur) {
        Connexion connexion = CONNEXIONS.get(joueur);
        if (connexion == null) {
            throw new IllegalArgumentException("Joueur non connecté au réseau : " + joueur);
        }
        return connexion;
    }
}
