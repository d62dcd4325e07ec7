package fr.bravelin.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.bravelin.Observer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Installe automatiquement PacketEvents dans {@code plugins/} quand il manque, ou met à jour le jar
 * qu'Observer y a lui-même déposé quand sa version diffère de celle attendue par ce jar d'Observer.
 *
 * <p>Un PacketEvents qui n'est pas le nôtre (autre nom de fichier) n'est jamais modifié automatiquement :
 * deux jars « packetevents » feraient échouer le chargement de Bukkit.
 *
 * <p>On télécharge vers un fichier temporaire et on vérifie le SHA-512 publié par Modrinth AVANT de toucher
 * à l'existant : tout échec laisse le PacketEvents en place.
 */
public final class PacketEventsInstaller {

    /**
     * The API answers with every published version, newest first or not; the one to install is
     * picked by version number, not by position.
     */
    private static final String MODRINTH_HOST = "https://api.modrinth.com";
    private static final String MODRINTH_VERSIONS_URL = "https://api.modrinth.com/v2/project/packetevents/version";
    /**
     * Matched without regard to case against the "name" field of each jar's plugin.yml, so
     * "PacketEvents" and "packetevents" both count.
     */
    public static final String NOM_PLUGIN_PACKETEVENTS = "packetevents";
    /** Nom du fichier déposé dans {@code plugins/}. */
    private static final String NOM_FICHIER_DEPOSE = "PacketEvents.jar";
    /** Ressource filtrée par Gradle, portant la version PacketEvents attendue ({@code packetevents.version}). */
    private static final String RESSOURCE_VERSION = "observer-build.properties";

    private final Observer plugin;

    public PacketEventsInstaller(Observer plugin) {
        this.plugin = plugin;
    }

    /**
     * S'assure que PacketEvents (la version attendue par ce jar) est présent dans {@code plugins/}.
     *
     * <p>Téléchargement si PacketEvents manque, ou si le jar déposé par Observer n'est pas à la version
     * requise. Un PacketEvents qui n'est pas le nôtre n'est jamais modifié : plus ancien, c'est un échec ;
     * sinon un simple avertissement. Tout est téléchargé et vérifié en SHA-512 AVANT de toucher à l'existant.
     *
     * <p><b>Retourne {@code false} en cas d'échec</b>, pour que l'appelant puisse interrompre la suite.
     */
    public boolean ensurePresent() {
        final String versionRequise;
        try {
            // Read first so that a badly packaged jar stops here, before plugins/ is scanned or
            // anything is downloaded.
            versionRequise = versionRequise();
        } catch (Exception e) {
            plugin.getLogger().severe("[Observer Update] [ECHEC] Version de PacketEvents illisible ("
                    + cause(e) + ") — jar mal empaqueté (ressource " + RESSOURCE_VERSION
                    + " absente ou vide). Rien n'a été remplacé : ni PacketEvents, ni le jar d'Observer.");
            return false;
        }

        final Path pluginsDir;
        try {
            pluginsDir = repertoirePlugins();
        } catch (Exception e) {
            plugin.getLogger().severe("[Observer Update] [ECHEC] Répertoire plugins/ introuvable ("
                    + cause(e) + ") — rien n'a été remplacé : ni PacketEvents, ni le jar d'Observer.");
            return false;
        }

        try {
            final PluginTrouve existant = versionExistante(pluginsDir);
            if (existant != null) {
                // Only the found version loses its "+metadata" suffix, e.g. "2.7.0+spigot" becomes
                // "2.7.0". The required version is compared as read, so it must carry no suffix.
                final String versionTrouvee = baseVersion(existant.version());
                if (versionTrouvee.equals(versionRequise)) {
                    plugin.debug("[Observer Update] PacketEvents {} déjà présent ({}) — aucun téléchargement.",
                            versionRequise, existant.fichier().getFileName());
                    return true;
                }
                // Ownership rests only on the exact, case-sensitive file name; a jar renamed to
                // "packetevents.jar" counts as foreign.
                final boolean estNotreDepot = NOM_FICHIER_DEPOSE.equals(existant.fichier().getFileName().toString());
                if (!estNotreDepot) {
                    // PacketEvents présent mais PAS notre dépôt : on ne le remplace jamais automatiquement (deux
                    // jars « packetevents » feraient échouer le chargement de Bukkit). Plus ancien que la version
                    // requise : échec. Sinon : simple avertissement.
                    if (comparerVersions(versionTrouvee, versionRequise) < 0) {
                        plugin.getLogger().severe("[Observer Update] [ECHEC] PacketEvents présent dans plugins/ ("
                                + existant.fichier().getFileName() + ") à la version " + existant.version()
                                + ", plus ANCIENNE que la " + versionRequise + " requise par cette version d'Observer"
                                + " — mise à jour ANNULÉE (remplacement automatique sauté : ce jar n'est pas le nôtre,"
                                + " deux jars « packetevents » feraient échouer le chargement de Bukkit). Remplacez-le"
                                + " manuellement par la version " + versionRequise + " (modrinth.com/plugin/packetevents).");
                        return false;
                    }
                    plugin.getLogger().warning("[Observer Update] PacketEvents présent dans plugins/ ("
                            + existant.fichier().getFileName() + ") à la version " + existant.version() + ", Observer a"
                            + " été compilé contre " + versionRequise + " — remplacement AUTOMATIQUE sauté (ce jar n'est"
                            + " pas le nôtre ; deux jars « packetevents » feraient échouer le chargement de Bukkit). Si"
                            + " des erreurs apparaissent au démarrage, remplacez-le manuellement par la version"
                            + " " + versionRequise + " (modrinth.com/plugin/packetevents).");
                    return true;
                }
                // Our own jar at another version, older or newer, falls through to the download,
                // which overwrites it under the same name.
                plugin.debug("[Observer Update] PacketEvents déposé ({}) est en v{}, v{} requise — mise à jour du dépôt.",
                        existant.fichier().getFileName(), existant.version(), versionRequise);
            }
        } catch (IOException e) {
            plugin.getLogger().severe("[Observer Update] [ECHEC] Lecture de plugins/ impossible ("
                    + cause(e) + ") — rien n'a été remplacé : ni PacketEvents, ni le jar d'Observer.");
            return false;
        }

        try {
            // Reached when PacketEvents is absent, or when our own jar is at the wrong version.
            telecharger(pluginsDir, versionRequise);
            plugin.getLogger().info("[Observer Update] [OK] PacketEvents " + versionRequise + " déposé"
                    + " dans plugins/ (empreinte SHA-512 vérifiée) — prérequis pour la mise à jour d'Observer.");
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("[Observer Update] [ECHEC] Dépôt de PacketEvents impossible ("
                    + cause(e) + ") — rien n'a été remplacé : ni PacketEvents, ni le jar d'Observer. Marche à suivre"
                    + " manuelle : téléchargez packetevents-spigot " + versionRequise + " depuis modrinth.com/plugin/packetevents/version/"
                    + versionRequise + " et déposez le jar dans plugins/, puis relancez le serveur.");
            return false;
        }
    }

