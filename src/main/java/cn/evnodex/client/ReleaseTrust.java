/*
 * Checks signed JSON statements from the update service against Ed25519 root keys bundled as a
 * resource, for three kinds of statement: service policies, release descriptions and a revocation
 * list fetched over HTTPS. Each check verifies a signature over the exact payload bytes in signed,
 * then the payload's purpose and time window, then a sequence number. The sequence number must not
 * drop below the last one stored in a counter file under ClientUpdates.directory(). verify records
 * the release's signing keyId in VERIFIED_KEYS before calling checkRevoked, which reads it back.
 * All entry points are synchronized on the class, which serialises the counter-file updates and
 * guards the shared map.
 */
package cn.evnodex.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;

final class ReleaseTrust {
    /**
     * Release fields that must hold identical JSON values in the signed payload and in the
     * unsigned data; a field missing from either side fails verification.
     */
    private static final String[] FIELDS = {
            "version", "filename", "sha256", "bytes", "gameVersion", "loader", "protocolVersion"
    };
    /**
     * Maps a release sha256 to the keyId that signed it, so that checkRevoked can reject a revoked
     * signing key; only used inside synchronized methods.
     */
    private static final java.util.Map<String, String> VERIFIED_KEYS = new java.util.HashMap<>();

    /**
     * Parses the bundled root keys, a JSON object from keyId to a base64 X.509 Ed25519 public key;
     * at most 8193 bytes are read, so a longer resource is cut off before parsing.
     */
    private static JsonObject roots() throws Exception {
        try (var in = ReleaseTrust.class.getResourceAsStream("/assets/mclink/release-root.json")) {
            if (in == null) throw new IOException("缺少内置更新密钥");
            return JsonParser.parseString(new String(in.readNBytes(8193), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Authenticates the signed service policy and records its sequence to reject older policies. */
    static synchronized void verifyPolicy(JsonObject data) throws IOException {
        // IOExceptions raised inside keep their specific message, while anything else (missing
        // JSON members, bad base64, crypto errors) is wrapped in one generic IOException below.
        try {
            var auth = data.getAsJsonObject("auth");
            // A policy must be signed directly by a bundled root key; an unknown keyId gives null
            // and ends in the generic wrapper.
            var payload = signed(auth, roots().get(auth.get("keyId").getAsString()).getAsString());
            long now = System.currentTimeMillis() / 1000;
            // bundleHash and version tie the signed payload to the unsigned data; issuedAt may lie
            // up to 300 seconds ahead for clock skew and expiresAt is exclusive, so with issuedAt
            // 1000 and expiresAt 2000 any now from 700 to 1999 passes.
            if (!payload.get("purpose").getAsString().equals("mclink-policy")
                    || !payload.get("bundleHash").equals(data.get("bundleHash"))
                    || !payload.get("version").equals(data.get("version"))
                    || now < payload.get("issuedAt").getAsLong() - 300
                    || now >= payload.get("expiresAt").getAsLong()) {
                throw new IOException("服务政策签名无效或已到期");
            }
            Path directory = ClientUpdates.directory();
            Files.createDirectories(directory);
            Path counter = directory.resolve("policy-sequence.txt");
            // Refusing a symlinked directory or counter keeps the sequence record from being
            // redirected to another file.
            if (Files.isSymbolicLink(directory) || Files.isSymbolicLink(counter)) {
                throw new IOException("政策信任记录路径不安全");
            }
            long sequence = payload.get("sequence").getAsLong();
            // A missing counter counts as 0; an unparsable one throws NumberFormatException and
            // surfaces through the generic wrapper.
            long previous = Files.exists(counter)
                    ? Long.parseLong(Files.readString(counter).trim()) : 0;
            // An equal sequence passes, so the same policy can be checked again; only a lower one
            // is refused as a rollback.
            if (sequence < previous) {
                throw new IOException("政策清单已过期");
            }
            // The counter is written to a temp file in the same directory and moved over the old
            // one so it is replaced whole; the finally removes the temp file only if the move did
            // not happen.
            Path temporary = Files.createTempFile(directory, "policy-", ".tmp");
            try {
                Files.writeString(temporary, Long.toString(sequence));
                Files.move(temporary, counter, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("官网缺少有效政策签名，请联系管理员更新网站", error);
        }
    }

    /** Downloads the signed revocation list and rejects revoked release hashes or signing keys. */
    static synchronized void checkRevoked(String hash) throws IOException {
        try {
            // Network time is capped at 10 seconds to connect and 15 seconds for the request.
            var request = HttpRequest.newBuilder(URI.create("https://updates.example/release-revocations.json"))
                    .timeout(Duration.ofSeconds(15)).GET().build();
            var response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                    .send(request, HttpResponse.BodyHandlers.ofInputStream());
            JsonObject envelope;
            // The status is checked inside the try so the body stream is still closed on a non-200
            // reply.
            try (var in = ClientUpdates.bounded(response.body(), 15_000)) {
                if (response.statusCode() != 200) throw new IOException("官网缺少有效撤销清单，请管理员更新网站");
                // Reading one byte past 16384 tells an oversized list apart from one of exactly
                // 16384 bytes.
                byte[] raw = in.readNBytes(16_385);
                if (raw.length > 16_384) throw new IOException("撤销清单过大");
                envelope = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            // The revocation list has no certificate path: its keyId must name a bundled root key.
            var payload = signed(envelope, roots().get(envelope.get("keyId").getAsString()).getAsString());
            long now = System.currentTimeMillis() / 1000;
            if (!payload.get("purpose").getAsString().equals("mclink-revocations")
                    || now < payload.get("issuedAt").getAsLong() - 300
                    || now >= payload.get("expiresAt").getAsLong()) {
                throw new IOException("更新撤销清单已到期");
            }
            Path directory = ClientUpdates.directory();
            Files.createDirectories(directory);
            Path counter = directory.resolve("revocations-sequence.txt");
            if (Files.isSymbolicLink(directory) || Files.isSymbolicLink(counter)) throw new IOException("信任记录路径不安全");
            long sequence = payload.get("sequence").getAsLong();
            long previous = Files.exists(counter) ? Long.parseLong(Files.readString(counter).trim()) : 0;
            if (sequence < previous) throw new IOException("检测到过期撤销清单");
            // hash is the release sha256; revokedKeys is compared with the keyId verify stored for
            // that hash, and with none stored the lookup is null and no key matches.
            for (var item : payload.getAsJsonArray("revokedHashes")) {
                if (item.getAsString().equals(hash)) throw new IOException("此官方更新已撤销，已停止安装");
            }
            for (var item : payload.getAsJsonArray("revokedKeys")) {
                if (item.getAsString().equals(VERIFIED_KEYS.get(hash))) throw new IOException("更新签名密钥已撤销");
            }
            // The counter advances only after the list is shown not to revoke this release.
            Path temporary = Files.createTempFile(directory, "revocations-", ".tmp");
            try {
                Files.writeString(temporary, Long.toString(sequence));
                Files.move(temporary, counter, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("无法验证官网更新撤销清单，已停止安装", error);
        }
    }

    /**
     * Decodes the payload, refuses it above 8192 bytes before any key work, verifies the Ed25519
     * signature over those exact bytes with the base64 X.509 key in encoded, and only then parses
     * the bytes as JSON.
     */
    private static JsonObject signed(JsonObject envelope, String encoded) throws Exception {
        byte[] raw = java.util.Base64.getDecoder().decode(envelope.get("payload").getAsString());
        if (raw.length > 8192) throw new IOException("签名清单过大");
        var key = KeyFactory.getInstance("Ed25519").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        var signature = Signature.getInstance("Ed25519");
        signature.initVerify(key);
        signature.update(raw);
        if (!signature.verify(Base64.getDecoder().decode(envelope.get("signature").getAsString()))) {
            throw new IOException("官方更新签名不正确，已停止安装");
        }
        return JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Any failed step throws IOException, so a normal return means the release passed every check
     * and its sequence was recorded.
     */
    static synchronized void verify(JsonObject data) throws IOException {
        String target = data.has("gameVersion") ? data.get("gameVersion").getAsString() : "";
        String loader = data.has("loader") ? data.get("loader").getAsString() : "";
        // Absent fields become empty strings and fail here; the patterns also limit the characters
        // that reach the counter file name built below.
        if (!target.matches("[0-9.]{1,16}") || !loader.matches("fabric|forge|neoforge")) {
            throw new IOException("更新环境无效");
        }
        try (var input = ReleaseTrust.class.getResourceAsStream("/assets/mclink/release-root.json")) {
            if (input == null) throw new IOException("缺少内置更新信任密钥");
            JsonObject roots = JsonParser.parseString(new String(
                    input.readNBytes(8193), StandardCharsets.UTF_8)).getAsJsonObject();
            var auth = data.getAsJsonObject("auth");
            String keyId = auth.get("keyId").getAsString();
            long now = System.currentTimeMillis() / 1000;
            String publicKey;
            // A root keyId signs releases directly; otherwise auth.certificate must be root-signed
            // with purpose mclink-signing-key, name this keyId, be inside its time window and
            // carry the delegated publicKey.
            if (roots.has(keyId)) {
                publicKey = roots.get(keyId).getAsString();
            } else {
                JsonObject certificate = auth.getAsJsonObject("certificate");
                var keyPayload = signed(certificate,
                        roots.get(certificate.get("keyId").getAsString()).getAsString());
                if (!keyPayload.get("purpose").getAsString().equals("mclink-signing-key")
                        || !keyPayload.get("keyId").getAsString().equals(keyId)
                        || now < keyPayload.get("issuedAt").getAsLong() - 300
                        || now >= keyPayload.get("expiresAt").getAsLong()) {
                    throw new IOException("更新签名密钥无效");
                }
                publicKey = keyPayload.get("publicKey").getAsString();
            }
            var payload = signed(auth, publicKey);
            if (!payload.get("purpose").getAsString().equals("mclink-release")) {
                throw new IOException("更新签名用途不符");
            }
            for (String field : FIELDS) {
                if (!payload.get(field).equals(data.get(field))) {
                    throw new IOException("官网更新信息与签名不符");
                }
            }
            long issued = payload.get("issuedAt").getAsLong();
            long expires = payload.get("expiresAt").getAsLong();
            if (now < issued - 300 || now >= expires) {
                throw new IOException("更新签名已到期，请管理员重新签发");
            }
            // The release payload can itself list revoked hashes, checked before the online list.
            for (var revoked : payload.getAsJsonArray("revokedHashes")) {
                if (revoked.getAsString().equals(data.get("sha256").getAsString())) {
                    throw new IOException("此更新已撤销");
                }
            }
            // The map is emptied once it holds more than 128 entries, so it never exceeds 129; the
            // put must come before checkRevoked, which reads it.
            if (VERIFIED_KEYS.size() > 128) VERIFIED_KEYS.clear();
            VERIFIED_KEYS.put(data.get("sha256").getAsString(), keyId);
            checkRevoked(data.get("sha256").getAsString());

            Path directory = ClientUpdates.directory();
            Files.createDirectories(directory);
            // Each game version and loader pair keeps its own sequence, so releases for different
            // targets do not block each other.
            Path counter = directory.resolve("trust-" + data.get("gameVersion").getAsString()
                    + "-" + data.get("loader").getAsString() + ".txt");
            if (Files.isSymbolicLink(counter) || Files.isSymbolicLink(directory)) {
                throw new IOException("更新信任路径不安全");
            }
            long previous = Files.exists(counter) ? Long.parseLong(Files.readString(counter).trim()) : 0;
            long sequence = payload.get("sequence").getAsLong();
            if (sequence < previous) {
                throw new IOException("检测到过期更新清单");
            }
            Path temporary = Files.createTempFile(directory, "trust-", ".tmp");
            try {
                // sequence is at least previous here, so the stored value is sequence.
                Files.writeString(temporary, Long.toString(Math.max(previous, sequence)));
                Files.move(temporary, counter, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("官网缺少有效官方签名，已停止自动更新；请联系管理员", error);
        }
    }
}
