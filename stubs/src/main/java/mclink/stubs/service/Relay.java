// Stand-in for the mclink relay: host tunnels, guest WebSockets and TCP entries, kicks, pings and character operations.
package mclink.stubs.service;

import static mclink.stubs.service.Characters.text;
import static mclink.stubs.service.ServiceMain.obj;
import static mclink.stubs.service.ServiceMain.random;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.ServerUpgradeResponse;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/*
 * A room's host opens its tunnel at /v1/host/{roomId} (Bearer hostToken): the room is online while it stays open. Each
 * guest stream (WebSocket /v1/guest/{roomId} with a ticket, or the room's TCP entry relay.example:<port>) becomes
 * OPEN{profile} / DATA / CLOSE frames on it (u8 type | i32 stream id | payload, as server/OfficialTunnel.java); guest
 * data waits for the host's OPENED. A tick every 250 ms ends the streams that Rooms no longer lists (kicks) and the
 * tunnels of deleted rooms, pings each host every 5 s, and carries out Characters' queued operations and notices.
 * State is guarded by ServiceMain's lock, like the route handlers. Endpoint classes are public for Jetty.
 */
final class Relay {
    private static final int OPEN = 1, DATA = 2, CLOSE = 3, OPENED = 4, FRAME_LIMIT = 65_536, TICK_MS = 250;
    static final Map<String, Link> LINKS = new HashMap<>();

    private Relay() {
    }

    /** Puts the WebSocket upgrades in front of the API handler and starts the tick. */
    static Handler install(Server server, Handler api) {
        WebSocketUpgradeHandler upgrades = WebSocketUpgradeHandler.from(server, container -> {
            container.setMaxBinaryMessageSize(1 << 20);
            container.setMaxTextMessageSize(1 << 20);
            container.setIdleTimeout(Duration.ofMinutes(10));
            container.addMapping("/v1/host/*", Relay::host);
            container.addMapping("/v1/guest/*", Relay::guest);
        });
        upgrades.setHandler(api);
        Thread.ofPlatform().daemon().name("mclink-relay-tick").start(Relay::ticks);
        return upgrades;
    }

    private static Object refuse(Request request, Response response, org.eclipse.jetty.util.Callback callback, int status) {
        Response.writeError(request, response, callback, status);
        return null;
    }

