// Stand-in for the rest of the mclink service: health, mod policy, skin backup, service requests and the data export.
package mclink.stubs.service;

import static mclink.stubs.service.ServiceMain.LOBBY;
import static mclink.stubs.service.ServiceMain.obj;
import static mclink.stubs.service.ServiceMain.random;
import static mclink.stubs.service.ServiceMain.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import mclink.stubs.service.Identities.User;
import mclink.stubs.service.ServiceMain.Fail;
import mclink.stubs.service.ServiceMain.Reply;

/*
 * The mod policy is the maker's list of client mods whose settings are kept (none are listed here). A skin backup is one
 * PNG (at most 64 KiB) per identity. Service requests (reports, appeals, data access, deletion, consent withdrawal) are
 * recorded for the administrators; the export answers everything the service keeps about the identity.
 */
final class Misc {
    private record Skin(byte[] png, String model, String sha256) {
    }

    private static final Map<String, Skin> SKINS = new HashMap<>();
    private static final List<JsonObject> SERVICE_REQUESTS = new ArrayList<>();
    private static final List<String> KINDS = List.of("report", "appeal", "data_access", "deletion", "withdraw");

    private Misc() {
    }

    static void routes() {
        route(LOBBY, "GET", "/v1/health", call -> obj("ok", true, "time", System.currentTimeMillis()));
        route(LOBBY, "GET", "/v1/mod-policy", call -> obj("allowedClientMods", new JsonArray()));
        route(LOBBY, "PUT", "/v1/assets/skin", call -> {
            User user = Identities.user(call);
            byte[] png = call.body;
            if (png.length < 24 || png.length > 65536 || !Arrays.equals(Arrays.copyOf(png, 8),
                    new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}))
                throw new Fail(400, "invalid_skin");
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
            SKINS.put(user.id, new Skin(png, call.header("X-Skin-Model").equals("slim") ? "slim" : "wide", sha));
            return obj("sha256", sha);
        });
        route(LOBBY, "GET", "/v1/assets/skin", call -> {
            Skin skin = SKINS.get(Identities.user(call).id);
            if (skin == null) throw new Fail(404, "skin_not_found");
            return new Reply(200, "image/png", skin.png(), new HashMap<>());
        });
        route(LOBBY, "GET", "/v1/assets/skin/info", call -> skin(Identities.user(call).id));
        route(LOBBY, "POST", "/v1/service/requests", call -> {
            User user = Identities.user(call);
            String kind = call.text("kind"), description = call.text("description").strip();
            String contact = call.text("contact", "").strip();
            if (!KINDS.contains(kind) || description.isEmpty() || description.length() > 2000 || contact.length() > 120)
                throw new Fail(400, "invalid_request");
            JsonObject request = obj("id", "SR-" + random(4).toUpperCase(java.util.Locale.ROOT), "userId", user.id,
                    "kind", kind, "description", description, "contact", contact,
                    "state", "open", "createdAt", System.currentTimeMillis());
            SERVICE_REQUESTS.add(request);
            return obj("id", request.get("id"));
        });
        route(LOBBY, "GET", "/v1/service/export", call -> {
            User user = Identities.user(call);
            JsonObject identity = Identities.describe(user);
            identity.addProperty("littleSkin", user.littleSkin);
            identity.add("devices", Identities.devices(user.id));
            JsonArray friends = new JsonArray(), blocked = new JsonArray(), requests = new JsonArray(),
                    rooms = new JsonArray(), service = new JsonArray();
            Social.friends(user.id).forEach(friends::add);
            Social.blocks(user.id).forEach(blocked::add);
            for (Social.Request request : Social.REQUESTS.values())
                if (request.from().equals(user.id) || request.to().equals(user.id))
                    requests.add(obj("requestId", request.id(), "from", request.from(), "to", request.to()));
            for (Rooms.Room room : Rooms.ROOMS.values())
                if (room.ownerId.equals(user.id)) rooms.add(room.json());
            for (JsonObject request : SERVICE_REQUESTS)
                if (request.get("userId").getAsString().equals(user.id)) service.add(request);
            return obj("exportedAt", System.currentTimeMillis(), "identity", identity, "friends", friends,
                    "friendRequests", requests, "blocked", blocked, "favorites", Social.favorites(user.id),
                    "rooms", rooms, "skin", skin(user.id), "serviceRequests", service);
        });
    }

    private static JsonObject skin(String userId) {
        Skin skin = SKINS.get(userId);
        return skin == null ? obj("exists", false)
                : obj("exists", true, "sha256", skin.sha256(), "model", skin.model(), "size", skin.png().length);
    }
}