    /** Version PacketEvents attendue, lue dans la ressource filtrée par Gradle. */
    private static String versionRequise() throws IOException {
        // The resource is looked up through this class's loader.
        try (InputStream in = PacketEventsInstaller.class.getClassLoader()
                .getResourceAsStream(RESSOURCE_VERSION)) {
            if (in == null) {
                throw new IOException(RESSOURCE_VERSION + " absente du jar");
            }
            final Properties props = new Properties();
            props.load(in);
            final String v = props.getProperty("packetevents.version");
            // A value still starting with "${" is a placeholder that build filtering left
            // unexpanded.
            if (v == null || v.isBlank() || v.startsWith("${")) {
                throw new IOException("packetevents.version absente ou non filtrée par Gradle : « " + v + " »");
            }
            return v;
        }
    }

    // --- Détection ----------------------------------------------------------

    /**
     * Répertoire {@code plugins/} du serveur : le parent du dossier de données du plugin.
     */
    private Path repertoirePlugins() {
        // Made absolute first, so that a relative data folder still has a parent.
        final Path dataFolder = plugin.getDataFolder().toPath().toAbsolutePath();
        final Path pluginsDir = dataFolder.getParent();
        if (pluginsDir != null && Files.isDirectory(pluginsDir)) {
            return pluginsDir;
        }
        throw new IllegalStateException("parent introuvable pour " + dataFolder);
    }

    /** Plugin PacketEvents déjà présent : son fichier et sa version déclarée dans {@code plugin.yml}. */
    record PluginTrouve(Path fichier, String version) {}

    /**
     * PacketEvents déjà présent dans {@code plugins/}, ou {@code null} s'il est absent.
     *
     * <p>On lit le nom déclaré dans le {@code plugin.yml} de chaque jar et on cherche
     * {@value #NOM_PLUGIN_PACKETEVENTS} (quelle que soit la casse).
     */
    static PluginTrouve versionExistante(Path pluginsDir) throws IOException {
        // Files.list must be closed, hence the try-with-resources. Its order is not fixed, so if
        // several jars declare packetevents, which one is returned is not defined.
        try (Stream<Path> entrees = Files.list(pluginsDir)) {
            final List<Path> jars = entrees
                    .filter(Files::isRegularFile)
                    .filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .toList();
            for (Path jar : jars) {
                final String[] nomEtVersion = lireNomEtVersionPlugin(jar);
                // Unreadable jars and jars without both name and version are skipped, and the scan
                // goes on.
                if (nomEtVersion != null && NOM_PLUGIN_PACKETEVENTS.equalsIgnoreCase(nomEtVersion[0])) {
                    return new PluginTrouve(jar, nomEtVersion[1]);
                }
            }
            return null;
        }
    }

