// Stand-in for the mclink room service: directory, create/delete, join, members, management, shared files, tickets.
package mclink.stubs.service;

import static mclink.stubs.service.ServiceMain.LOBBY;
import static mclink.stubs.service.ServiceMain.obj;
import static mclink.stubs.service.ServiceMain.random;
import static mclink.stubs.service.ServiceMain.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mclink.stubs.service.Identities.User;
import mclink.stubs.service.ServiceMain.Call;
import mclink.stubs.service.ServiceMain.Fail;
import mclink.stubs.service.ServiceMain.Reply;

/*
 * A room is registered by its host (an identity) and answered by its host token afterwards; guests exchange their
 * identity for a room access token (join), then ask with both (Authorization: Bearer <identity>, X-Access-Token). The
 * host uploads its mod and resource manifests and files with the protocol of server/OfficialAssets (manifest →
 * cachedHashes → PUT per hash → complete); files are kept once per hash. Connected players (relay streams), the host
 * connection and its snapshots are filled in by the relay between the host's tunnel and the guests.
 */
final class Rooms {
    static final int FILE_LIMIT = 128 << 20;
    private static final long STORAGE_LIMIT = 2L << 30;
    private static final List<String> KINDS = List.of("mods", "resources");

    static final class Manifest {
        List<JsonObject> items = List.of();
        boolean complete;
    }

    /** A connected player: one relay stream into the host's tunnel. */
    record Member(int streamId, String userId, String playerName, String gameName, String characterUuid) {
    }

    record Access(String token, String roomId, String userId, String gameName) {
    }

    record Ticket(String token, String roomId, String userId, String access, long expires) {
    }

    static final class Room {
        final String id = random(6), code = random(4), hostToken = random(32), ownerId;
        String name, description, category, password, directAddress, profileId, visibility, gameVersion, loader;
        int maxPlayers;
        boolean secure, shareMods, shareResources, allowOffline, official;
        final Map<String, Manifest> manifests = Map.of("mods", new Manifest(), "resources", new Manifest());
        final Set<String> admins = new HashSet<>();
        final Map<String, Long> bans = new HashMap<>();
        final Map<Integer, Member> streams = new LinkedHashMap<>();
        // The relay's side: the game address it forwards for open rooms, the host connection and what the host reports.
        String address = "";
        int port;
        boolean hostConnected;
        JsonObject players, assets;
        long assetsAt, pingAt;
        int hostRelayMs = -1;
        double relayLagMs = -1;

        Room(String ownerId) {
            this.ownerId = ownerId;
        }

        boolean shares(String kind) {
            return kind.equals("mods") ? shareMods : shareResources;
        }

        String status() {
            return !hostConnected ? "offline" : shareMods && !manifests.get("mods").complete ? "preparing" : "online";
        }

        JsonObject json() {
            return obj("id", id, "name", name, "description", description, "gameVersion", gameVersion, "loader", loader,
                    "category", category, "players", players == null ? 0 : players.get("count").getAsInt(),
                    "maxPlayers", maxPlayers, "address", address, "port", port, "shareMods", shareMods,
                    "shareResources", shareResources, "passwordProtected", !password.isEmpty(),
                    "directAddress", directAddress, "allowOffline", allowOffline, "ownerId", ownerId,
                    "profileId", profileId, "visibility", visibility, "secureIdentity", secure, "official", official,
                    "status", status(), "mods", manifests.get("mods").items.size(),
                    "resources", manifests.get("resources").items.size());
        }
    }

    static final Map<String, Room> ROOMS = new LinkedHashMap<>();
    static final Map<String, Access> ACCESS = new LinkedHashMap<>();
    static final Map<String, Ticket> TICKETS = new HashMap<>();
    static final Map<String, byte[]> FILES = new HashMap<>();
    /** World profile → the last room registered for it (kept after the room closes, for favourites). */
    static final Map<String, JsonObject> PROFILES = new HashMap<>();

    private Rooms() {
    }

    static Room room(Call call) {
        Room room = ROOMS.get(call.param(0));
        if (room == null) throw new Fail(404, "room_not_found");
        return room;
    }

    static boolean host(Call call, Room room) {
        return call.bearer().equals(room.hostToken);
    }

    static void requireHost(Call call, Room room) {
        if (!host(call, room)) throw new Fail(403, "room_access_denied");
    }

    /** The host, the owner, or a guest whose access token belongs to the bearer identity; else 403. */
    static Access viewer(Call call, Room room) {
        if (host(call, room)) return null;
        User user = Identities.user(call);
        Access access = ACCESS.get(call.header("X-Access-Token"));
        if (access != null && access.roomId().equals(room.id)) {
            if (!access.userId().equals(user.id)) throw new Fail(403, "identity_changed");
            return access;
        }
        if (user.id.equals(room.ownerId)) return null;
        throw new Fail(403, "room_access_denied");
    }

