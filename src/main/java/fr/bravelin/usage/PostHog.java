package fr.bravelin.usage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Émission des événements d'usage du plugin vers l'API de capture HTTP de PostHog.
 *
 * <p>Les requêtes passent par {@code java.net.http} (JDK), exécuté sur un thread daemon dédié.
 *
 * <p>Anonyme : {@code $geoip_disable} et {@code $ip} empêchent toute géolocalisation de
 * l'événement ; {@code install_id} reporte la valeur du {@code distinct_id} comme propriété.
 */
public final class PostHog {

 public static final String APP = "observer-plugin";
 private static final String SOURCE = "plugin-paper";

 // Délai de connexion du client et délai de chaque requête.
 static final Duration DELAI_CONNEXION = Duration.ofSeconds(5);
 static final Duration DELAI_REQUETE = Duration.ofSeconds(10);

 // Attente maximale des requêtes encore en vol lors de la fermeture.
 static final Duration DELAI_FERMETURE = Duration.ofSeconds(1);

 /**
  * serializeNulls is required for "$ip": null to actually reach the JSON; without it Gson drops
  * null members, including null caller properties.
  */
 private static final Gson GSON = new GsonBuilder().serializeNulls().create();

 private final boolean actif;
 private final String hote; // sans barre finale
 private final String cleIngestion;
 private final String distinctId;
 private final Duration delaiConnexion;
 private final Duration delaiRequete;

 /** Créé à la demande par {@link #client()} ; {@code null} avant la première émission et
  *  après {@link #fermer()}. */
 private HttpClient http;
 private ExecutorService executeur;
 /** Passe à {@code true} dans {@link #fermer()} ; empêche {@link #client()} de recréer le
  *  client après la fermeture. */
 private boolean ferme;

 public PostHog(boolean actif, String hote, String cleIngestion, String distinctId) {
  this(actif, hote, cleIngestion, distinctId, DELAI_CONNEXION, DELAI_REQUETE);
 }

 // Constructeur du paquet, aux délais paramétrables.
 PostHog(boolean actif, String hote, String cleIngestion, String distinctId,
         Duration delaiConnexion, Duration delaiRequete) {
  this.actif = actif;
  // Trailing slashes are stripped so that appending "/i/v0/e/" never yields a double slash; "h//"
  // becomes "h". A null host becomes "", which makes a relative URI, and every send then fails
  // inside emettre.
  this.hote = hote == null ? "" : hote.replaceAll("/+$", "");
  this.cleIngestion = cleIngestion;
  this.distinctId = distinctId;
  this.delaiConnexion = delaiConnexion;
  this.delaiRequete = delaiRequete;
 }

 /** {@code true} si les événements sont réellement envoyés. */
 public boolean actif() {
  return actif;
 }

 /** Corps JSON d'un événement de capture ; {@link #emettre} n'est que l'enveloppe HTTP autour. */
 String corpsJson(String evenement, Map<String, Object> proprietes) {
  JsonObject props = new JsonObject();
  if (proprietes != null) {
   for (Map.Entry<String, Object> e : proprietes.entrySet()) {
    Object v = e.getValue();
    // Numbers and booleans keep their JSON type; any other value is sent as its toString(), and
    // null as JSON null.
    if (v instanceof Number n) props.addProperty(e.getKey(), n);
    else if (v instanceof Boolean b) props.addProperty(e.getKey(), b);
    else props.addProperty(e.getKey(), v == null ? null : v.toString());
   }
  }
  // These fixed keys are added after the caller's properties, so they replace any caller entry
  // with the same name.
  props.addProperty("app", APP);
  props.addProperty("source", SOURCE);
  // Réplique le distinct_id comme propriété de l'événement.
  props.addProperty("install_id", distinctId);
  // Anonymat de localisation : {@code $geoip_disable} désactive GeoIP pour cet événement et
  // {@code $ip: null} écarte l'IP source de la requête.
  props.addProperty("$geoip_disable", true);
  props.add("$ip", JsonNull.INSTANCE);

  JsonObject corps = new JsonObject();
  corps.addProperty("api_key", cleIngestion);
  corps.addProperty("event", evenement);
  corps.addProperty("distinct_id", distinctId);
  // Instant.toString gives ISO-8601 in UTC, taken when the body is built rather than when it is
  // sent.
  corps.addProperty("timestamp", Instant.now().toString());
  corps.add("properties", props);
  return GSON.toJson(corps);
 }

 /** Envoie un événement de manière asynchrone. Ne renvoie rien — voir {@link #emettre} pour
  *  la version qui renvoie le futur. */
 public void capturer(String evenement, Map<String, Object> proprietes) {
  emettre(evenement, proprietes);
 }

 /** Construit et envoie l'événement ; renvoie le futur HTTP, ou {@code null} quand rien n'est
  *  envoyé — télémétrie désactivée, client déjà fermé par {@link #fermer()}, ou erreur pendant
  *  la construction ou l'envoi. */
 CompletableFuture<HttpResponse<Void>> emettre(String evenement, Map<String, Object> proprietes) {
  if (!actif) return null;
  try {
   HttpRequest req = HttpRequest.newBuilder(URI.create(hote + "/i/v0/e/"))
           .timeout(delaiRequete)
           .header("Content-Type", "application/json")
           .POST(HttpRequest.BodyPublishers.ofString(corpsJson(evenement, proprietes)))
           .build();
   HttpClient client = client();
   // A null client means fermer() has already run; nothing is sent.
   return client == null ? null : client.sendAsync(req, HttpResponse.BodyHandlers.discarding());
  } catch (Throwable e) {
   // Toute erreur est ignorée : l'émission ne doit jamais remonter à l'appelant.
   return null;
  }
 }

 /** Ferme le client HTTP et son thread d'exécution, en laissant brièvement aux requêtes en
  *  vol le temps d'aboutir. Idempotent. */
 public synchronized void fermer() {
  // The flag is set first; because client() is synchronized on the same lock, no new client can be
  // created once this returns.
  ferme = true;
  if (http != null) {
   try {
    http.shutdown();
    // Waits at most DELAI_FERMETURE for requests in flight; whatever remains is aborted by
    // shutdownNow below.
    http.awaitTermination(DELAI_FERMETURE);
   } catch (InterruptedException e) {
    // Restores the interrupt flag so the caller still sees the interruption.
    Thread.currentThread().interrupt();
   } catch (Throwable ignored) {
   }
   try {
    http.shutdownNow();
   } catch (Throwable ignored) {
   }
   http = null;
  }
  if (executeur != null) {
   // The executor is stopped after the client, which runs its work on it.
   executeur.shutdownNow();
   executeur = null;
  }
 }

 /** Renvoie le client HTTP, créé à la première demande, ou {@code null} une fois
  *  {@link #fermer()} appelé. */
 synchronized HttpClient client() {
  if (ferme) return null;
  if (http == null) {
   executeur = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "observer-usage");
    // Daemon so that this thread never keeps the JVM alive.
    t.setDaemon(true);
    return t;
   });
   http = HttpClient.newBuilder()
           .connectTimeout(delaiConnexion)
           .executor(executeur)
           .build();
  }
  return http;
 }
}
