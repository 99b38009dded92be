/*
 * Keeps this device's service identity in a JSON file in the instance home and wraps the identity,
 * account, device and skin-authorization requests that use it. Every read goes through current(),
 * which reloads the file whenever the resolved path differs from loadedFrom. Every write goes
 * through save, which writes a temporary file, moves it over the real one and publishes the new
 * object as state. adopt turns a service answer into the stored record. verified becomes true only
 * after a successful exchange with the service and is reset on load and logout, so a file read
 * from disk starts out unverified. ensure makes a guest on demand unless a file exists but could
 * not be read.
 */
package cn.evnodex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

import net.minecraft.client.Minecraft;

/**
 * This device's mclink identity: a guest made on first use (or an account, pairing or recovery code that replaces it),
 * kept in mclink-identity.json. The getters never block or throw; they read the loaded file.
 */
final class IdentityClient {
    record Credential(String token, String userId) {
    }

    /**
     * The parsed file, or null when there is none or it is unreadable; writers build a new or
     * deep-copied object and swap it in rather than changing the published one.
     */
    private static volatile JsonObject state;
    /**
     * Path of the last load attempt; a different path from file() triggers a reload.
     */
    private static volatile Path loadedFrom;
    /**
     * Set when a file exists but fails to parse or lacks token or userId; it makes ensure throw
     * instead of creating a guest over it.
     */
    private static volatile boolean unreadable;
    private static volatile boolean verified;
    /**
     * Id of the pending authorization, empty when none; authorizationUntil is its deadline in
     * epoch milliseconds and recovering tells whether it is a recovery.
     */
    private static volatile String authorization = "";
    private static volatile boolean recovering;
    private static volatile long authorizationUntil;

    private IdentityClient() {
    }

    private static Path file() {
        return ManagedInstances.home().resolve("mclink-identity.json");
    }

    /** The stored identity ({} when there is none), loaded again when the game folder changes. */
    private static JsonObject current() {
        Path file = file();
        // Cheap unsynchronized check; load repeats it under the lock so concurrent callers parse
        // the file once.
        if (!file.equals(loadedFrom)) load(file);
        JsonObject value = state;
        return value == null ? new JsonObject() : value;
    }

    private static synchronized void load(Path file) {
        if (file.equals(loadedFrom)) return;
        // Everything is reset first, so a missing file ends with state null and unreadable false.
        state = null;
        unreadable = false;
        verified = false;
        try {
            if (Files.isRegularFile(file)) {
                // Any failure here, including a missing token or userId key (get returns null and
                // the call throws), marks the file unreadable.
                JsonObject value = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (value.get("token").getAsString().isBlank() || value.get("userId").getAsString().isBlank())
                    throw new IOException("incomplete");
                state = value;
            }
        } catch (Exception error) {
            unreadable = true;
        }
        // Set even after a failure, so a broken file is not parsed again on every call.
        loadedFrom = file;
    }

    private static String field(String key) {
        JsonObject value = current();
        // A missing key reads as the empty string.
        return value.has(key) ? value.get(key).getAsString() : "";
    }

    /** Keeps a credential the service handed out and writes it to the file (temporary file, then move). */
    private static synchronized void adopt(JsonObject answer, String recoveryCode) throws IOException {
        // The answer must carry a non-blank token and a userId before anything is written.
        if (!answer.has("token") || !answer.has("userId") || answer.get("token").getAsString().isBlank())
            throw new IOException("invalid_identity_response");
        JsonObject value = new JsonObject();
        // Only these four fields are kept, and each one missing from the answer is stored as "".
        for (String key : new String[]{"token", "userId", "deviceId", "accountName"})
            value.addProperty(key, answer.has(key) ? answer.get(key).getAsString() : "");
        value.addProperty("recoveryCode", recoveryCode);
        value.addProperty("littleSkinBound", answer.has("littleSkinBound") && answer.get("littleSkinBound").getAsBoolean());
        save(value);
        verified = true;
    }