    static boolean visible(Room room, User viewer) {
        if (room.visibility.equals("public")) return true;
        if (viewer == null) return false;
        return viewer.id.equals(room.ownerId) || Social.invited(viewer.id, room.id)
                || room.visibility.equals("friends") && Social.friends(room.ownerId).contains(viewer.id);
    }

    /** The room a user hosts or last joined, "" when none is open. */
    static String presence(String userId) {
        for (Room room : ROOMS.values()) if (room.ownerId.equals(userId)) return room.id;
        String found = "";
        for (Access access : ACCESS.values()) if (access.userId().equals(userId)) found = access.roomId();
        return found;
    }

    private static String text(Call call, String key, int max) {
        String value = call.text(key, "").strip();
        if (value.length() > max) throw new Fail(400, "invalid_room_options");
        return value;
    }

    static void routes() {
        route(LOBBY, "GET", "/v1/rooms", call -> {
            User viewer = Identities.optional(call);
            JsonArray official = new JsonArray(), personal = new JsonArray();
            for (Room room : ROOMS.values())
                if (visible(room, viewer)) (room.official ? official : personal).add(room.json());
            return obj("official", official, "personal", personal, "viewer", viewer == null ? "" : viewer.id);
        });
        route(LOBBY, "POST", "/v1/rooms", call -> {
            User owner = Identities.user(call);
            Room room = new Room(owner.id);
            room.name = text(call, "name", 64);
            room.description = text(call, "description", 2000);
            room.category = text(call, "category", 32);
            room.password = call.text("password", "");
            room.directAddress = text(call, "directAddress", 255);
            room.profileId = text(call, "profileId", 64);
            room.visibility = call.text("visibility", "public");
            room.gameVersion = text(call, "gameVersion", 32);
            room.loader = text(call, "loader", 32);
            room.maxPlayers = call.number("maxPlayers", 8);
            room.secure = call.flag("secureIdentity");
            room.shareMods = call.flag("shareMods");
            room.shareResources = call.flag("shareResources");
            room.allowOffline = call.flag("allowOffline");
            if (room.name.isEmpty() || room.gameVersion.isEmpty() || room.loader.isEmpty()
                    || !List.of("public", "hidden", "friends").contains(room.visibility)
                    || room.maxPlayers < 2 || room.maxPlayers > 32 || room.password.length() > 64
                    || !room.profileId.matches("[A-Za-z0-9_-]*")
                    || !room.directAddress.isEmpty() && (room.secure || !room.visibility.equals("public")))
                throw new Fail(400, "invalid_room_options");
            ROOMS.put(room.id, room);
            if (!room.profileId.isEmpty())
                PROFILES.put(room.profileId, obj("roomId", room.id, "name", room.name, "description",
                        room.description, "gameVersion", room.gameVersion, "loader", room.loader, "category",
                        room.category, "ownerId", room.ownerId, "official", room.official, "maxPlayers", room.maxPlayers));
            return obj("id", room.id, "name", room.name, "hostToken", room.hostToken, "invite", room.id + ":" + room.code,
                    "ownerId", room.ownerId, "hostWebSocketPath", "/v1/host/" + room.id, "maxPlayers", room.maxPlayers,
                    "secureIdentity", room.secure, "shareMods", room.shareMods, "shareResources", room.shareResources);
        });
        route(LOBBY, "DELETE", "/v1/rooms/{id}", call -> {
            Room room = room(call);
            requireHost(call, room);
            ROOMS.remove(room.id);
            ACCESS.values().removeIf(access -> access.roomId().equals(room.id));
            TICKETS.values().removeIf(ticket -> ticket.roomId().equals(room.id));
            Social.INVITES.values().removeIf(invite -> invite.roomId().equals(room.id));
            return null;
        });
        route(LOBBY, "GET", "/v1/rooms/{id}", call -> {
            Room room = room(call);
            viewer(call, room);
            return room.json();
        });
        route(LOBBY, "POST", "/v1/rooms/{id}/join", call -> {
            User user = Identities.user(call);
            Room room = room(call);
            String code = call.text("joinCode", "").strip(), name = call.text("gameName");
            boolean owner = user.id.equals(room.ownerId);
            long banned = room.bans.getOrDefault(user.id, 0L) - System.currentTimeMillis();
            if (banned > 0) throw new Fail(403, "room_banned", (int) (banned / 1000) + 1);
            if (!owner && !code.isEmpty() && !code.equals(room.code)) throw new Fail(403, "invalid_invite");
            if (!owner && code.isEmpty() && !visible(room, user)) throw new Fail(404, "room_not_found");
            if (!owner && !room.password.isEmpty() && !room.password.equals(call.text("password", "")))
                throw new Fail(403, "invalid_password");
            if (!name.matches("[A-Za-z0-9_]{3,16}")) throw new Fail(400, "invalid_game_name");
            Access access = new Access(random(32), room.id, user.id, name);
            ACCESS.put(access.token(), access);
            Characters.Book book = Characters.BOOKS.get(room.id);
            return obj("room", room.json(), "accessToken", access.token(), "characterProtocol", book == null ? 0 : 1,
                    "playerName", book == null ? name : book.playerName(user.id, name));
        });
        route(LOBBY, "POST", "/v1/rooms/{id}/ticket", call -> {
            Room room = room(call);
            Access access = viewer(call, room);
            if (access == null) throw new Fail(403, "room_access_denied");
            Ticket ticket = new Ticket(random(32), room.id, access.userId(), access.token(),
                    System.currentTimeMillis() + 60_000);
            TICKETS.put(ticket.token(), ticket);
            return obj("ticket", ticket.token(), "expiresIn", 60);
        });
        route(LOBBY, "GET", "/v1/rooms/{id}/members", call -> {
            Room room = room(call);
            viewer(call, room);
            JsonArray members = new JsonArray();
            User owner = Identities.USERS.get(room.ownerId);
            members.add(obj("userId", room.ownerId, "playerName", owner.gameName, "characterUuid", "",
                    "gameName", owner.gameName, "host", true, "admin", false, "streamId", 0, "accountName", owner.account));
            for (Member member : room.streams.values()) {
                User user = Identities.USERS.get(member.userId());
                members.add(obj("userId", member.userId(), "playerName", member.playerName(),
                        "characterUuid", member.characterUuid(), "gameName", member.gameName(), "host", false,
                        "admin", room.admins.contains(member.userId()), "streamId", member.streamId(),
                        "accountName", user == null ? "" : user.account));
            }
            return obj("members", members);
        });
        route(LOBBY, "POST", "/v1/rooms/{id}/kick", call -> {
            Room room = room(call);
            User actor = host(call, room) ? null : Identities.user(call);
            boolean owner = actor == null || actor.id.equals(room.ownerId);
            if (!owner && !(room.secure && room.admins.contains(actor.id))) throw new Fail(403, "room_management_denied");
            Member target = room.streams.get(call.number("streamId", 0));
            if (target == null) throw new Fail(404, "member_not_found");
            if (!owner && (room.admins.contains(target.userId()) || target.userId().equals(room.ownerId)))
                throw new Fail(403, "protected_member");
            // The relay closes the stream (CLOSE frame to the host, close to the guest) once it is gone from here.
            room.streams.remove(target.streamId());
            int ban = call.number("banSeconds", 0);
            if (ban > 0 && !target.userId().isEmpty())
                room.bans.put(target.userId(), System.currentTimeMillis() + Math.min(ban, 86_400) * 1000L);
            return null;
        });
        route(LOBBY, "POST", "/v1/rooms/{id}/admins", call -> {
            Room room = room(call);
            if (!host(call, room) && !Identities.user(call).id.equals(room.ownerId))
                throw new Fail(403, "room_management_denied");
            if (!room.secure) throw new Fail(409, "verified_room_required");
            String userId = call.text("userId");
            if (call.flag("grant")) {
                if (room.streams.values().stream().noneMatch(member -> member.userId().equals(userId)))
                    throw new Fail(404, "member_not_found");
                room.admins.add(userId);
            } else room.admins.remove(userId);
            return null;
        });
        route(LOBBY, "GET", "/v1/rooms/{id}/assets/status", call -> {
            Room room = room(call);
            viewer(call, room);
            JsonObject result = room.assets == null ? obj("dedicated", room.official) : room.assets.deepCopy();
            result.addProperty("reported", room.assets != null);
            result.addProperty("ageMs", room.assets == null ? -1 : System.currentTimeMillis() - room.assetsAt);
            return result;
        });
        route(LOBBY, "GET", "/v1/rooms/{id}/latency", call -> {
            Room room = room(call);
            JsonObject result = room.players == null ? new JsonObject() : room.players.deepCopy();
            result.addProperty("hostRelayMs", room.hostRelayMs);
            result.addProperty("sampleAgeMs", room.pingAt == 0 ? -1 : System.currentTimeMillis() - room.pingAt);
            result.addProperty("relayLagMs", room.relayLagMs);
            return result;
        });
        for (String kind : KINDS) files(kind);
    }

