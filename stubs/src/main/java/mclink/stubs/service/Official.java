// Stand-in for the mclink official-server registry: node registration, the direct TLS entry and its admissions.
package mclink.stubs.service;

import static mclink.stubs.service.ServiceMain.LOBBY;
import static mclink.stubs.service.ServiceMain.obj;
import static mclink.stubs.service.ServiceMain.route;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mclink.stubs.service.Identities.User;
import mclink.stubs.service.Rooms.Access;
import mclink.stubs.service.Rooms.Member;
import mclink.stubs.service.Rooms.Room;
import mclink.stubs.service.Rooms.Ticket;
import mclink.stubs.service.ServiceMain.Call;
import mclink.stubs.service.ServiceMain.Fail;

/*
 * A dedicated server running the mod (server/OfficialServer) registers with its node key. The real service hands keys
 * out through its admin tool; this stand-in accepts any key of the form the mod checks ([A-Za-z0-9_-]{64}), and each
 * distinct key registers its own official server: a public, verified room in the directory's official section, owned
 * by an identity made for the node, answered by its host token afterwards like a personal room (character catalog,
 * shared files, host WebSocket). Its direct TLS entry gets a port assigned here (mclink+tls://relay.example:<port>);
 * the directory lists it once the server has posted the certificate's fingerprint. A guest's connection ticket
 * (POST /v1/rooms/{id}/ticket) is admitted once, as a room member whose stream id comes from the upper range below.
 */
final class Official {
    /** Direct stream ids start here, clear of the relay's own. */
    static final int DIRECT_STREAMS = 1 << 30;
    private static final long GRACE = 15_000;

    private static final class Node {
        final String ownerId;
        final int directPort;
        String roomId = "", fingerprint = "";

        Node(String ownerId, int directPort) {
            this.ownerId = ownerId;
            this.directPort = directPort;
        }

        String address() {
            return "mclink+tls://relay.example:" + directPort;
        }
    }

    private static final Map<String, Node> NODES = new HashMap<>();
    private static final Map<Integer, Long> ADMITTED = new HashMap<>();
    private static int nextStream = DIRECT_STREAMS;

    private Official() {
    }

    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    /** The official room of the path, asked with its host token, and its node. */
    private static Node node(Call call) {
        Room room = Rooms.room(call);
        Rooms.requireHost(call, room);
        return NODES.values().stream().filter(node -> node.roomId.equals(room.id)).findFirst()
                .orElseThrow(() -> new Fail(404, "room_not_found"));
    }

    static void routes() {
        route(LOBBY, "POST", "/v1/official/connect", call -> {
            String key = call.bearer();
            if (!key.matches("[A-Za-z0-9_-]{64}")) throw new Fail(401, "invalid_node_key");
            int target = call.number("targetPort", 0);
            String version = call.text("gameVersion").strip(), loader = call.text("loader").strip();
            if (target < 1 || target > 65535 || call.number("characterProtocol", 0) != 1 || version.isEmpty()
                    || version.length() > 32 || loader.isEmpty() || loader.length() > 32
                    || !call.text("assetFingerprint").matches("[0-9a-f]{64}"))
                throw new Fail(400, "invalid_request");
            Node node = NODES.get(key);
            if (node == null) {
                User owner = new User("Server" + (NODES.size() + 1));
                Identities.USERS.put(owner.id, owner);
                NODES.put(key, node = new Node(owner.id, freePort()));
            }
            Room room = Rooms.ROOMS.get(node.roomId);
            if (room == null) {
                room = new Room(node.ownerId);
                room.name = "官方服务器 " + Identities.USERS.get(node.ownerId).gameName;
                room.description = room.category = room.password = room.profileId = "";
                room.visibility = "public";
                room.maxPlayers = 8; // the real service takes it from the node's registration (≤ server.properties)
                room.secure = room.official = room.shareMods = room.shareResources = true;
                Rooms.ROOMS.put(room.id, room);
                node.roomId = room.id;
            }
            room.gameVersion = version;
            room.loader = loader;
            boolean direct = call.number("directProtocol", 0) == 1;
            if (!direct) node.fingerprint = "";
            room.directAddress = node.fingerprint.isEmpty() ? "" : node.address() + "#" + node.fingerprint;
            JsonObject result = obj("id", room.id, "hostToken", room.hostToken, "hostWebSocketPath",
                    "/v1/host/" + room.id, "maxPlayers", room.maxPlayers);
            if (direct) result.addProperty("directAddress", room.directAddress.isEmpty() ? node.address() : room.directAddress);
            return result;
        });
        route(LOBBY, "POST", "/v1/official/direct/{id}/ready", call -> {
            Node node = node(call);
            String fingerprint = call.text("fingerprint");
            if (!fingerprint.isEmpty() && !fingerprint.matches("[0-9a-f]{64}")) throw new Fail(400, "invalid_request");
            node.fingerprint = fingerprint;
            Rooms.ROOMS.get(node.roomId).directAddress = fingerprint.isEmpty() ? "" : node.address() + "#" + fingerprint;
            return null;
        });
        route(LOBBY, "POST", "/v1/official/direct/{id}/admit", call -> {
            node(call);
            Room room = Rooms.room(call);
            Ticket ticket = Rooms.TICKETS.get(call.text("ticket"));
            if (ticket == null || !ticket.roomId().equals(room.id)) throw new Fail(403, "invalid_ticket");
            Rooms.TICKETS.remove(ticket.token());
            Access access = Rooms.ACCESS.get(ticket.access());
            long now = System.currentTimeMillis();
            if (ticket.expires() < now || access == null) throw new Fail(403, "invalid_ticket");
            if (room.bans.getOrDefault(access.userId(), 0L) > now) throw new Fail(403, "room_banned");
            if (room.streams.size() >= room.maxPlayers) throw new Fail(409, "room_full");
            String user = access.userId(), name = access.gameName();
            Characters.Book book = Characters.BOOKS.get(room.id);
            String uuid = book == null ? user : book.bindings.getOrDefault(user, user);
            String playerName = book == null ? name : book.playerName(user, name);
            int id = nextStream++;
            room.streams.put(id, new Member(id, user, playerName, name, uuid));
            ADMITTED.put(id, now);
            return obj("streamId", id, "userId", user, "playerUuid", uuid, "playerName", playerName, "gameName", name,
                    "characterProtocol", book == null ? 0 : 1);
        });
    }

    /**
     * The relay's part when a host sends direct_snapshot {streams}: direct members the host no longer reports leave the
     * room (after a grace for a stream still opening); answers the reported streams the room no longer has (kicked),
     * which the relay closes with CLOSE frames, before it answers direct_ack.
     */
    static List<Integer> directSnapshot(Room room, JsonObject snapshot) {
        Set<Integer> live = new HashSet<>();
        for (JsonElement id : snapshot.getAsJsonArray("streams")) live.add((int) id.getAsLong());
        long now = System.currentTimeMillis();
        room.streams.keySet().removeIf(id -> id >= DIRECT_STREAMS && !live.contains(id)
                && now - ADMITTED.getOrDefault(id, 0L) > GRACE);
        ADMITTED.values().removeIf(at -> now - at > GRACE);
        return live.stream().filter(id -> !room.streams.containsKey(id)).toList();
    }
}
