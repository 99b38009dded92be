package cn.evnodex.client;

import com.google.gson.JsonElement;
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
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * The gate in front of every network feature: the player's acceptance of the signed service policy, kept in
 * home/mclink-consent.json. A bundle is {version, bundleHash, documents[{title, text}], auth}; bundleHash is the
 * SHA-256 (hex) over each document's UTF-8 "title\0text\0" in order, and auth is checked by ReleaseTrust.verifyPolicy.
 */
final class PolicyConsent {
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NEVER).build();
    private static JsonObject builtIn;
    private static Path home;
    private static JsonObject accepted;
    private static JsonObject verified;
    private static volatile long nextCheck;

    private PolicyConsent() {
    }

    /** Runs next once the current policy is accepted; until then shows the agreement. */
    static void open(Screen screen, Runnable next) {
        if (allowed()) next.run();
        else Minecraft.getInstance().setScreenAndShow(new ServiceAgreementScreen(screen, next));
    }

    /** True while the accepted bundle is the current one (no newer policy was fetched since). */
    static synchronized boolean allowed() {
        load();
        return accepted != null && (verified == null || hash(verified).equals(hash(accepted)));
    }

    /** The last verified fetched bundle, else the accepted one, else the built-in copy. */
    static synchronized JsonObject bundle() {
        load();
        if (verified != null) return verified;
        if (accepted != null) return accepted;
        if (builtIn == null) {
            try (var in = PolicyConsent.class.getResourceAsStream("/assets/mclink/policy.json")) {
                builtIn = in == null ? new JsonObject()
                        : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception error) {
                builtIn = new JsonObject();
            }
        }
        return builtIn;
    }

    /** Downloads the website's policy and keeps it once its texts and signature check out. */
    static void fetch() throws Exception {
        var request = HttpRequest.newBuilder(URI.create("https://mclink.example/policy.json"))
                .timeout(Duration.ofSeconds(15)).GET().build();
        var response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        JsonObject data;
        try (var input = ClientUpdates.bounded(response.body(), 15_000)) {
            if (response.statusCode() != 200) throw new IOException("网站政策暂不可用（HTTP " + response.statusCode() + "），可稍后重试");
            byte[] raw = input.readNBytes(262_145);
            if (raw.length > 262_144) throw new IOException("网站政策过大");
            data = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (!intact(data)) throw new IOException("网站政策正文与签名不符，已拒绝");
        ReleaseTrust.verifyPolicy(data);
        boolean before;
        synchronized (PolicyConsent.class) {
            before = allowed();
            verified = data;
        }
        if (before != allowed()) LatencyProbe.consentChanged();
    }

    /** Accepts the displayed texts, which must be the website's current signed bundle. */
    static void acceptDisplayed(String bundleHash) throws Exception {
        fetch();
        synchronized (PolicyConsent.class) {
            if (!hash(verified).equals(bundleHash)) throw new IOException("政策已更新，请重新阅读后再确认");
            JsonObject record = new JsonObject();
            record.addProperty("acceptedAt", System.currentTimeMillis() / 1000);
            record.addProperty("adult", true);
            record.add("bundle", verified);
            Path file = home.resolve("mclink-consent.json");
            Files.createDirectories(home);
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, record.toString(), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            accepted = verified;
        }
        LatencyProbe.consentChanged();
    }

    /** Closing the agreement keeps things as they are: only acceptDisplayed gives consent, only withdraw takes it back. */
    static void decline() {
    }

    /** Takes the consent back: the network features stop until the policy is accepted again. */
    static void withdraw() throws IOException {
        synchronized (PolicyConsent.class) {
            load();
            Files.deleteIfExists(home.resolve("mclink-consent.json"));
            accepted = null;
        }
        LatencyProbe.consentChanged();
    }

    /** Re-reads the website's policy every 30 minutes while allowed; a new bundle needs a new acceptance. */
    static void tick(Minecraft client) {
        if (System.currentTimeMillis() < nextCheck || !allowed()) return;
        nextCheck = System.currentTimeMillis() + 30 * 60_000;
        Thread.ofVirtual().start(() -> {
            try {
                fetch();
            } catch (Exception ignored) {
            }
        });
    }

    // Loads the consent of the current game folder (a test JVM may run several in turn).
    private static void load() {
        Path current = ManagedInstances.home();
        if (current.equals(home)) return;
        home = current;
        accepted = null;
        verified = null;
        nextCheck = 0;
        try {
            JsonObject record = JsonParser.parseString(Files.readString(home.resolve("mclink-consent.json"))).getAsJsonObject();
            JsonObject bundle = record.getAsJsonObject("bundle");
            if (record.get("adult").getAsBoolean() && intact(bundle)) accepted = bundle;
        } catch (Exception ignored) {
        }
    }

    private static String hash(JsonObject bundle) {
        return bundle != null && bundle.has("bundleHash") ? bundle.get("bundleHash").getAsString() : "";
    }

    // The documents hash to bundleHash (the signature covers only bundleHash and version).
    private static boolean intact(JsonObject bundle) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            var documents = bundle.getAsJsonArray("documents");
            if (documents.isEmpty()) return false;
            for (JsonElement item : documents) {
                JsonObject document = item.getAsJsonObject();
                digest.update((document.get("title").getAsString() + "\0" + document.get("text").getAsString() + "\0")
                        .getBytes(StandardCharsets.UTF_8));
            }
            return HexFormat.of().formatHex(digest.digest()).equals(hash(bundle));
        } catch (Exception error) {
            return false;
        }
    }
}
