package fr.bravelin.engine.license;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Base64;

/**
 * Pure, no-I/O verifier for agent-side license gating. Never throws: any parse,
 * base64, signature or payload problem resolves to {@link LicenseState#FREE} (fail-open-to-free).
 *
 * <p>The token is a JSON envelope {@code {"payload":"<b64url>","sig":"<b64>"}}, with the payload base64url-encoded and
 * the signature base64-encoded over the RAW payload bytes (JCA {@code Signature}, algorithm {@code "Ed25519"}).
 *
 * <p>{@code LICENSED} is returned only when ALL hold: non-blank envelope within the size cap, valid signature,
 * non-null {@code apiKeyHash} EQUAL to the local {@code apiKeyHash} (une clef valide d'une AUTRE org ne licencie pas),
 * {@code plan == "paid"}, and {@code nowMillis < expiresAt}.
 */
public final class LicenseVerifier {

  private static final Gson GSON = new Gson();

  /** Hard cap on the raw envelope: anything larger is rejected up front. */
  private static final int MAX_ENVELOPE_BYTES = 4096;

  private LicenseVerifier() {}

  /**
   * @param envelopeJson     raw {@code {"payload","sig"}} envelope
   * @param publicKey        clef publique Ed25519
   * @param localApiKeyHash  {@code apiKeyHash} de l'identité locale : le token doit nommer CETTE org
   * @param nowMillis        horloge de vérification (epoch ms), injectée pour la testabilité
   * @return {@link LicenseState#LICENSED} uniquement si toutes les conditions ci-dessus tiennent, sinon
   *     {@link LicenseState#FREE}
   */
  public static LicenseState verify(String envelopeJson, PublicKey publicKey, String localApiKeyHash, long nowMillis) {
    // A null or blank envelope, or a missing key, is FREE before any decoding.
    if (envelopeJson == null || envelopeJson.isBlank() || publicKey == null) {
      return LicenseState.FREE;
    }
    // anti-gros token : un payload pathologique ne doit PAS brûler le CPU (base64 / JSON / Ed25519).
    if (envelopeJson.getBytes(StandardCharsets.UTF_8).length > MAX_ENVELOPE_BYTES) {
      return LicenseState.FREE;
    }
    try {
      JsonObject envelope = JsonParser.parseString(envelopeJson).getAsJsonObject();
      // The payload uses the URL-safe base64 alphabet and the signature uses the standard one;
      // swapping the decoders breaks valid tokens. A missing field throws and is caught below.
      byte[] payload = Base64.getUrlDecoder().decode(envelope.get("payload").getAsString());
      byte[] signature = Base64.getDecoder().decode(envelope.get("sig").getAsString());

      java.security.Signature verifier = java.security.Signature.getInstance("Ed25519");
      verifier.initVerify(publicKey);
      // The signature covers the decoded payload bytes and is checked before those bytes are
      // parsed as a token.
      verifier.update(payload);
      if (!verifier.verify(signature)) {
        return LicenseState.FREE;
      }

      LicenseToken token = GSON.fromJson(new String(payload, StandardCharsets.UTF_8), LicenseToken.class);
      if (token == null || token.apiKeyHash() == null) {
        return LicenseState.FREE;
      }
      // La signature ne prouve que « émis par l'émetteur », pas « pour CETTE org ». Le token doit nommer l'apiKeyHash
      // de l'org locale ; une divergence (ou un hash local absent) → FREE.
      if (localApiKeyHash == null || !localApiKeyHash.equals(token.apiKeyHash())) {
        return LicenseState.FREE;
      }
      // Exact, case-sensitive match: "Paid" resolves to FREE.
      if (!"paid".equals(token.plan())) {
        return LicenseState.FREE;
      }
      // Expiry is exclusive: at nowMillis == expiresAt the result is already FREE.
      if (nowMillis >= token.expiresAt()) {
        return LicenseState.FREE;
      }
      return LicenseState.LICENSED;
    } catch (Throwable t) {
      // Fail-open-to-free: tout doute ⇒ FREE.
      return LicenseState.FREE;
    }
  }
}
