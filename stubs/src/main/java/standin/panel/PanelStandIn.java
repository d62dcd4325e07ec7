// Stand-in du panel distant d'Observer (pas le vrai panel) : un petit serveur HTTP de cette machine
// qui répond aux chemins qu'appelle le plug-in, garde ce qu'il reçoit en fichiers dans son dossier,
// écrit une ligne par requête et refuse toute demande de licence.
//
// Le dossier ; ce qu'on y dépose :
//   cles.txt                 clés connues, une par ligne (l'enrôlement y ajoute la sienne ; on y met
//                            celle de remote.api-key) ; une clé Bearer inconnue reçoit 401
//   config.json              {"version": N, "config": {...}} servi par GET /api/config (304 à la version N)
//   consultations/<id>.json  {"kind": "...", "params": {...}} servi jusqu'à sa réponse
//   purges/<nom>.json        une directive de purge ; servies par ordre de nom après le curseur (le nom
//                            de la dernière servie), telles quelles (un fichier mal formé gâte la page)
//   maj/version.txt + maj/observer.jar [+ maj/sha512.txt, annoncé à la place de l'empreinte du jar]
//   corpus-refus             présent : tout segment de corpus est refusé (400, motif = son contenu)
// Ce qu'il écrit :
//   recu/<genre>/NNNNNN.json les corps reçus ; genres : enroll, register, telemetry, mining, perf,
//                            mods-refus, usage (PostHog), corpus (tête + NNNNNN.ndjson.gz vérifié)
//   recu/consultations/<id>.json  la réponse à une consultation
//   journal.log              une ligne par requête, aussi sur la sortie standard
package standin.panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

public final class PanelStandIn {

    private final Path dossier;
    private final HttpServer serveur;

    private PanelStandIn(Path dossier, HttpServer serveur) {
        this.dossier = dossier;
        this.serveur = serveur;
    }