    private static long stored() {
        return FILES.values().stream().mapToLong(bytes -> bytes.length).sum();
    }

    private static JsonObject entry(Manifest manifest, String sha) {
        return manifest.items.stream().filter(item -> item.get("sha256").getAsString().equals(sha)).findFirst()
                .orElseThrow(() -> new Fail(404, "asset_not_found"));
    }

    private static boolean required(String kind, JsonObject item) {
        return !kind.equals("mods") || item.get("required").getAsBoolean();
    }

    private static JsonObject checked(String kind, JsonElement value) {
        JsonObject item = value.getAsJsonObject(), copy = new JsonObject();
        List<String> keys = kind.equals("mods") ? List.of("id", "name", "version", "filename", "sha256")
                : List.of("kind", "name", "filename", "sha256");
        for (String key : keys) copy.addProperty(key, item.get(key).getAsString());
        long size = item.get("size").getAsLong();
        copy.addProperty("size", size);
        if (kind.equals("mods")) copy.addProperty("required", item.get("required").getAsBoolean());
        if (!copy.get("sha256").getAsString().matches("[0-9a-f]{64}") || size <= 0 || size > FILE_LIMIT
                || !copy.get("filename").getAsString().matches("[^/\\\\\r\n]{1,128}")
                || copy.get("name").getAsString().isBlank() || copy.get("name").getAsString().length() > 100
                || kind.equals("mods") && !copy.get("id").getAsString().matches("[a-z0-9_-]{1,64}")
                || kind.equals("resources") && !List.of("resourcepack", "shaderpack").contains(copy.get("kind").getAsString()))
            throw new Fail(400, "invalid_manifest");
        return copy;
    }

