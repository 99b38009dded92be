// Stand-in for the maker's release signing: signs service payloads with the stand-in's own Ed25519 key.
package mclink.stubs.service;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

/*
 * The envelope that the client's ReleaseTrust checks: {keyId, payload, signature}, where payload is the Base64 of the
 * signed JSON's UTF-8 bytes and signature the Base64 Ed25519 signature of those bytes. The key pair is committed in
 * signing-key.properties (a stand-in's key), so release-root.json can name its public key.
 */
final class Signing {
    private static final Properties KEY = new Properties();
    private static final PrivateKey PRIVATE;

    static {
        try (InputStream in = Signing.class.getResourceAsStream("signing-key.properties")) {
            if (in == null) throw new IOException("signing-key.properties missing");
            KEY.load(in);
            PRIVATE = KeyFactory.getInstance("Ed25519").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY.getProperty("privateKey"))));
        } catch (IOException | GeneralSecurityException error) {
            throw new IllegalStateException("stand-in signing key unreadable", error);
        }
    }

    private Signing() {
    }

    /** The standard signed fields: purpose, issuedAt, expiresAt (seconds) and a sequence that grows with time. */
    static JsonObject payload(String purpose, long lifetimeSeconds) {
        long now = System.currentTimeMillis() / 1000;
        return ServiceMain.obj("purpose", purpose, "issuedAt", now, "expiresAt", now + lifetimeSeconds, "sequence", now);
    }

    /** Signs the payload: {keyId, payload, signature}. */
    static JsonObject sign(JsonObject payload) {
        byte[] raw = payload.toString().getBytes(StandardCharsets.UTF_8);
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(PRIVATE);
            signature.update(raw);
            return ServiceMain.obj("keyId", KEY.getProperty("keyId"),
                    "payload", Base64.getEncoder().encodeToString(raw),
                    "signature", Base64.getEncoder().encodeToString(signature.sign()));
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }
}