    /** Démarre le panel sur 127.0.0.1:{@code port} (0 : un port libre) avec {@code dossier}. */
    public static PanelStandIn demarrer(int port, Path dossier) {
        try {
            Files.createDirectories(dossier);
            HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            PanelStandIn panel = new PanelStandIn(dossier.toAbsolutePath(), serveur);
            serveur.createContext("/", panel::traiter);
            serveur.start();
            return panel;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return serveur.getAddress().getPort();
    }

    /** La valeur de remote.panel-url qui mène ici. */
    public String adresse() {
        return "http://127.0.0.1:" + port();
    }

    public Path dossier() {
        return dossier;
    }

    public void arreter() {
        serveur.stop(0);
    }

    /** Dépose un fichier (chemin relatif au dossier), comme une personne le ferait. */
    public void deposer(String nom, String contenu) {
        try {
            Path fichier = dossier.resolve(nom);
            Files.createDirectories(fichier.getParent());
            Files.writeString(fichier, contenu);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Les corps reçus d'un genre (recu/&lt;genre&gt;/*.json), dans l'ordre d'arrivée. */
    public List<String> recus(String genre) {
        List<String> corps = new ArrayList<>();
        for (Path f : fichiers(dossier.resolve("recu").resolve(genre))) corps.add(lire(f));
        return corps;
    }

    /** Attend (au plus {@code delaiMs}) un corps reçu du genre qui contient {@code texte} ; null sinon. */
    public String attendre(String genre, String texte, long delaiMs) {
        long fin = System.currentTimeMillis() + delaiMs;
        while (true) {
            for (String corps : recus(genre)) {
                if (corps.contains(texte)) return corps;
            }
            if (System.currentTimeMillis() > fin) return null;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** Les lignes du journal des requêtes (vide si aucune requête n'est venue). */
    public List<String> journal() {
        Path f = dossier.resolve("journal.log");
        try {
            return Files.exists(f) ? Files.readAllLines(f) : List.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ==================== requêtes ====================

    private record Reponse(int code, byte[] corps) {
        static Reponse json(int code, String texte) {
            return new Reponse(code, texte.getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void traiter(HttpExchange echange) throws IOException {
        String methode = echange.getRequestMethod();
        String chemin = echange.getRequestURI().getPath();
        String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reponse r;
        try {
            r = repondre(methode, chemin, echange.getRequestURI().getQuery(), cle(echange), corps);
        } catch (Exception e) {
            r = Reponse.json(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        String ligne = methode + " " + echange.getRequestURI() + " -> " + r.code();
        System.out.println("[panel] " + ligne);
        Files.writeString(dossier.resolve("journal.log"), ligne + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        boolean vide = r.code() == 204 || r.code() == 304;
        if (!vide) echange.getResponseHeaders().set("Content-Type", "application/json");
        echange.sendResponseHeaders(r.code(), vide ? -1 : r.corps().length);
        if (!vide) echange.getResponseBody().write(r.corps());
        echange.close();
    }

    private Reponse repondre(String methode, String chemin, String requete, String cle, String corps)
            throws Exception {
        if (chemin.toLowerCase().contains("licen")) {
            return Reponse.json(403, "{\"error\":\"aucune licence n'est délivrée ici\"}");
        }
        String route = methode + " " + chemin;
        if (route.equals("POST /i/v0/e/")) {
            garder("usage", corps);
            return Reponse.json(200, "{\"status\":1}");
        }
        if (route.equals("POST /api/servers/enroll")) {
            String cleEnrolee = JsonParser.parseString(corps).getAsJsonObject().get("key").getAsString();
            garder("enroll", corps);
            if (cles().contains(cleEnrolee)) return Reponse.json(200, "{\"enrolled\":true}");
            Files.writeString(dossier.resolve("cles.txt"), cleEnrolee + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return Reponse.json(201, "{\"enrolled\":true}");
        }
        // Toute autre route porte la clé du serveur en Bearer.
        if (cle == null || !cles().contains(cle)) return Reponse.json(401, "{\"error\":\"clé inconnue\"}");
        return switch (route) {
            case "POST /api/servers/register" -> recu("register", corps);
            case "POST /api/telemetry" -> recu("telemetry", corps);
            case "POST /api/telemetry/mining" -> recu("mining", corps);
            case "POST /api/perf" -> recu("perf", corps);
            case "POST /api/mods/refus" -> recu("mods-refus", corps);
            case "GET /api/config" -> config(requete);
            case "GET /api/consultations" -> consultations();
            case "POST /api/consultations" -> reponseConsultation(corps);
            case "POST /api/corpus/segments" -> segment(corps);
            case "GET /api/purges" -> purges(requete);
            case "GET /api/update" -> miseAJour();
            case "GET /api/update/jar" -> Files.exists(dossier.resolve("maj/observer.jar"))
                    ? new Reponse(200, Files.readAllBytes(dossier.resolve("maj/observer.jar")))
                    : Reponse.json(404, "{}");
            default -> Reponse.json(404, "{\"error\":\"route inconnue\"}");
        };
    }

    private Reponse recu(String genre, String corps) throws IOException {
        garder(genre, corps);
        return Reponse.json(200, "{\"ok\":true}");
    }

    private Reponse config(String requete) throws IOException {
        Path f = dossier.resolve("config.json");
        if (!Files.exists(f)) return Reponse.json(304, "");
        JsonObject depose = JsonParser.parseString(lire(f)).getAsJsonObject();
        int version = depose.get("version").getAsInt();
        if (("version=" + version).equals(requete)) return Reponse.json(304, "");
        JsonObject r = new JsonObject();
        r.addProperty("version", version);
        r.addProperty("config", depose.get("config").toString());
        return Reponse.json(200, r.toString());
    }

    private Reponse consultations() {
        JsonArray liste = new JsonArray();
        for (Path f : fichiers(dossier.resolve("consultations"))) {
            String id = sansExtension(f);
            if (Files.exists(dossier.resolve("recu/consultations/" + id + ".json"))) continue;
            JsonObject c = JsonParser.parseString(lire(f)).getAsJsonObject();
            c.addProperty("id", id);
            liste.add(c);
        }
        JsonObject r = new JsonObject();
        r.add("consultations", liste);
        return Reponse.json(200, r.toString());
    }

    private Reponse reponseConsultation(String corps) throws IOException {
        String id = JsonParser.parseString(corps).getAsJsonObject().get("id").getAsString();
        if (!id.matches("[A-Za-z0-9_.-]+")) return Reponse.json(400, "{\"error\":\"id\"}");
        Path f = dossier.resolve("recu/consultations/" + id + ".json");
        Files.createDirectories(f.getParent());
        Files.writeString(f, corps);
        return Reponse.json(200, "{\"ok\":true}");
    }

    /** Un segment n'est gardé que si le SHA-256 de son contenu décodé est celui annoncé. */
    private Reponse segment(String corps) throws Exception {
        Path refus = dossier.resolve("corpus-refus");
        if (Files.exists(refus)) {
            return Reponse.json(400, "{\"motif\":\"" + lire(refus).strip() + "\"}");
        }
        JsonObject o = JsonParser.parseString(corps).getAsJsonObject();
        byte[] gzip = Base64.getDecoder().decode(o.remove("contenu").getAsString());
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(gzip));
        if (!sha.equals(o.get("sha256").getAsString())) return Reponse.json(400, "{\"motif\":\"sha256\"}");
        Path tete = garder("corpus", o.toString());
        Files.write(tete.resolveSibling(sansExtension(tete) + ".ndjson.gz"), gzip);
        return Reponse.json(200, "{\"stored\":true}");
    }

    /** Les directives déposées après le curseur, en une page, et le nom de la dernière. */
    private Reponse purges(String requete) {
        String curseur = requete != null && requete.startsWith("cursor=")
                ? URLDecoder.decode(requete.substring(7), StandardCharsets.UTF_8) : null;
        List<String> directives = new ArrayList<>();
        String dernier = curseur;
        for (Path f : fichiers(dossier.resolve("purges"))) {
            String nom = sansExtension(f);
            if (curseur != null && nom.compareTo(curseur) <= 0) continue;
            directives.add(lire(f).strip());
            dernier = nom;
        }
        return Reponse.json(200, "{\"directives\":[" + String.join(",", directives) + "],\"cursor\":"
                + (dernier == null ? "null" : "\"" + dernier + "\"") + "}");
    }

    private Reponse miseAJour() throws Exception {
        Path version = dossier.resolve("maj/version.txt");
        Path jar = dossier.resolve("maj/observer.jar");
        if (!Files.exists(version) || !Files.exists(jar)) return Reponse.json(204, "");
        Path sha = dossier.resolve("maj/sha512.txt");
        JsonObject r = new JsonObject();
        r.addProperty("version", lire(version).strip());
        r.addProperty("sha512", Files.exists(sha) ? lire(sha).strip()
                : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(jar))));
        return Reponse.json(200, r.toString());
    }

    // ==================== fichiers ====================

    /** Écrit un corps reçu en recu/&lt;genre&gt;/NNNNNN.json. */
    private Path garder(String genre, String corps) throws IOException {
        Path d = dossier.resolve("recu").resolve(genre);
        Files.createDirectories(d);
        Path f = d.resolve(String.format("%06d.json", fichiers(d).size() + 1));
        Files.writeString(f, corps);
        return f;
    }

    private List<String> cles() throws IOException {
        Path f = dossier.resolve("cles.txt");
        return Files.exists(f) ? Files.readAllLines(f).stream().map(String::strip).toList() : List.of();
    }

    private static String cle(HttpExchange echange) {
        String entete = echange.getRequestHeaders().getFirst("Authorization");
        return entete != null && entete.startsWith("Bearer ") ? entete.substring(7) : null;
    }

    /** Les *.json d'un dossier, par ordre de nom. */
    private static List<Path> fichiers(Path d) {
        if (!Files.isDirectory(d)) return List.of();
        try (Stream<Path> s = Files.list(d)) {
            return s.filter(f -> f.toString().endsWith(".json")).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String sansExtension(Path f) {
        String nom = f.getFileName().toString();
        return nom.substring(0, nom.lastIndexOf('.'));
    }

    private static String lire(Path f) {
        try {
            return Files.readString(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {@code port dossier} : le panel tourne jusqu'à l'arrêt du processus. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        PanelStandIn panel = demarrer(port, Path.of(args.length > 1 ? args[1] : "panel"));
        System.out.println("[panel] stand-in du panel sur " + panel.adresse() + ", dossier " + panel.dossier());
        Thread.currentThread().join();
    }
}