    /** {nom, version} déclarés par le {@code plugin.yml} du jar, ou {@code null} s'il est illisible. */
    private static String[] lireNomEtVersionPlugin(Path jar) {
        try (ZipFile zf = new ZipFile(jar.toFile())) {
            final ZipEntry entry = zf.getEntry("plugin.yml");
            if (entry == null) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(zf.getInputStream(entry), StandardCharsets.UTF_8)) {
                final YamlConfiguration yml = YamlConfiguration.loadConfiguration(reader);
                final String nom = yml.getString("name");
                final String version = yml.getString("version");
                // A plugin.yml without a name or a version is treated like an unreadable one.
                return (nom == null || version == null) ? null : new String[]{nom, version};
            }
        } catch (IOException | RuntimeException e) {
            // Any failure on one jar only removes that jar from the scan; it never aborts it.
            return null; // jar non-zip / yml illisible / entrée corrompue : pas déterminable
        }
    }

    // --- Téléchargement -----------------------------------------------------

    /**
     * Télécharge PacketEvents {@code requiredVersion} depuis Modrinth — loader {@code paper}. Le sha512 publié
     * sert de garde. Le fichier est d'abord écrit en {@code .download} puis renommé atomiquement, jamais laissé
     * en place si la vérification échoue.
     */
    private void telecharger(Path pluginsDir, String requiredVersion) throws Exception {
        // Closing the client in try-with-resources needs HttpClient to be AutoCloseable, which it
        // is from Java 21 on.
        try (HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()) {
            final String userAgent = "Exemple/Observer-Anticheat-Plugin/"
                    + plugin.getDescription().getVersion() + " (https://observer.example)";

            final HttpResponse<String> listeResp = http.send(
                    HttpRequest.newBuilder(URI.create(MODRINTH_VERSIONS_URL))
                            .header("User-Agent", userAgent).timeout(Duration.ofSeconds(15)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (listeResp.statusCode() != 200) {
                throw new IOException("API Modrinth a répondu " + listeResp.statusCode() + " pour " + MODRINTH_VERSIONS_URL);
            }
            // A body that is not a JSON array throws an unchecked exception, which ensurePresent
            // reports as a failed download.
            final JsonArray versions = JsonParser.parseString(listeResp.body()).getAsJsonArray();

            final JsonObject fichier = trouverFichierPaper(versions, requiredVersion);
            final String downloadUrl = fichier.get("url").getAsString();
            // The expected hash comes from the same listing as the URL; a file missing from it
            // throws before anything is written.
            final String attenduSha512 = fichier.getAsJsonObject("hashes").get("sha512").getAsString();

            final Path cible = pluginsDir.resolve(NOM_FICHIER_DEPOSE);
            // The temporary file sits in the same directory as the target, so the move below is a
            // rename on one filesystem.
            final Path tmp = pluginsDir.resolve(NOM_FICHIER_DEPOSE + ".download");
            // Clears what an earlier interrupted run left behind, so the download starts from an
            // empty file.
            Files.deleteIfExists(tmp);
            try {
                final HttpResponse<Path> dlResp = http.send(
                        HttpRequest.newBuilder(URI.create(downloadUrl))
                                .header("User-Agent", userAgent).timeout(Duration.ofSeconds(120)).GET().build(),
                        HttpResponse.BodyHandlers.ofFile(tmp));
                // On a non-200 status the body has already been written to tmp; the finally block
                // removes it.
                if (dlResp.statusCode() != 200) {
                    throw new IOException("téléchargement PacketEvents a répondu " + dlResp.statusCode() + " pour " + downloadUrl);
                }

                final String obtenuSha512 = sha512Hex(tmp);
                // sha512Hex returns lowercase hex, so case is ignored in case the published hash
                // uses capitals.
                if (!obtenuSha512.equalsIgnoreCase(attenduSha512)) {
                    throw new IOException("SHA-512 invalide (attendu " + attenduSha512 + ", obtenu " + obtenuSha512 + ")");
                }

                // The existing PacketEvents.jar is replaced in one step. If the filesystem refuses
                // an atomic move, this throws and the old jar stays untouched.
                Files.move(tmp, cible, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // Runs on every path. After a successful move tmp no longer exists, so this does
                // nothing.
                Files.deleteIfExists(tmp);
            }
        }
    }

    /**
     * Repère la version {@code requiredVersion} qui supporte Paper ({@code loader=paper}) et retourne son
     * fichier principal, ou une erreur explicite si elle n'est pas publiée. Correspondance stricte sur la
     * version de base : une version plus récente ne convient pas.
     */
    static JsonObject trouverFichierPaper(JsonArray versions, String requiredVersion) throws IOException {
        for (JsonElement el : versions) {
            final JsonObject v = el.getAsJsonObject();
            final String numero = v.get("version_number").getAsString();
            // Strict match on the base version: with "2.7.0" required, "2.7.0+spigot" matches but
            // "2.7.1" does not.
            if (!baseVersion(numero).equals(requiredVersion)) continue;
            final JsonArray loaders = v.getAsJsonArray("loaders");
            // The first entry in API order that has the right version and lists Paper wins.
            if (!contientPaper(loaders)) continue; // cette version ne supporte pas Paper
            for (JsonElement f : v.getAsJsonArray("files")) {
                final JsonObject candidat = f.getAsJsonObject();
                // Only the first file flagged primary is used; any others in the same version are
                // ignored.
                if (candidat.get("primary").getAsBoolean()) return candidat;
            }
            // A matching version without a primary file fails at once; later entries are not
            // tried.
            throw new IOException("version PacketEvents " + numero + " trouvée, mais sans fichier « primary »");
        }
        throw new IOException("PacketEvents " + requiredVersion + " (loader paper) introuvable sur Modrinth"
                + " — la version vient de ext.packetEventsVersion dans plugin/build.gradle : a-t-elle été"
                + " bumpée sans que Modrinth l'ait publiée ?");
    }

    /**
     * Message lisible d'une exception : certaines ont un message {@code null} — on retombe alors sur leur
     * nom pour que le log ne soit jamais vide.
     */
    static String cause(Throwable e) {
        final String message = e.getMessage();
        final String nom = e.getClass().getSimpleName();
        // With a blank message, e.g. NullPointerException, the result is just
        // "NullPointerException". Otherwise it is "IOException : <message>".
        return (message == null || message.isBlank()) ? nom : nom + " : " + message;
    }

    /** Vrai si la version Modrinth déclare supporter Paper (loader {@code paper}). */
    private static boolean contientPaper(JsonArray loaders) {
        for (JsonElement el : loaders) {
            // Exact, case-sensitive match on "paper".
            if ("paper".equals(el.getAsString())) return true;
        }
        return false;
    }

    /** Numéro de version de base d'une version Modrinth : sans le suffixe {@code +metadata}. */
    static String baseVersion(String version) {
        // Cuts at the first '+': "2.7.0+a+b" gives "2.7.0". A string without '+' is returned as
        // is.
        final int i = version.indexOf('+');
        return i < 0 ? version : version.substring(0, i);
    }

    /**
     * Compare deux versions {@code x.y.z[...]} par leurs préfixes numériques : {@code >0} si
     * {@code versionA} est plus récente, {@code <0} si plus ancienne, {@code 0} si égales.
     */
    static int comparerVersions(String versionA, String versionB) {
        // Numeric comparison, unlike plain string order: "2.7.10" is newer than "2.7.9". Missing
        // components count as 0, so "2.7" equals "2.7.0".
        final String[] pa = versionA.split("\\.");
        final String[] pb = versionB.split("\\.");
        final int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            final int va = composantVersion(pa, i);
            final int vb = composantVersion(pb, i);
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    /** Préfixe numérique du i-ème composant (ex. {@code 13-SNAPSHOT} → 13 ; absent → 0). */
    private static int composantVersion(String[] parts, int i) {
        if (i >= parts.length) return 0;
        // Only the digits before the first non-digit count: "1rc2" gives 1, and "-1" gives 0.
        final String[] morceaux = parts[i].split("[^0-9]");
        final String numPart = morceaux.length == 0 ? "" : morceaux[0];
        if (numPart.isEmpty()) return 0;
        try {
            return Integer.parseInt(numPart);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE; // trop long pour un int : compté comme le plus grand possible
        }
    }

    /** Empreinte SHA-512 hexadécimale en minuscules d'un fichier (lecture par blocs). */
    static String sha512Hex(Path file) throws Exception {
        final MessageDigest md = MessageDigest.getInstance("SHA-512");
        try (InputStream in = Files.newInputStream(file)) {
            final byte[] buf = new byte[65536];
            int n;
            // read returns -1 at end of file. With a non-empty buffer it blocks rather than return
            // 0, so the loop ends only at end of file.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        // 64 digest bytes become 128 lowercase hex characters.
        return HexFormat.of().formatHex(md.digest());
    }
}
