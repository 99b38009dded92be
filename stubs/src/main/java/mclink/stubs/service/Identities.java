// Stand-in for the mclink identity service (guests, devices, accounts, recovery and pairing) and LittleSkin's sign-in page.
package mclink.stubs.service;

import static mclink.stubs.service.ServiceMain.LOBBY;
import static mclink.stubs.service.ServiceMain.obj;
import static mclink.stubs.service.ServiceMain.random;
import static mclink.stubs.service.ServiceMain.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import mclink.stubs.service.ServiceMain.Call;
import mclink.stubs.service.ServiceMain.Fail;
import mclink.stubs.service.ServiceMain.Reply;

/*
 * An identity (mclink ID) is made as a guest on first use and may later get an account name and password, a recovery
 * code and a bound LittleSkin player. Each device that uses it holds its own bearer token; revoking a device ends that
 * token (401 invalid_device). littleskin.cn/oauth/authorize plays LittleSkin's part: visiting the URL handed out by
 * /v1/littleskin/authorize signs in as the LittleSkin player named by user= (default login_hint=, the game name) and
 * completes the authorization: a bind ties that player to the identity, a recover shows a fresh recovery code.
 */
final class Identities {
    static final class User {
        final String id = ServiceMain.uuid();
        String gameName;
        String account = "";
        String password = "";
        String recovery = code();
        String littleSkin = "";

        User(String gameName) {
            this.gameName = gameName;
        }
    }

    record Device(String id, String token, String userId, String label, long created) {
    }

    private record Pairing(String userId, long expires) {
    }

    private static final class Authorization {
        final String purpose, userId, hint;
        final long expires = System.currentTimeMillis() + 600_000;
        String state = "pending";

        Authorization(String purpose, String userId, String hint) {
            this.purpose = purpose;
            this.userId = userId;
            this.hint = hint;
        }
    }

    static final Map<String, User> USERS = new LinkedHashMap<>();
    static final Map<String, Device> TOKENS = new LinkedHashMap<>();
    private static final Map<String, Device> REVOKED = new HashMap<>();
    private static final Map<String, Pairing> PAIRING = new HashMap<>();
    private static final Map<String, Authorization> AUTHORIZATIONS = new HashMap<>();

    private Identities() {
    }

    /** The identity behind the request's bearer token. */
    static User user(Call call) {
        return USERS.get(device(call).userId());
    }

    /** The identity behind the bearer token, or null when there is none or it is not an identity token. */
    static User optional(Call call) {
        Device device = TOKENS.get(call.bearer());
        return device == null ? null : USERS.get(device.userId());
    }

    static Device device(Call call) {
        String token = call.bearer();
        if (token.isEmpty()) throw new Fail(401, "identity_required");
        if (REVOKED.containsKey(token)) throw new Fail(401, "invalid_device");
        Device device = TOKENS.get(token);
        if (device == null) throw new Fail(401, "invalid_token");
        return device;
    }

    /** Finds an identity by mclink ID, account name, or a game name that only one identity uses. */
    static User find(String key) {
        User found = USERS.get(key.toLowerCase(java.util.Locale.ROOT));
        if (found != null) return found;
        for (User user : USERS.values())
            if (!user.account.isEmpty() && user.account.equalsIgnoreCase(key)) return user;
        var named = USERS.values().stream().filter(user -> user.gameName.equalsIgnoreCase(key)).toList();
        return named.size() == 1 ? named.getFirst() : null;
    }

    static JsonObject describe(User user) {
        return obj("userId", user.id, "gameName", user.gameName, "accountName", user.account);
    }

    static JsonArray devices(String userId) {
        JsonArray result = new JsonArray();
        for (Device device : TOKENS.values())
            if (device.userId().equals(userId))
                result.add(obj("deviceId", device.id(), "label", device.label(), "createdAt", device.created()));
        return result;
    }

    private static String code() {
        return random(10).toUpperCase(java.util.Locale.ROOT).replaceAll("(.{5})(?!$)", "$1-");
    }

