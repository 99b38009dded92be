package cn.evnodex.client;

import cn.evnodex.EvnoDexMod;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpTimeoutException;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

final class GuestProxy {
    private GuestProxy() {}

    /**
     * Written by Attempt.fail, cleared by each new Attempt, and consumed or discarded by tick.
     */
    private static volatile Failure pendingFailure;
    /**
     * Holds the room id of the secure join currently forwarding over a direct path, or empty when
     * there is none.
     */
    private static volatile String directRoom = "";

    static boolean isDirect(String roomId) {
        return directRoom.equals(roomId);
    }

    private record RelayReason(String room, String text) {}
    /**
     * Pairing the text with its room means relayReason returns text only for the room it was
     * recorded for; any other id gets an empty string.
     */
    private static volatile RelayReason relayReason = new RelayReason("", "");

    static String relayReason(String roomId) {
        RelayReason value = relayReason;
        return value.room().equals(roomId) ? value.text() : "";
    }

    /**
     * Each Attempt takes the next value, and a background thread compares its own id against the
     * current value to tell whether a newer join has started.
     */
    private static final AtomicLong attempts = new AtomicLong();
    private record Failure(long attempt, LobbyApi.Room room, String reason, long deadline) {}

    /**
     * Drops the failure if a newer attempt exists or its deadline passed. Otherwise it waits until
     * no level is loaded and a DisconnectedScreen or ConnectScreen is showing, then replaces that
     * screen with a failure screen whose retry reconnects with withAccess("") applied to the room.
     */
    static void tick(Minecraft client) {
        Failure failure = pendingFailure;
        if (failure == null) return;
        if (failure.attempt() != attempts.get() || System.currentTimeMillis() > failure.deadline()) {
            pendingFailure = null;
            return;
        }
        Screen current = client.gui.screen();
        if (client.level != null || !(current instanceof DisconnectedScreen || current instanceof ConnectScreen)) return;
        pendingFailure = null;
        LobbyScreen parent = new LobbyScreen(new TitleScreen());
        client.setScreenAndShow(new ConnectionFailureScreen(parent, new IOException(failure.reason()),
                () -> JoinGame.connect(parent, failure.room().withAccess(""))));
    }

    /**
     * Constructing one increments the attempt counter and clears any earlier pending failure.
     */
    private static final class Attempt {
        final long id = attempts.incrementAndGet();
        final LobbyApi.Room room;
        final AtomicBoolean reported = new AtomicBoolean();
        /**
         * Set when forwarding ends normally, so errors raised while the sockets close are not
         * reported as failures.
         */
        volatile boolean leaving;

        Attempt(LobbyApi.Room room) {
            this.room = room;
            pendingFailure = null;
        }

        /**
         * Reports at most once per attempt. It walks to the innermost cause, and a handshake
         * rejection overrides code with the HTTP status. For example, a 404 handshake yields the
         * closed-room message, a close code of 1001 yields the host-closed message, and code 0
         * with a SocketTimeoutException root yields the timeout message.
         */
        void fail(Throwable error, int code) {
            if (leaving || !reported.compareAndSet(false, true)) return;
            Throwable cause = error;
            while (cause != null && cause.getCause() != null) cause = cause.getCause();
            // The same short random id goes into both the user message and the log line so the two
            // can be matched.
            String diagnostic = UUID.randomUUID().toString().substring(0, 8);
            if (cause instanceof WebSocketHandshakeException handshake) code = handshake.getResponse().statusCode();
            String reason = switch (code) {
                case 401 -> "身份或连接凭证已失效，请登录 / 恢复身份后重新加入";
                case 403 -> "房间拒绝此连接，请核对准入权限或联系房主";
                case 404, 410 -> "房间已经关闭或不存在，请刷新大厅";
                case 409 -> "房间连接状态已改变，请重新核对后加入";
                case 1000, 1001 -> "房主或游戏服关闭了连接，请刷新房间状态";
                default -> cause instanceof SocketTimeoutException || cause instanceof HttpTimeoutException
                        ? "连接超时，请检查网络并重试" : "游戏转发连接中断，请刷新房间并重试";
            };
            // The deadline is 15 seconds from now; tick discards the failure after that even if no
            // suitable screen appeared.
            pendingFailure = new Failure(id, room, reason + "；诊断编号 " + diagnostic, System.currentTimeMillis() + 15_000);
            EvnoDexMod.LOGGER.warn("mclink guest connection failed: diagnostic={} status={} category={}",
                    diagnostic, code, cause == null ? "remote_close" : cause.getClass().getSimpleName());
        }
    }
    /**
     * Secure rooms branch off immediately. Otherwise the listener is bound to loopback with a
     * backlog of 1, and accept waits up to 120 seconds before throwing, which is then reported
     * through fail.
     */
    static String open(LobbyApi.Room room) throws IOException {
        if (room.secureIdentity()) return openSecure(room);
        Attempt attempt = new Attempt(room);
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        listener.setSoTimeout(120_000);
        Thread.ofVirtual().name("mclink-guest-proxy").start(() -> {
            try (listener;
                 Socket game = listener.accept();
                 Socket relay = new Socket()) {
                relay.connect(new InetSocketAddress(room.address(), room.port()), 10_000);
                // The relay expects this ASCII line, ending in a newline, before any game bytes,
                // so it is flushed ahead of starting the copy threads.
                relay.getOutputStream().write(("MCLINK1 " + room.accessToken() + "\n").getBytes(StandardCharsets.US_ASCII));
                relay.getOutputStream().flush();
                // One thread copies game to relay while this one copies relay to game. Because
                // copy closes both sockets, the end of either direction stops the other.
                Thread.ofVirtual().start(() -> copy(game, relay));
                copy(relay, game);
            } catch (IOException error) {
                attempt.fail(error, 0);
            }
        });
        return "127.0.0.1:" + listener.getLocalPort();
    }