    private static synchronized void save(JsonObject value) throws IOException {
        Path file = file();
        Files.createDirectories(file.getParent());
        // The temporary file sits in the same folder, so the move below replaces the file in one
        // step on the same file system.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, value.toString(), StandardCharsets.UTF_8);
        try {
            // Owner-only access on POSIX systems; elsewhere the call throws
            // UnsupportedOperationException and the file keeps default permissions.
            Files.setPosixFilePermissions(temporary, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException ignored) {
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        state = value;
        unreadable = false;
        loadedFrom = file;
    }

    private static synchronized void update(String key, Object value) throws IOException {
        JsonObject copy = current().deepCopy();
        // Booleans stay JSON booleans; anything else is stored as String.valueOf, so null becomes
        // "null".
        if (value instanceof Boolean flag) copy.addProperty(key, flag);
        else copy.addProperty(key, String.valueOf(value));
        save(copy);
    }

    /** Adds the game name and a label for this device to a request. */
    private static JsonObject device(JsonObject body) throws IOException {
        String name = gameName();
        // The same 3 to 16 letters, digits or underscore that the invalid_game_name text
        // describes.
        if (!name.matches("[A-Za-z0-9_]{3,16}")) throw new IOException("invalid_game_name");
        body.addProperty("gameName", name);
        // For example "Linux · Steve"; "电脑" is used when os.name is unset.
        body.addProperty("label", System.getProperty("os.name", "电脑") + " · " + name);
        return body;
    }

    private static JsonObject anonymous(String path, JsonObject body) throws IOException, InterruptedException {
        // A null token sends the request without credentials.
        return LobbyApi.send("POST", path, device(body), null);
    }

    private static synchronized void guest() throws IOException, InterruptedException {
        JsonObject answer = anonymous("/v1/identity/guest", new JsonObject());
        adopt(answer, answer.has("recoveryCode") ? answer.get("recoveryCode").getAsString() : "");
    }

    /** The bearer token, making a guest identity first when this device has none. */
    static synchronized String ensure() throws IOException, InterruptedException {
        // Loads the file if needed; being synchronized, two callers cannot both create a guest.
        current();
        if (state == null) {
            if (unreadable) throw new IOException("local_identity_unreadable");
            guest();
        }
        return state.get("token").getAsString();
    }

    static synchronized Credential credential() throws IOException, InterruptedException {
        String token = ensure();
        // ensure has left state non-null, so userId is read from the same record as the token.
        return new Credential(token, state.get("userId").getAsString());
    }

    static Credential snapshot() {
        JsonObject value = current();
        // Unlike the other fields, a missing token is null and not "".
        return new Credential(value.has("token") ? value.get("token").getAsString() : null,
                value.has("userId") ? value.get("userId").getAsString() : "");
    }

    static String tokenIfPresent() {
        return snapshot().token();
    }

    static String userId() {
        return field("userId");
    }

    static String gameName() {
        return Minecraft.getInstance().getUser().getName();
    }

    static String accountName() {
        return field("accountName");
    }

    static String recoveryCode() {
        return field("recoveryCode");
    }

    static boolean littleSkinBound() {
        JsonObject value = current();
        return value.has("littleSkinBound") && value.get("littleSkinBound").getAsBoolean();
    }

    static boolean verified() {
        // current() runs first so that a changed game folder resets verified before it is read.
        current();
        return verified;
    }

    static String status() {
        String id = userId();
        return !id.isBlank() ? id : unreadable ? "本机身份文件无法读取，请登录或恢复" : "尚未建立（首次使用时自动创建访客）";
    }

    static JsonObject me() throws IOException, InterruptedException {
        return LobbyApi.send("GET", "/v1/identity/me", null, ensure());
    }

    /** Reads the identity back from the service; an expired credential marks it unverified. */
    static void refresh() throws Exception {
        JsonObject me;
        try {
            me = me();
        } catch (ApiException error) {
            // Only an expired or invalid credential clears verified; other errors leave it, and
            // the error is rethrown either way.
            if (error.identityExpired() || error.code().equals("invalid_token")) verified = false;
            throw error;
        }
        // Read, copy and save happen under the class lock so concurrent writers do not lose each
        // other's fields.
        synchronized (IdentityClient.class) {
            JsonObject copy = current().deepCopy();
            copy.addProperty("accountName", me.get("accountName").getAsString());
            copy.addProperty("deviceId", me.get("deviceId").getAsString());
            copy.addProperty("littleSkinBound", me.get("littleSkinBound").getAsBoolean());
            save(copy);
            verified = true;
        }
    }

    static void register(String account, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("account", account.trim());
        body.addProperty("password", password);
        // ensure makes a guest first if this device has none; only the returned accountName is
        // saved.
        update("accountName", LobbyApi.send("POST", "/v1/account/register", body, ensure()).get("accountName")
                .getAsString());
    }

    /** Switches this device to the account's identity. */
    static void login(String account, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("account", account.trim());
        body.addProperty("password", password);
        JsonObject answer = anonymous("/v1/account/login", body);
        // The stored recovery code is kept only when the account belongs to the same user; logging
        // into another user clears it.
        adopt(answer, answer.get("userId").getAsString().equals(userId()) ? recoveryCode() : "");
    }

    static void resetPassword(String newPassword, String currentPassword) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("password", newPassword);
        body.addProperty("currentPassword", currentPassword);
        LobbyApi.send("POST", "/v1/account/password", body, ensure());
    }

    /** Revokes this device's credential and forgets the identity here; the account stays on the service. */
    static synchronized void logoutCurrent() throws Exception {
        // Null means no stored credential and nothing to revoke on the service.
        String token = tokenIfPresent();
        if (token != null) {
            try {
                LobbyApi.send("POST", "/v1/identity/logout", new JsonObject(), token);
            } catch (ApiException error) {
                // A credential that is already invalid counts as logged out; any other error stops
                // before the file is deleted.
                if (!error.identityExpired() && !error.code().equals("invalid_token")) throw error;
            }
        }
        // loadedFrom is left as it is, so current() returns {} without reading the file again, and
        // the next ensure creates a guest.
        Files.deleteIfExists(file());
        state = null;
        unreadable = false;
        verified = false;
    }

    static void rotateRecovery() throws Exception {
        update("recoveryCode", LobbyApi.send("POST", "/v1/identity/recovery", new JsonObject(), ensure())
                .get("recoveryCode").getAsString());
    }

    static JsonObject pairingCode() throws Exception {
        return LobbyApi.send("POST", "/v1/identity/pairing", new JsonObject(), ensure());
    }

    /** Takes over the identity of a pairing code (from another device) or a recovery code. */
    static void redeem(String code, boolean recovery) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("code", code.trim());
        body.addProperty("kind", recovery ? "recovery" : "pairing");
        JsonObject answer = anonymous("/v1/identity/redeem", body);
        adopt(answer, answer.has("recoveryCode") ? answer.get("recoveryCode").getAsString() : "");
    }

