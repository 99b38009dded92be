// Stand-in for the mclink room skin exchange and LittleSkin's public CSL API (csl/{name}.json, textures/{hash}).
package mclink.stubs.service;

import static mclink.stubs.service.ServiceMain.LOBBY;
import static mclink.stubs.service.ServiceMain.obj;
import static mclink.stubs.service.ServiceMain.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import mclink.stubs.service.Identities.User;
import mclink.stubs.service.ServiceMain.Call;
import mclink.stubs.service.ServiceMain.Fail;
import mclink.stubs.service.ServiceMain.Reply;

/*
 * Each room member (the host by its host token or the owner identity, a guest by identity + X-Access-Token) publishes
 * at most one skin PNG (64 KiB, X-Skin-Model slim/wide) for the room or withdraws it; members list the room's skins and
 * fetch each PNG by its SHA-256. A room's skins go with the room. littleskin.cn answers CSL look-ups from the LittleSkin
 * players' skins held here; the stand-in-only PUT littleskin.cn/stub/skins/{name} gives a player a public skin (an
 * empty body takes it away). Players bound to an identity but without a skin answer an empty "skins".
 */
final class Skins {
    private record Skin(String userId, String playerName, String model, String sha256, byte[] png) {
        JsonObject json() {
            return obj("userId", userId, "playerName", playerName, "model", model, "sha256", sha256, "size", png.length);
        }
    }

    private static final Map<String, Map<String, Skin>> ROOMS = new HashMap<>();
    private static final Map<String, Skin> LITTLE_SKIN = new HashMap<>();

    private Skins() {
    }

    /** The room's skins by user id; skins of closed rooms are dropped first. */
    private static Map<String, Skin> skins(Rooms.Room room) {
        ROOMS.keySet().retainAll(Rooms.ROOMS.keySet());
        return ROOMS.computeIfAbsent(room.id, id -> new LinkedHashMap<>());
    }

    /** The member asking: {user id, game name}. */
    private static String[] member(Call call, Rooms.Room room) {
        Rooms.Access access = Rooms.viewer(call, room);
        if (access != null) return new String[]{access.userId(), access.gameName()};
        User owner = Identities.USERS.get(room.ownerId);
        return new String[]{room.ownerId, owner == null ? "" : owner.gameName};
    }

    private static Skin png(Call call, String userId, String name, int limit) throws Exception {
        byte[] png = call.body;
        if (png.length < 24 || png.length > limit || !Arrays.equals(Arrays.copyOf(png, 8),
                new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}))
            throw new Fail(400, "invalid_skin");
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
        return new Skin(userId, name, call.header("X-Skin-Model").equals("slim") ? "slim" : "wide", sha, png);
    }

    static void routes() {
        route(LOBBY, "PUT", "/v1/rooms/{id}/skins", call -> {
            Rooms.Room room = Rooms.room(call);
            String[] member = member(call, room);
            Skin skin = png(call, member[0], member[1], 65536);
            skins(room).put(member[0], skin);
            return obj("sha256", skin.sha256());
        });
        route(LOBBY, "DELETE", "/v1/rooms/{id}/skins", call -> {
            Rooms.Room room = Rooms.room(call);
            skins(room).remove(member(call, room)[0]);
            return null;
        });
        route(LOBBY, "GET", "/v1/rooms/{id}/skins", call -> {
            Rooms.Room room = Rooms.room(call);
            member(call, room);
            JsonArray list = new JsonArray();
            for (Skin skin : skins(room).values()) list.add(skin.json());
            return obj("skins", list);
        });
        route(LOBBY, "GET", "/v1/rooms/{id}/skins/{sha}", call -> {
            Rooms.Room room = Rooms.room(call);
            member(call, room);
            for (Skin skin : skins(room).values())
                if (skin.sha256().equals(call.param(1))) return new Reply(200, "image/png", skin.png(), new HashMap<>());
            throw new Fail(404, "skin_not_found");
        });
        route("littleskin.cn", "PUT", "/stub/skins/{name}", call -> {
            String name = call.param(0);
            if (call.body.length == 0) LITTLE_SKIN.remove(name.toLowerCase(Locale.ROOT));
            else LITTLE_SKIN.put(name.toLowerCase(Locale.ROOT), png(call, "", name, Rooms.FILE_LIMIT));
            return null;
        });
        route("littleskin.cn", "GET", "/csl/{name}\\.json", call -> {
            String name = call.param(0);
            Skin skin = LITTLE_SKIN.get(name.toLowerCase(Locale.ROOT));
            JsonObject skins = new JsonObject();
            if (skin != null) skins.addProperty(skin.model().equals("slim") ? "slim" : "default", skin.sha256());
            else if (Identities.USERS.values().stream().noneMatch(user -> user.littleSkin.equalsIgnoreCase(name)))
                throw new Fail(404, "not_found");
            return obj("username", skin == null ? name : skin.playerName(), "skins", skins);
        });
        route("littleskin.cn", "GET", "/textures/{hash}", call -> {
            for (Skin skin : LITTLE_SKIN.values())
                if (skin.sha256().equals(call.param(0))) return new Reply(200, "image/png", skin.png(), new HashMap<>());
            throw new Fail(404, "not_found");
        });
    }
}
