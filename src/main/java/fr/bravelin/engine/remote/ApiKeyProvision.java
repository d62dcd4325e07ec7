package fr.bravelin.engine.remote;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Politique pure du provisionnement de la clé d'API : aucun I/O. Cette classe dit quelle clé résoudre,
 * comment en générer une (48 octets aléatoires → 64 caractères en base64 URL-safe sans padding) et comment
 * lire ou écrire le contenu du fichier d'identifiants.
 */
public final class ApiKeyProvision {

    /** 48 octets aléatoires → 64 caractères base64 URL-safe sans padding. */
    public static final int KEY_BYTES = 48;

    /** Format accepté : alphabet base64 URL-safe, 44 à 88 caractères. */
    private static final Pattern KEY_FORMAT = Pattern.compile("^[A-Za-z0-9_-]{44,88}$");

    private static final Gson GSON = new Gson();

    private ApiKeyProvision() {}

    /**
     * Empreinte SHA-256 en hexadécimal minuscule (64 caractères).
     */
    public static String sha256Hex(String valeur) {
        try {
            // A null value throws NullPointerException.
            byte[] condense = MessageDigest.getInstance("SHA-256").digest(valeur.getBytes(StandardCharsets.UTF_8));
            StringBuilder sortie = new StringBuilder(condense.length * 2);
            for (byte b : condense) {
                // Masking with 0xF is needed because a byte is signed and >> sign-extends; the
                // high nibble comes first.
                sortie.append(Character.forDigit((b >> 4) & 0xF, 16));
                sortie.append(Character.forDigit(b & 0xF, 16));
            }
            return sortie.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 est garanti présent par la spécification de la plateforme Java.
            throw new IllegalStateException("SHA-256 indisponible", e);
        }
    }

    /**
     * Empreinte de la clé du fichier lorsqu'une clé de configuration différente la remplace ;
     * {@code null} si rien n'est remplacé.
     */
    public static String previousKeyHash(String configKey, String fileKey) {
        // A hash is returned only when a non-empty config key differs from a well-formed file key.
        if (configKey == null || configKey.isEmpty() || !isValidKeyFormat(fileKey) || fileKey.equals(configKey)) {
            return null;
        }
        return sha256Hex(fileKey);
    }

    /** Origine de la clé résolue. */
    public enum Source {
        CONFIG, FILE, GENERATED
    }

    public record Resolution(String key, Source source) {}

    /**
     * Ordre de résolution : la config gagne, sinon le fichier, sinon une génération est demandée.
     */
    public static Resolution resolve(String configKey, String fileKey) {
        // The config key is not format-checked; any non-empty string wins, whereas a file key must
        // match KEY_FORMAT.
        if (configKey != null && !configKey.isEmpty()) {
            return new Resolution(configKey, Source.CONFIG);
        }
        if (isValidKeyFormat(fileKey)) {
            return new Resolution(fileKey, Source.FILE);
        }
        // GENERATED carries a null key; the caller has to produce one with generateKey.
        return new Resolution(null, Source.GENERATED);
    }

    /**
     * Matérialise une clé fraîche : KEY_BYTES octets aléatoires encodés en base64 URL-safe sans padding
     * (64 caractères).
     */
    public static String generateKey(SecureRandom random) {
        byte[] octets = new byte[KEY_BYTES];
        random.nextBytes(octets);
        // 48 bytes split into 16 groups of 3, giving 64 characters with no padding, inside the 44
        // to 88 range of KEY_FORMAT.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(octets);
    }

    public static boolean isValidKeyFormat(String key) {
        return key != null && KEY_FORMAT.matcher(key).matches();
    }

    /**
     * Parse le contenu du fichier d'identifiants : seule la forme {@code {"api-key": "<format de clé>"}} est
     * acceptée ; toute autre forme renvoie {@code null}.
     */
    public static String parseCredentialsFile(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            JsonObject objet = GSON.fromJson(json, JsonObject.class);
            // A number or boolean value is rejected here rather than turned into text by
            // getAsString.
            if (objet == null || !objet.has("api-key") || !objet.get("api-key").isJsonPrimitive()
                || !objet.get("api-key").getAsJsonPrimitive().isString()) {
                return null;
            }
            String valeur = objet.get("api-key").getAsString();
            return isValidKeyFormat(valeur) ? valeur : null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /** Contenu du fichier d'identifiants pour la clé donnée. */
    public static String serializeCredentialsFile(String key) {
        JsonObject objet = new JsonObject();
        objet.addProperty("api-key", key);
        return objet.toString();
    }
}