    private static String bearer(Request request) {
        String value = request.getHeaders().get("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : "";
    }

    private static Rooms.Room room(Request request, String prefix) {
        String path = request.getHttpURI().getPath();
        return path.startsWith(prefix) ? Rooms.ROOMS.get(path.substring(prefix.length())) : null;
    }

    private static Object host(ServerUpgradeRequest request, ServerUpgradeResponse response,
                               org.eclipse.jetty.util.Callback callback) {
        synchronized (ServiceMain.class) {
            Rooms.Room room = room(request, "/v1/host/");
            if (room == null) return refuse(request, response, callback, 404);
            if (!bearer(request).equals(room.hostToken)) return refuse(request, response, callback, 401);
            return new Link(room);
        }
    }

    private static Object guest(ServerUpgradeRequest request, ServerUpgradeResponse response,
                                org.eclipse.jetty.util.Callback callback) {
        synchronized (ServiceMain.class) {
            Rooms.Room room = room(request, "/v1/guest/");
            Rooms.Ticket ticket = Rooms.TICKETS.remove(bearer(request)); // one use
            Rooms.Access access = ticket == null ? null : Rooms.ACCESS.get(ticket.access());
            if (room == null) return refuse(request, response, callback, 404);
            if (access == null || !ticket.roomId().equals(room.id) || ticket.expires() < System.currentTimeMillis())
                return refuse(request, response, callback, 401);
            Link link = LINKS.get(room.id);
            if (link == null) return refuse(request, response, callback, 410);
            JsonObject profile = profile(room, access.userId(), access.gameName());
            return profile == null ? refuse(request, response, callback, 403) : new Stream(link, profile, access.userId());
        }
    }

    /** The OPEN payload for a guest of this room; null while the user is banned. */
    private static JsonObject profile(Rooms.Room room, String userId, String gameName) {
        if (room.bans.getOrDefault(userId, 0L) > System.currentTimeMillis()) return null;
        Characters.Book book = Characters.BOOKS.get(room.id);
        return obj("userId", userId, "playerUuid", book == null ? userId : book.bindings.getOrDefault(userId, userId),
                "playerName", book == null ? gameName : book.playerName(userId, gameName), "gameName", gameName,
                "characterProtocol", book == null ? 0 : 1);
    }

    private static byte[] bytes(ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return bytes;
    }

    /** The host's tunnel for one room. */
    public static final class Link implements Session.Listener.AutoDemanding {
        final Rooms.Room room;
        final Map<Integer, Stream> streams = new HashMap<>();
        final Set<String> noticed = new HashSet<>();
        final ArrayDeque<String> steps = new ArrayDeque<>();
        Session session;
        ServerSocket entry;
        int nextId = 1;
        String nonce = "", waiting = "";
        long pingSent, nextPing, deadline;
        JsonObject operation;

        Link(Rooms.Room room) {
            this.room = room;
        }

        void send(int type, int id, byte[] payload, Callback callback) {
            session.sendBinary(ByteBuffer.allocate(payload.length + 5).put((byte) type).putInt(id).put(payload).flip(),
                    callback);
        }

        void say(JsonObject value) {
            session.sendText(value.toString(), Callback.NOOP);
        }

        @Override
        public void onWebSocketOpen(Session opened) {
            synchronized (ServiceMain.class) {
                session = opened;
                if (Rooms.ROOMS.get(room.id) != room) {
                    opened.close(1000, "room_closed", Callback.NOOP);
                    return;
                }
                Link old = LINKS.put(room.id, this);
                if (old != null) old.session.close(1000, "replaced", Callback.NOOP);
                room.hostConnected = true;
                try { // the TCP entry of this room (room.address():room.port())
                    ServerSocket listener = entry = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                    room.address = "relay.example";
                    room.port = listener.getLocalPort();
                    Thread.ofVirtual().start(() -> accept(this, listener));
                } catch (IOException error) {
                    opened.close(1011, "entry_unavailable", Callback.NOOP);
                }
            }
        }

        @Override
        public void onWebSocketBinary(ByteBuffer data, Callback callback) {
            Stream target = null;
            byte[] payload = null;
            synchronized (ServiceMain.class) {
                if (data.remaining() < 5 || data.remaining() > FRAME_LIMIT) {
                    session.close(1009, "frame_invalid", Callback.NOOP); // OfficialTunnel's rule, mirrored
                } else {
                    int type = Byte.toUnsignedInt(data.get()), id = data.getInt();
                    payload = bytes(data);
                    Stream stream = streams.get(id);
                    if (type == DATA) target = stream;
                    else if (type == CLOSE) { if (stream != null) drop(stream, false, 1000, "closed_by_host"); }
                    else if (type == OPENED) { if (stream != null && !stream.opened) opened(stream); }
                    else session.close(1002, "frame_invalid", Callback.NOOP);
                }
            }
            if (target != null) target.write(payload);
            callback.succeed();
        }

        @Override
        public void onWebSocketText(String message) {
            synchronized (ServiceMain.class) {
                JsonObject data;
                try {
                    data = JsonParser.parseString(message).getAsJsonObject();
                } catch (RuntimeException error) {
                    return;
                }
                String type = text(data, "type");
                data.remove("type");
                if (type.equals("latency_pong") && !nonce.isEmpty() && nonce.equals(text(data, "nonce"))) {
                    room.hostRelayMs = (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - pingSent);
                    room.pingAt = System.currentTimeMillis();
                    nonce = "";
                } else if (type.equals("player_snapshot")) {
                    room.players = data;
                } else if (type.equals("asset_snapshot")) {
                    room.assets = data;
                    room.assetsAt = System.currentTimeMillis();
                } else if (type.equals("character_result")) {
                    result(this, data);
                } else if (type.equals("direct_snapshot")) { // an official server's direct streams (Official.java)
                    for (int id : Official.directSnapshot(room, data)) send(CLOSE, id, new byte[0], Callback.NOOP);
                    say(obj("type", "direct_ack"));
                }
            }
        }

        @Override
        public void onWebSocketClose(int code, String reason) {
            synchronized (ServiceMain.class) {
                for (Stream stream : List.copyOf(streams.values())) drop(stream, false, 1001, "host_offline");
                try {
                    if (entry != null) entry.close();
                } catch (IOException ignored) {
                }
                Characters.Book book = Characters.BOOKS.get(room.id);
                if (operation != null && book != null) book.pending.addFirst(operation); // again when the host is back
                operation = null;
                if (LINKS.get(room.id) != this) return;
                LINKS.remove(room.id);
                room.hostConnected = false;
                room.players = null;
                room.address = "";
                room.port = 0;
            }
        }

        @Override
        public void onWebSocketError(Throwable error) {
            onWebSocketClose(1011, "error");
        }
    }

    /** One guest stream: a WebSocket of /v1/guest/{roomId} (binary frames of raw game bytes) or a TCP entry socket. */
    public static final class Stream implements Session.Listener.AutoDemanding {
        final Link link;
        final List<byte[]> early = new ArrayList<>();
        final CompletableFuture<Boolean> ready = new CompletableFuture<>();
        private final JsonObject profile;
        private final String member;
        private final Socket socket;
        private Session session;
        int id;
        boolean opened, closed;

        Stream(Link link, JsonObject profile, String member) {
            this(link, profile, member, null);
        }

        Stream(Link link, JsonObject profile, String member, Socket socket) {
            this.link = link;
            this.profile = profile;
            this.member = member;
            this.socket = socket;
        }

        @Override
        public void onWebSocketOpen(Session opened) {
            synchronized (ServiceMain.class) {
                session = opened;
                if (!attach(this)) drop(this, false, 1001, "host_offline");
            }
        }

        @Override
        public void onWebSocketBinary(ByteBuffer data, Callback callback) {
            synchronized (ServiceMain.class) {
                forward(this, bytes(data), callback);
            }
        }

        @Override
        public void onWebSocketClose(int code, String reason) {
            synchronized (ServiceMain.class) {
                drop(this, true, code, reason);
            }
        }

        @Override
        public void onWebSocketError(Throwable error) {
            onWebSocketClose(1011, "error");
        }

        /** Host bytes to the guest (called without the lock). */
        void write(byte[] data) {
            if (session != null) session.sendBinary(ByteBuffer.wrap(data), Callback.NOOP);
            else try {
                socket.getOutputStream().write(data);
            } catch (IOException error) {
                end(0, "");
            }
        }

        void end(int code, String reason) {
            ready.complete(false);
            if (session != null && session.isOpen()) session.close(code, reason, Callback.NOOP);
            if (socket != null) try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Lock held: registers the stream under a new id (Rooms lists it as a member) and sends OPEN. */
    private static boolean attach(Stream stream) {
        Link link = stream.link;
        if (LINKS.get(link.room.id) != link) return false;
        stream.id = link.nextId++;
        link.streams.put(stream.id, stream);
        link.room.streams.put(stream.id, new Rooms.Member(stream.id, stream.member, text(stream.profile, "playerName"),
                text(stream.profile, "gameName"), text(stream.profile, "playerUuid")));
        link.send(OPEN, stream.id, stream.profile.toString().getBytes(StandardCharsets.UTF_8), Callback.NOOP);
        return true;
    }

    /** Lock held: the host accepted the stream; what the guest sent meanwhile goes first. */
    private static void opened(Stream stream) {
        stream.opened = true;
        for (byte[] data : stream.early) stream.link.send(DATA, stream.id, data, Callback.NOOP);
        stream.early.clear();
        stream.ready.complete(true);
    }

    /** Lock held: guest bytes to the host in frames within the limit; the callback completes once they are sent. */
    private static void forward(Stream stream, byte[] data, Callback callback) {
        if (stream.closed || !stream.opened) {
            if (!stream.closed) stream.early.add(data);
            callback.succeed();
            return;
        }
        for (int from = 0; from < data.length; from += FRAME_LIMIT - 5) {
            int to = Math.min(data.length, from + FRAME_LIMIT - 5);
            stream.link.send(DATA, stream.id, Arrays.copyOfRange(data, from, to), to == data.length ? callback : Callback.NOOP);
        }
    }

    /** Lock held: ends a stream once; tellHost sends CLOSE (the guest left or was kicked). */
    private static void drop(Stream stream, boolean tellHost, int code, String reason) {
        if (stream.closed) return;
        stream.closed = true;
        Link link = stream.link;
        if (stream.id > 0 && link.streams.remove(stream.id) == stream) {
            link.room.streams.remove(stream.id);
            if (tellHost) link.send(CLOSE, stream.id, new byte[0], Callback.NOOP);
        }
        stream.end(code, reason);
    }

    private static void accept(Link link, ServerSocket listener) {
        try (listener) {
            while (true) {
                Socket socket = listener.accept();
                Thread.ofVirtual().start(() -> tcp(link, socket));
            }
        } catch (IOException closed) {
            // the host tunnel ended
        }
    }

    /** The TCP entry: "MCLINK1 <accessToken>\n" then raw bytes; an open room also takes plain game bytes. */
    private static void tcp(Link link, Socket socket) {
        Stream stream = null;
        try (socket) {
            socket.setSoTimeout(10_000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != '\n'; line.write(b)) if (b < 0 || line.size() > 512) return;
            String first = line.toString(StandardCharsets.UTF_8).strip();
            synchronized (ServiceMain.class) {
                Rooms.Room room = link.room;
                Rooms.Access access = first.startsWith("MCLINK1 ") ? Rooms.ACCESS.get(first.substring(8).trim()) : null;
                if (access != null && access.roomId().equals(room.id)) {
                    JsonObject profile = profile(room, access.userId(), access.gameName());
                    if (profile != null) stream = new Stream(link, profile, access.userId(), socket);
                } else if (first.startsWith("HELLO ") && !room.secure && room.password.isEmpty()
                        && room.visibility.equals("public")) {
                    // An open room's plain entry: no mclink identity, only the name the game sends.
                    String name = first.substring(6).trim(), id = UUID.nameUUIDFromBytes(
                            ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
                    stream = new Stream(link, obj("userId", id, "playerUuid", id, "playerName", name, "gameName", name),
                            "", socket);
                    stream.early.add((first + "\n").getBytes(StandardCharsets.UTF_8));
                }
                if (stream == null || !attach(stream)) return;
            }
            if (!stream.ready.get(10, TimeUnit.SECONDS)) return;
            socket.setSoTimeout(0);
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                CompletableFuture<Void> sent = new CompletableFuture<>();
                synchronized (ServiceMain.class) {
                    forward(stream, Arrays.copyOf(buffer, n), Callback.from(() -> sent.complete(null), sent::completeExceptionally));
                }
                sent.get(30, TimeUnit.SECONDS);
            }
        } catch (Exception ignored) {
            // the guest left, or the host refused or closed the stream
        } finally {
            synchronized (ServiceMain.class) {
                if (stream != null) drop(stream, true, 1000, "");
            }
        }
    }

    private static void ticks() {
        for (long last = System.nanoTime(); ; ) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException stopped) {
                return;
            }
            long now = System.nanoTime();
            double lag = Math.max(0, (now - last) / 1e6 - TICK_MS);
            last = now;
            synchronized (ServiceMain.class) {
                for (Link link : List.copyOf(LINKS.values())) {
                    try {
                        tick(link, now, lag);
                    } catch (RuntimeException error) {
                        error.printStackTrace();
                    }
                }
            }
        }
    }

    /** Lock held: kicks, closed rooms, the latency ping, character notices and operations. */
    private static void tick(Link link, long now, double lag) {
        Rooms.Room room = link.room;
        if (Rooms.ROOMS.get(room.id) != room) {
            link.session.close(1000, "room_closed", Callback.NOOP);
            return;
        }
        for (Stream stream : List.copyOf(link.streams.values()))
            if (!room.streams.containsKey(stream.id)) drop(stream, true, 1000, "kicked");
        room.relayLagMs = lag; // how late the relay's own schedule runs
        if (now >= link.nextPing) {
            link.nextPing = now + TimeUnit.SECONDS.toNanos(5);
            link.nonce = random(8);
            link.pingSent = now;
            link.say(obj("type", "latency_ping", "nonce", link.nonce));
        }
        Characters.Book book = Characters.BOOKS.get(room.id);
        if (book == null) return;
        for (JsonObject request : book.requests) {
            Identities.User user = Identities.USERS.get(text(request, "user_id"));
            if (text(request, "state").equals("pending") && link.noticed.add(text(request, "request_id")))
                link.say(obj("type", "character_request_notice", "ownerId", room.ownerId,
                        "gameName", user == null ? "" : user.gameName));
        }
        if (link.operation != null && now > link.deadline) {
            link.steps.clear();
            next(link, book);
        }
        if (link.operation == null && !book.pending.isEmpty()) {
            link.operation = book.pending.removeFirst();
            String action = text(link.operation, "action");
            // A binding change is carried out as disconnect, backup, sync (then release) on the host.
            link.steps.addAll(action.equals("rescan") || action.equals("restore_data") ? List.of(action)
                    : List.of("disconnect", "backup", "sync"));
            next(link, book);
        }
    }

    /** Lock held: sends the operation's next step, or finishes it. */
    private static void next(Link link, Characters.Book book) {
        String step = link.steps.poll();
        if (step == null) {
            if (!text(link.operation, "action").equals("rescan"))
                link.say(obj("type", "character_operation", "action", "release"));
            link.operation = null;
            link.waiting = "";
            return;
        }
        JsonObject message = step.equals("sync") ? obj("type", "character_operation", "worldId",
                link.operation.get("worldId"), "scopeId", link.operation.get("scopeId")) : link.operation.deepCopy();
        message.addProperty("action", step);
        message.addProperty("operationId", link.waiting = random(16));
        if (step.equals("sync")) { // the world's bindings file: the service's whole table
            JsonArray bindings = new JsonArray();
            book.bindings.forEach((user, uuid) -> bindings.add(obj("user_id", user, "character_uuid", uuid)));
            message.add("bindings", bindings);
        }
        link.deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        link.say(message);
    }

    /** Lock held: a character_result from the host; a failed step ends the operation. */
    private static void result(Link link, JsonObject data) {
        Characters.Book book = Characters.BOOKS.get(link.room.id);
        if (book == null || link.operation == null || !link.waiting.equals(text(data, "operationId"))) return;
        if (!data.has("ok") || !data.get("ok").getAsBoolean()) link.steps.clear();
        String user = text(link.operation, "userId"), uuid = text(link.operation, "uuid");
        if (data.has("backupId"))
            for (JsonObject event : book.history.reversed())
                if (text(event, "user_id").equals(user) && text(event, "character_uuid").equals(uuid)) {
                    event.add("backup_id", data.get("backupId"));
                    break;
                }
        if (data.has("catalog") && data.get("catalog").isJsonObject()) {
            book.catalog = data.getAsJsonObject("catalog");
            book.revision++;
        }
        next(link, book);
    }
}