    private static void files(String kind) {
        String base = "/v1/rooms/{id}/" + kind;
        route(LOBBY, "POST", base + "/manifest", call -> {
            Room room = room(call);
            requireHost(call, room);
            if (!room.shares(kind)) throw new Fail(409, "sharing_disabled");
            List<JsonObject> items = new ArrayList<>();
            try {
                for (JsonElement value : call.json().getAsJsonArray(kind)) items.add(checked(kind, value));
            } catch (RuntimeException error) {
                if (error instanceof Fail) throw error;
                throw new Fail(400, "invalid_manifest");
            }
            if (items.size() > (kind.equals("mods") ? 1280 : 32)) throw new Fail(400, "invalid_manifest");
            Manifest manifest = room.manifests.get(kind);
            if (!items.equals(manifest.items)) {
                manifest.items = List.copyOf(items);
                manifest.complete = false;
            }
            JsonArray cached = new JsonArray();
            for (JsonObject item : items)
                if (FILES.containsKey(item.get("sha256").getAsString())) cached.add(item.get("sha256"));
            return obj("cachedHashes", cached);
        });
        route(LOBBY, "PUT", base + "/{sha}", call -> {
            Room room = room(call);
            requireHost(call, room);
            JsonObject item = entry(room.manifests.get(kind), call.param(1));
            byte[] body = call.body;
            if (body.length != item.get("size").getAsLong() || !HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(body)).equals(call.param(1)))
                throw new Fail(400, "hash_mismatch");
            if (!FILES.containsKey(call.param(1)) && stored() + body.length > STORAGE_LIMIT)
                throw new Fail(503, "storage_low", 60);
            FILES.put(call.param(1), body);
            return null;
        });
        route(LOBBY, "POST", base + "/complete", call -> {
            Room room = room(call);
            requireHost(call, room);
            Manifest manifest = room.manifests.get(kind);
            for (JsonObject item : manifest.items)
                if (required(kind, item) && !FILES.containsKey(item.get("sha256").getAsString()))
                    throw new Fail(409, "upload_incomplete");
            manifest.complete = true;
            return null;
        });
        route(LOBBY, "GET", base, call -> {
            Room room = room(call);
            viewer(call, room);
            Manifest manifest = room.manifests.get(kind);
            JsonArray items = new JsonArray();
            for (JsonObject item : manifest.items) {
                JsonObject row = item.deepCopy();
                row.addProperty("ready", FILES.containsKey(item.get("sha256").getAsString()));
                items.add(row);
            }
            return obj("sharing", room.shares(kind), "complete", !room.shares(kind) || manifest.complete, kind, items);
        });
        route(LOBBY, "GET", base + "/{sha}", call -> {
            Room room = room(call);
            viewer(call, room);
            entry(room.manifests.get(kind), call.param(1));
            byte[] file = FILES.get(call.param(1));
            if (file == null) throw new Fail(404, "asset_not_found");
            String range = call.header("Range");
            long from = range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
            if (from >= file.length && from > 0) throw new Fail(416, "range_not_satisfiable");
            Map<String, String> headers = new HashMap<>();
            if (from > 0) headers.put("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
            return new Reply(from > 0 ? 206 : 200, "application/octet-stream",
                    Arrays.copyOfRange(file, (int) from, file.length), headers);
        });
    }
}