    private static String openSecure(LobbyApi.Room room) throws IOException {
        // Cleared before the new attempt so isDirect stays false until a direct path has been
        // authorized.
        directRoom = "";
        Attempt attempt = new Attempt(room);
        relayReason = new RelayReason(room.id(), "");
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        listener.setSoTimeout(120_000);
        Thread.ofVirtual().name("mclink-secure-guest-proxy").start(() -> {
            WebSocket relay = null;
            try (listener; Socket game = listener.accept()) {
                game.setTcpNoDelay(true);
                // The agent gateway is tried first. If opening it throws, the fallback reason is
                // recorded only while this attempt is still the newest, and the join moves on.
                if (AgentGuest.available(room)) {
                AgentGuest direct = null;
                try {
                    direct = AgentGuest.open(room, game, error -> attempt.fail(error, 0));
                } catch (Exception unavailable) {
                    // Fall back to the relay for this join only; the next join tries direct again.
                    if (attempt.id == attempts.get())
                        relayReason = new RelayReason(room.id(), "直连入口连接失败，本次已使用中转；重新进房时会再次尝试直连");
                    EvnoDexMod.LOGGER.info("mclink agent gateway unavailable; using authenticated relay");
                }
                if (direct != null) {
                    try (AgentGuest remote = direct) {
                        remote.authorize(room);
                        directRoom = room.id();
                        remote.forward();
                        // Forwarding returned normally. Marking leaving suppresses close errors,
                        // and the return skips the relay while still running the finally block.
                        attempt.leaving = true;
                    }
                    return;
                }
                }
                // TLS direct is tried second, using the same fallback rule as the agent path.
                if (DirectGuest.tlsAvailable(room)) {
                    SSLSocket direct = null;
                    try {
                        direct = DirectGuest.transport(room);
                    } catch (Exception unavailable) {
                        if (attempt.id == attempts.get())
                            relayReason = new RelayReason(room.id(), "加密直连入口连接失败，本次已使用中转；重新进房时会再次尝试直连");
                        EvnoDexMod.LOGGER.info("mclink direct transport unavailable; using authenticated relay");
                    }
                    if (direct != null) {
                        try (SSLSocket remote = direct) {
                            DirectGuest.authorize(remote, room);
                            directRoom = room.id();
                            Thread.ofVirtual().start(() -> copy(game, remote));
                            copy(remote, game);
                        }
                        return;
                    }
                }
                // Turns the http or https scheme into ws or wss by replacing the leading "http".
                String url = "https://lobby.example".replaceFirst("^http", "ws") + "/v1/guest/" + room.id();
                String ticket = LobbyApi.connectionTicket(room);
                // Connects with an 8-second timeout and a bearer ticket, and join blocks until the
                // handshake completes. A rejected handshake throws with a
                // WebSocketHandshakeException at its root, which fail maps to the response status.
                relay = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build().newWebSocketBuilder()
                        .header("Authorization", "Bearer " + ticket)
                        .buildAsync(URI.create(url), new SecureReceiver(game, attempt)).join();
                byte[] buffer = new byte[16 * 1024];
                int length;
                while ((length = game.getInputStream().read(buffer)) != -1) {
                    // Copies into a fresh array because the read buffer is reused while sendBinary
                    // may still hold the wrapped bytes. Each join waits for a send to finish
                    // before the next read.
                    byte[] chunk = new byte[length];
                    System.arraycopy(buffer, 0, chunk, 0, length);
                    relay.sendBinary(ByteBuffer.wrap(chunk), true).join();
                }
                // Reached when the game closes its side and the read returns -1.
                attempt.leaving = true;
                relay.sendClose(WebSocket.NORMAL_CLOSURE, "leaving room");
            } catch (Exception error) {
                attempt.fail(error, 0);
            } finally {
                // Aborting releases the WebSocket whether or not a close frame was sent.
                if (relay != null) relay.abort();
                // Only the newest attempt clears directRoom, so a stale thread cannot erase a
                // later join's state.
                if (attempt.id == attempts.get()) directRoom = "";
            }
        });
        return "127.0.0.1:" + listener.getLocalPort();
    }

    /**
     * Requests one message at a time: onOpen asks for the first, and onBinary asks for the next
     * after writing. This bounds how much the relay can push ahead of the game socket.
     */
    private static final class SecureReceiver implements WebSocket.Listener {
        private final Socket game;
        private final Attempt attempt;

        private SecureReceiver(Socket game, Attempt attempt) {
            this.game = game;
            this.attempt = attempt;
        }

        @Override
        public void onOpen(WebSocket socket) { socket.request(1); }

        @Override
        public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
            try {
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                game.getOutputStream().write(bytes);
            }
            catch (IOException error) { try { game.close(); } catch (IOException ignored) {} }
            socket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
            // Passes no error, only the close status, which fail maps through its 1000/1001 case.
            // The call is ignored if the guest was already leaving.
            attempt.fail(null, statusCode);
            try { game.close(); } catch (IOException ignored) {}
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            attempt.fail(error, 0);
            try { game.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Streams until end of input or an error, with errors swallowed. Both sockets are closed
     * afterwards, so the opposite copy direction also stops.
     */
    private static void copy(Socket from, Socket to) {
        try { from.getInputStream().transferTo(to.getOutputStream()); }
        catch (IOException ignored) {}
        finally {
            try { from.close(); } catch (IOException ignored) {}
            try { to.close(); } catch (IOException ignored) {}
        }
    }
}
