package fr.bravelin.engine.license;

/**
 * Claims bound into the signed license token (Ed25519). The agent only verifies it with a public key. Timestamps are
 * epoch millis.
 *
 * <p>{@code apiKeyHash} plutôt que l'apiKey brute : le payload n'est QUE signé (lisible en base64), donc on n'y met
 * jamais la clef en clair.
 *
 * @param serverId   {@code server_id} revendiqué
 * @param plan       {@code "paid"} pour une couverture illimitée, sinon gratuit
 * @param issuedAt   émission (epoch ms)
 * @param expiresAt  expiration (epoch ms)
 * @param apiKeyHash hash de l'apiKey ; vérifié ÉGAL au hash local
 */
public record LicenseToken(String serverId, String plan, long issuedAt, long expiresAt, String apiKeyHash) {}
