// Stand-in for the mclink website's service policy: the signed policy bundle at mclink.example/policy.json.
package mclink.stubs.service;

import static mclink.stubs.service.ServiceMain.route;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/*
 * The bundle is policy.json beside this class (the same texts the mod ships as its built-in copy): version, documents
 * [{title, text}] and bundleHash = SHA-256 (hex) over each document's UTF-8 "title\0text\0" in order. Each answer is
 * signed afresh for seven days with purpose mclink-policy over bundleHash and version (Signing).
 */
final class Policy {
    private static final JsonObject BUNDLE = load();

    private Policy() {
    }

    static void routes() {
        route("mclink.example", "GET", "/policy.json", call -> {
            JsonObject answer = BUNDLE.deepCopy();
            JsonObject payload = Signing.payload("mclink-policy", 7 * 86_400);
            payload.add("bundleHash", answer.get("bundleHash"));
            payload.add("version", answer.get("version"));
            answer.add("auth", Signing.sign(payload));
            return answer;
        });
    }

    private static JsonObject load() {
        try (InputStream in = Policy.class.getResourceAsStream("policy.json")) {
            if (in == null) throw new IOException("policy.json missing");
            JsonObject bundle = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (JsonElement item : bundle.getAsJsonArray("documents")) {
                JsonObject document = item.getAsJsonObject();
                digest.update((document.get("title").getAsString() + "\0" + document.get("text").getAsString() + "\0")
                        .getBytes(StandardCharsets.UTF_8));
            }
            bundle.addProperty("bundleHash", HexFormat.of().formatHex(digest.digest()));
            return bundle;
        } catch (Exception error) {
            throw new IllegalStateException("stand-in policy unreadable", error);
        }
    }
}
