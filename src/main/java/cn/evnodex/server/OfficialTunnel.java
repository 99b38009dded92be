/*
 * Bridges a remote relay and the local game server over one authenticated WebSocket, so that
 * relayed players reach the server through loopback TCP sockets and are given identities checked
 * by the relay. Binary frames carry a one-byte type, a four-byte stream id and a payload. Inbound
 * frames open (1), feed (2) or close (3) a local socket. Outbound frames return data (2), close
 * notices (3) and an open acknowledgement (4). Each local socket's ephemeral port keys its
 * verified profile, which the server's login path reads back through allows, profile and identity.
 * Text messages handle pings, direct-stream acknowledgements, character operations and owner
 * notices. All outbound frames pass through one serialized send chain.
 */
package cn.evnodex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class OfficialTunnel implements WebSocket.Listener {
    /**
     * userId is the relay account, name is the game name that allows compares against, and profile
     * is the identity the server substitutes at login.
     */
    private record Verified(String userId, String name, GameProfile profile) {}

    private final MinecraftServer server;
    private final String url;
    private final String key;
    private final int port;
    /**
     * Holds open local sockets by stream id, covering both relay-pumped streams and direct
     * streams.
     */
    private final Map<Integer, Socket> streams = new ConcurrentHashMap<>();
    private final Set<Integer> directIds = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by the local port of each loopback socket, which is the remote port the game server
     * sees for that connection.
     */
    private final Map<Integer, Verified> profiles = new ConcurrentHashMap<>();
    private final CountDownLatch ended = new CountDownLatch(1);
    /**
     * Each flag keeps at most one snapshot of its kind in flight; a request made while one is
     * pending is dropped.
     */
    private final AtomicBoolean snapshotBusy = new AtomicBoolean(), directSnapshotBusy = new AtomicBoolean();
    private volatile long directAck = System.nanoTime();
    /**
     * Both buffers collect fragments of one message until its last part arrives; request(1) after
     * each callback lets only one callback run at a time.
     */
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final StringBuilder text = new StringBuilder();
    private volatile WebSocket socket;
    private volatile boolean closed;
    /**
     * The tail of the outbound chain; only enqueue replaces it, under the object lock.
     */
    private CompletableFuture<Void> outgoing = CompletableFuture.completedFuture(null);

    public OfficialTunnel(String base, String path, String key, int port, MinecraftServer server) {
        this.url = base.replaceFirst("^https", "wss") + path;
        this.key = key; this.port = port; this.server = server;
    }

    public void connect() {
        // Blocks for up to 15 seconds; a failed or timed-out handshake surfaces as an exception
        // from join.
        socket = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                .newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + key).buildAsync(URI.create(url), this)
                .orTimeout(15, TimeUnit.SECONDS).join();
    }

    void awaitClosed() throws InterruptedException { ended.await(); }
    public boolean isClosed() { return closed; }
    /**
     * A connection passes only if its profile was registered, the character is not blocked and the
     * client's name equals the stored game name.
     */
    public boolean allows(SocketAddress remote, String name) {
        Verified value = verified(remote);
        return value != null && !LegacyCharacters.blocked(value.profile().id()) && value.name().equals(name);
    }
    /**
     * If several profiles share the character, the first in map order wins; with none, the legacy
     * mapping decides.
     */
    public String identity(UUID character) {
        return profiles.values().stream().filter(p -> p.profile().id().equals(character)).map(Verified::userId)
                .findFirst().orElse(LegacyCharacters.identity(character));
    }
    UUID character(String user) {
        return profiles.values().stream().filter(p -> p.userId().equals(user)).map(p -> p.profile().id()).findFirst()
                .orElse(LegacyCharacters.character(user));
    }
    public GameProfile profile(SocketAddress remote, GameProfile original) {
        Verified value = verified(remote);
        return value == null ? original : value.profile();
    }
    private Verified verified(SocketAddress remote) {
        // Only loopback connections are looked up, by their remote port, and nothing matches once
        // the tunnel is closed.
        return !closed && remote instanceof InetSocketAddress a && a.getAddress() != null
                && a.getAddress().isLoopbackAddress() ? profiles.get(a.getPort()) : null;
    }

    @Override public void onOpen(WebSocket ws) { socket = ws; ws.request(1); }
    @Override public CompletionStage<?> onText(WebSocket ws, CharSequence value, boolean last) {
        text.append(value);
        // A message longer than 1,048,576 characters ends the whole tunnel, not just this message.
        if (text.length() > 1_048_576) { close(); return CompletableFuture.completedFuture(null); }
        if (last) {
            try {
                JsonObject data = JsonParser.parseString(text.toString()).getAsJsonObject();
                // A missing or malformed field throws, and the catch below drops that message
                // while the tunnel stays open.
                if ("latency_ping".equals(data.get("type").getAsString())) {
                    JsonObject pong = new JsonObject();
                    pong.addProperty("type", "latency_pong");
                    pong.add("nonce", data.get("nonce"));
                    enqueue(s -> s.sendText(pong.toString(), true));
                } else if ("direct_ack".equals(data.get("type").getAsString())) {
                    directAck = System.nanoTime();
                } else if ("character_operation".equals(data.get("type").getAsString())) {
                    LegacyCharacters.operation(server, data, result -> enqueue(s -> s.sendText(result.toString(), true)));
                } else if ("character_request_notice".equals(data.get("type").getAsString())) {
                    GameProfile host = server.getSingleplayerProfile(); // a personal host's owner plays as that profile
                    // Without a singleplayer host, the owner comes from the live profiles or the
                    // legacy mapping for ownerId.
                    UUID owner = host != null ? host.id() : character(data.get("ownerId").getAsString());
                    String name = data.get("gameName").getAsString();
                    // Player lookup and messaging are handed to the server thread.
                    server.execute(() -> {
                        ServerPlayer player = server.getPlayerList().getPlayer(owner);
                        if (player != null) player.sendSystemMessage(Component.literal(
                                "[mclink] " + name + " 申请继承旧角色：暂停 → mclink 房间 → 旧角色"
                        ));
                    });
                }
            } catch (RuntimeException ignored) {}
            // Cleared even when parsing failed, so the next message starts empty.
            text.setLength(0);
        }
        ws.request(1);
        return CompletableFuture.completedFuture(null);
    }
    @Override public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
        // Fragments of one binary message may total at most 65,536 bytes; more closes the tunnel.
        if (incoming.size() + data.remaining() > 65_536) { close(); return CompletableFuture.completedFuture(null); }
        byte[] bytes = new byte[data.remaining()]; data.get(bytes); incoming.writeBytes(bytes);
        if (last) {
            byte[] frame = incoming.toByteArray(); incoming.reset();
            // Five bytes is the bare header; a 9-byte frame gives a type, an id and a 4-byte
            // payload.
            if (frame.length < 5) { close(); return CompletableFuture.completedFuture(null); }
            ByteBuffer packet = ByteBuffer.wrap(frame);
            int type = Byte.toUnsignedInt(packet.get()), id = packet.getInt();
            byte[] payload = new byte[packet.remaining()]; packet.get(payload);
            // Opening blocks on connect and then reads until EOF, so each stream gets its own
            // virtual thread.
            if (type == 1) Thread.ofVirtual().start(() -> open(id, payload));
            else if (type == 2) {
                Socket local = streams.get(id);
                // A failed write drops only this stream and tells the relay with a close frame.
                if (local != null) try { local.getOutputStream().write(payload); }
                    catch (Exception ignored) { closeLocal(id); send(3, id, new byte[0]); }
            } else if (type == 3) closeLocal(id); else close();
        }
        ws.request(1);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Validates the requested identity, connects to the server port, registers the stream and its
     * profile, acknowledges with type 4, then forwards server output as type 2 frames until EOF or
     * tunnel close; the finally block always ends with a type 3 notice.
     */
    private void open(int id, byte[] payload) {
        if (closed) { send(3, id, new byte[0]); return; }
        Socket local = new Socket();
        try {
            JsonObject data = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
            String user = UUID.fromString(data.get("userId").getAsString()).toString();
            UUID uuid = UUID.fromString(data.get("playerUuid").getAsString());
            String alias = data.get("playerName").getAsString();
            String name = data.get("gameName").getAsString();
            if (LegacyCharacters.blocked(uuid)) throw new IllegalStateException();
            // A player UUID differing from the user id is only accepted with character protocol 1.
            if (uuid.toString().equals(user) || (data.has("characterProtocol")
                    && data.get("characterProtocol").getAsInt() == 1)) {
                // Both names must be 3 to 16 ASCII letters, digits or underscores.
                if (!alias.matches("[A-Za-z0-9_]{3,16}") || !name.matches("[A-Za-z0-9_]{3,16}"))
                    throw new IllegalArgumentException();
            } else {
                throw new IllegalArgumentException();
            }
            local.connect(new InetSocketAddress("127.0.0.1", port), 5000);
            local.setTcpNoDelay(true);
            // A duplicate id leaves the existing stream registered; the new socket is discarded.
            if (closed || streams.putIfAbsent(id, local) != null) { local.close(); return; }
            // The profile is stored before the acknowledgement, so the server can find it as soon
            // as the client starts logging in.
            profiles.put(local.getLocalPort(), new Verified(user, name, new GameProfile(uuid, alias)));
            send(4, id, new byte[0]);
            byte[] buffer = new byte[16384];
            // The buffer is reused, so each frame gets a copy trimmed to the bytes read.
            for (int n; !closed && (n = local.getInputStream().read(buffer)) != -1;)
                send(2, id, Arrays.copyOf(buffer, n));
        } catch (Exception ignored) {
        } finally {
            // Removes the stream only if the map still holds this socket, leaving a stream
            // registered under the same id alone.
            if (streams.get(id) == local) closeLocal(id);
            try { local.close(); } catch (Exception ignored) {}
            send(3, id, new byte[0]);
        }
    }

    /**
     * Tolerates unknown ids, and removes the id, socket and profile together so no lookup outlives
     * its socket.
     */
    private void closeLocal(int id) {
        directIds.remove(id);
        Socket local = streams.remove(id);
        if (local != null) { profiles.remove(local.getLocalPort()); try { local.close(); } catch (Exception ignored) {} }
    }

    /**
     * Registers a local socket under a relay-chosen id and hands it back unread; the caller moves
     * the data and must call finishDirect when done.
     */
    Socket openDirect(JsonObject data) throws Exception {
        if (closed) throw new IOException("Control connection closed");
        int id = data.get("streamId").getAsInt();
        String user = UUID.fromString(data.get("userId").getAsString()).toString();
        UUID uuid = UUID.fromString(data.get("playerUuid").getAsString());
        String alias = data.get("playerName").getAsString(), name = data.get("gameName").getAsString();
        if (LegacyCharacters.blocked(uuid) || !alias.matches("[A-Za-z0-9_]{3,16}") || !name.matches("[A-Za-z0-9_]{3,16}"))
            throw new IOException("Invalid direct profile");
        Socket local = new Socket();
        try {
            local.connect(new InetSocketAddress("127.0.0.1", port), 5000);
            local.setTcpNoDelay(true);
            if (closed || streams.putIfAbsent(id, local) != null)
                throw new IOException("Direct stream unavailable");
            profiles.put(local.getLocalPort(), new Verified(user, name, new GameProfile(uuid, alias)));
            directIds.add(id);
            return local;
        } catch (Exception error) { local.close(); throw error; }
    }

    void finishDirect(int id, Socket local) {
        if (local == null) { send(3, id, new byte[0]); return; }
        // The conditional remove lets teardown and its close notice happen once, even if
        // closeLocal or close already removed the stream.
        if (streams.remove(id, local)) {
            directIds.remove(id);
            profiles.remove(local.getLocalPort());
            try { local.close(); } catch (Exception ignored) {}
            send(3, id, new byte[0]);
        }
    }

    void directSnapshot() {
        if (closed || !directSnapshotBusy.compareAndSet(false, true)) return;
        JsonObject value = new JsonObject(); value.addProperty("type", "direct_snapshot");
        // Ids are sent unsigned, so id -1 appears as 4294967295.
        JsonArray ids = new JsonArray(); for (int id : directIds) ids.add(Integer.toUnsignedLong(id));
        value.add("streams", ids);
        enqueue(s -> s.sendText(value.toString(), true)).whenComplete((ignored, error) -> directSnapshotBusy.set(false));
    }

    boolean directControlHealthy() {
        // Healthy means a direct_ack arrived within the last 40 seconds.
        return !closed && System.nanoTime() - directAck < TimeUnit.SECONDS.toNanos(40);
    }

    /**
     * Resets the clock so a fresh start counts as healthy before the first acknowledgement.
     */
    void startDirectControl() { directAck = System.nanoTime(); directSnapshot(); }

    private synchronized CompletableFuture<Void> enqueue(Function<WebSocket, CompletableFuture<WebSocket>> frame) {
        WebSocket ws = socket;
        if (closed || ws == null) return CompletableFuture.completedFuture(null);
        // Each frame waits for the previous one whether it succeeded or failed, and it is skipped
        // if the tunnel closed or the socket changed meanwhile.
        outgoing = outgoing.handle((ignored, error) -> null).thenCompose(ignored -> {
            if (closed || socket != ws) return CompletableFuture.completedFuture(null);
            return frame.apply(ws).thenApply(sent -> null);
        });
        // Any failed send closes the tunnel.
        outgoing.whenComplete((ignored, error) -> { if (error != null) close(); });
        return outgoing;
    }

    private void send(int type, int id, byte[] payload) {
        // Builds the same five-byte header that onBinary parses.
        ByteBuffer b = ByteBuffer.allocate(payload.length + 5).put((byte)type).putInt(id).put(payload);
        b.flip();
        // join blocks the caller until the frame is handed off, which limits each stream's pump to
        // one pending frame.
        try { enqueue(ws -> ws.sendBinary(b, true)).join(); } catch (Exception ignored) { close(); }
    }

    public void snapshot(String data) {
        if (snapshotBusy.compareAndSet(false, true))
            enqueue(ws -> ws.sendText(data, true)).whenComplete((ignored, error) -> snapshotBusy.set(false));
    }

    /**
     * Repeat calls return at once; it closes every stream, forgets every profile, aborts the
     * socket and wakes awaitClosed.
     */
    public void close() {
        if (closed) return;
        closed = true; for (int id : streams.keySet()) closeLocal(id);
        profiles.clear();
        WebSocket ws = socket; if (ws != null) ws.abort();
        ended.countDown();
    }
    @Override public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
        close(); return CompletableFuture.completedFuture(null);
    }
    @Override public void onError(WebSocket ws, Throwable error) { close(); }
}