    /** A brand-new guest identity, replacing the one kept here. */
    static void newGuest() throws Exception {
        // adopt overwrites the stored file with the new guest and its recovery code.
        guest();
    }

    static JsonArray devices() throws Exception {
        return LobbyApi.send("GET", "/v1/identity/devices", null, ensure()).getAsJsonArray("devices");
    }

    static void revokeDevice(String deviceId) throws Exception {
        // The device id is URL-encoded because it becomes a path segment.
        LobbyApi.send("DELETE", "/v1/identity/devices/" + URLEncoder.encode(deviceId, StandardCharsets.UTF_8), null,
                ensure());
    }

    /** Starts a LittleSkin authorization: binding it to this identity, or recovering the identity bound to it. */
    static String littleskinAuthorizationUrl(boolean recover) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("purpose", recover ? "recover" : "bind");
        // Recovery sends an existing token if there is one (possibly null); binding needs an
        // identity, so ensure may create a guest.
        JsonObject answer = LobbyApi.send("POST", "/v1/littleskin/authorize", device(body),
                recover ? tokenIfPresent() : ensure());
        recovering = recover;
        // expiresIn is in seconds: 600 gives a deadline 600000 ms from now.
        authorizationUntil = System.currentTimeMillis() + answer.get("expiresIn").getAsLong() * 1000L;
        authorization = answer.get("id").getAsString();
        return answer.get("url").getAsString();
    }

    static boolean authorizationPending() {
        return !authorization.isEmpty() && System.currentTimeMillis() < authorizationUntil;
    }

    /** "complete", "expired", or anything else while the user has not finished on littleskin.cn. */
    static String pollAuthorization() throws Exception {
        String id = authorization;
        // With nothing pending, "expired" is returned without a request.
        if (id.isEmpty()) return "expired";
        String state = LobbyApi.send("GET", "/v1/littleskin/authorize/" + id, null, tokenIfPresent())
                .get("state").getAsString();
        // Only the two final states clear the pending id; any other state keeps polling possible.
        if (state.equals("complete") || state.equals("expired")) authorization = "";
        // A finished binding refreshes the record to pick up littleSkinBound; a recovery does not
        // refresh here.
        if (state.equals("complete") && !recovering) refresh();
        return state;
    }
}