    private static String hash(String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(("mclink-stand-in:" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String gameName(Call call) {
        String name = call.text("gameName");
        if (!name.matches("[A-Za-z0-9_]{3,16}")) throw new Fail(400, "invalid_game_name");
        return name;
    }

    /** Gives the identity a new device and answers its credential. */
    private static JsonObject issue(User user, Call call) {
        String label = call.text("label", "").strip();
        Device device = new Device(random(8), random(32), user.id, label.isEmpty() ? "未命名设备" : label,
                System.currentTimeMillis());
        TOKENS.put(device.token(), device);
        JsonObject result = describe(user);
        result.addProperty("token", device.token());
        result.addProperty("deviceId", device.id());
        result.addProperty("littleSkinBound", !user.littleSkin.isEmpty());
        return result;
    }

    private static void revoke(Device device) {
        TOKENS.remove(device.token());
        REVOKED.put(device.token(), device);
    }

    static void routes() {
        route(LOBBY, "POST", "/v1/identity/guest", call -> {
            User user = new User(gameName(call));
            USERS.put(user.id, user);
            JsonObject result = issue(user, call);
            result.addProperty("recoveryCode", user.recovery);
            return result;
        });
        route(LOBBY, "GET", "/v1/identity/me", call -> {
            Device device = device(call);
            User user = USERS.get(device.userId());
            JsonObject result = describe(user);
            result.addProperty("deviceId", device.id());
            result.addProperty("littleSkinBound", !user.littleSkin.isEmpty());
            return result;
        });
        route(LOBBY, "GET", "/v1/identity/devices", call -> obj("devices", devices(user(call).id)));
        route(LOBBY, "DELETE", "/v1/identity/devices/{id}", call -> {
            User user = user(call);
            Device device = TOKENS.values().stream().filter(candidate -> candidate.id().equals(call.param(0))
                    && candidate.userId().equals(user.id)).findFirst().orElseThrow(() -> new Fail(404, "device_not_found"));
            revoke(device);
            return null;
        });
        route(LOBBY, "POST", "/v1/identity/logout", call -> {
            revoke(device(call));
            return null;
        });
        route(LOBBY, "POST", "/v1/identity/recovery", call -> {
            User user = user(call);
            user.recovery = code();
            return obj("recoveryCode", user.recovery);
        });
        route(LOBBY, "POST", "/v1/identity/pairing", call -> {
            User user = user(call);
            String code = random(4).toUpperCase(java.util.Locale.ROOT);
            PAIRING.put(code, new Pairing(user.id, System.currentTimeMillis() + 300_000));
            return obj("pairingCode", code, "expiresIn", 300);
        });
        route(LOBBY, "POST", "/v1/identity/redeem", call -> {
            String code = call.text("code").strip().toUpperCase(java.util.Locale.ROOT);
            String name = gameName(call);
            User user;
            if (call.text("kind").equals("recovery")) {
                user = USERS.values().stream().filter(candidate -> candidate.recovery.equals(code)).findFirst()
                        .orElseThrow(() -> new Fail(403, "invalid_recovery_code"));
                user.recovery = code();
            } else {
                Pairing pairing = PAIRING.remove(code);
                if (pairing == null || pairing.expires() < System.currentTimeMillis())
                    throw new Fail(403, "invalid_pairing_code");
                user = USERS.get(pairing.userId());
            }
            user.gameName = name;
            JsonObject result = issue(user, call);
            result.addProperty("recoveryCode", user.recovery);
            return result;
        });
        route(LOBBY, "POST", "/v1/account/register", call -> {
            User user = user(call);
            String account = call.text("account").strip(), password = call.text("password");
            if (!user.account.isEmpty()) throw new Fail(409, "account_already_registered");
            if (!account.matches("[A-Za-z0-9_]{3,32}")) throw new Fail(400, "invalid_account");
            if (password.length() < 10) throw new Fail(400, "weak_password");
            if (USERS.values().stream().anyMatch(other -> other.account.equalsIgnoreCase(account)))
                throw new Fail(409, "account_taken");
            user.account = account;
            user.password = hash(password);
            return describe(user);
        });
        route(LOBBY, "POST", "/v1/account/login", call -> {
            String account = call.text("account").strip();
            String password = hash(call.text("password"));
            String name = gameName(call);
            User user = USERS.values().stream().filter(candidate -> !candidate.account.isEmpty()
                    && candidate.account.equalsIgnoreCase(account) && candidate.password.equals(password))
                    .findFirst().orElseThrow(() -> new Fail(401, "invalid_credentials"));
            user.gameName = name;
            return issue(user, call);
        });
        route(LOBBY, "POST", "/v1/account/password", call -> {
            User user = user(call);
            if (user.account.isEmpty()) throw new Fail(409, "account_required");
            if (!user.password.equals(hash(call.text("currentPassword")))) throw new Fail(401, "invalid_credentials");
            if (call.text("password").length() < 10) throw new Fail(400, "weak_password");
            user.password = hash(call.text("password"));
            return null;
        });
        route(LOBBY, "POST", "/v1/littleskin/authorize", call -> {
            String purpose = call.text("purpose");
            if (!purpose.equals("bind") && !purpose.equals("recover")) throw new Fail(400, "invalid_request");
            String userId = purpose.equals("bind") ? user(call).id : "";
            String id = random(16), hint = gameName(call);
            AUTHORIZATIONS.put(id, new Authorization(purpose, userId, hint));
            return obj("id", id, "expiresIn", 600, "url", "https://littleskin.cn/oauth/authorize?client_id=mclink&state="
                    + id + "&login_hint=" + URLEncoder.encode(hint, StandardCharsets.UTF_8));
        });
        route(LOBBY, "GET", "/v1/littleskin/authorize/{id}", call -> {
            Authorization found = AUTHORIZATIONS.get(call.param(0));
            if (found == null) throw new Fail(404, "authorization_not_found");
            if (found.state.equals("pending") && found.expires < System.currentTimeMillis()) found.state = "expired";
            return obj("state", found.state);
        });
        route("littleskin.cn", "GET", "/oauth/authorize", call -> {
            Authorization found = AUTHORIZATIONS.get(call.query("state"));
            if (found == null || !found.state.equals("pending") || found.expires < System.currentTimeMillis())
                return page(400, "授权请求无效或已过期，请回到游戏重新开始。");
            // No password or consent step happens here: the page grants access as whichever player
            // user= names. LittleSkin's real OAuth authorize page makes the visitor sign in and
            // approve first.
            String player = call.query("user").isEmpty() ? found.hint : call.query("user");
            if (found.purpose.equals("bind")) {
                for (User other : USERS.values()) if (other.littleSkin.equalsIgnoreCase(player)) other.littleSkin = "";
                USERS.get(found.userId).littleSkin = player;
                found.state = "complete";
                return page(200, "LittleSkin 角色 " + player + " 已授权给 mclink，可以回到游戏。");
            }
            User user = USERS.values().stream().filter(candidate -> candidate.littleSkin.equalsIgnoreCase(player))
                    .findFirst().orElse(null);
            if (user == null) {
                found.state = "expired";
                return page(404, "LittleSkin 角色 " + player + " 没有绑定 mclink 身份。");
            }
            user.recovery = code();
            found.state = "complete";
            return page(200, "mclink 恢复码：" + user.recovery + "\n请在游戏的「换电脑」页粘贴并点击「使用恢复码」。");
        });
    }

    private static Reply page(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), new HashMap<>());
    }
}
