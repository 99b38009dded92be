/*
 * Drives OfficialTunnel directly through its WebSocket listener callbacks, using an in-memory
 * Relay that records the type byte of each binary frame the tunnel sends back. Each test opens a
 * tunnel on that relay, feeds it hand-built frames, and then checks either that the tunnel closed
 * or which frame types came back, in order.
 */
package cn.evnodex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The host tunnel's frame rules (OfficialTunnel, which HostTunnel wraps), fed frames as the relay's WebSocket would. */
class TunnelRulesTest {
    /** The relay's end: keeps the type of each binary frame the host sends. */
    private static final class Relay implements WebSocket {
        /**
         * Filled by sendBinary. Tests poll it with a timeout, so a reply sent after onBinary
         * returns is still seen, and a missing reply fails the test instead of hanging it.
         */
        final BlockingQueue<Integer> sent = new LinkedBlockingQueue<>();

        public CompletableFuture<WebSocket> sendBinary(ByteBuffer data, boolean last) {
            // Uses an absolute get, so the buffer's position is left unchanged and only the
            // leading type byte is kept.
            sent.add(Byte.toUnsignedInt(data.get(0)));
            return CompletableFuture.completedFuture(this);
        }

        /**
         * Text, close and pong all return an already completed future, so only binary frames are
         * ever recorded.
         */
        public CompletableFuture<WebSocket> sendText(CharSequence data, boolean last) { return sendPing(null); }
        public CompletableFuture<WebSocket> sendPing(ByteBuffer data) { return CompletableFuture.completedFuture(this); }
        public CompletableFuture<WebSocket> sendPong(ByteBuffer data) { return sendPing(data); }
        public CompletableFuture<WebSocket> sendClose(int code, String reason) { return sendPing(null); }
        public void request(long n) {}
        public String getSubprotocol() { return ""; }
        public boolean isOutputClosed() { return false; }
        public boolean isInputClosed() { return false; }
        public void abort() {}
    }

    private final Relay relay = new Relay();

    private OfficialTunnel tunnel(int port) {
        OfficialTunnel tunnel = new OfficialTunnel("https://lobby.example", "/v1/host/room", "token", port, null);
        // Hands the relay to the tunnel as an opened WebSocket, so every reply the tunnel sends
        // lands in relay.sent.
        tunnel.onOpen(relay);
        return tunnel;
    }

    private static ByteBuffer frame(int type, int stream, byte[] payload) {
        // The layout is one type byte, a four-byte stream id, then the payload, giving a 5-byte
        // header. flip makes the frame readable from position 0.
        return ByteBuffer.allocate(5 + payload.length).put((byte) type).putInt(stream).put(payload).flip();
    }

    @Test
    void frameOverSixtyFourKibOrOfUnknownTypeClosesTheTunnel() {
        OfficialTunnel tunnel = tunnel(1);
        // 5 + 65,531 = 65,536 bytes, exactly the limit, which is accepted. The next frame is
        // 65,537 bytes and closes the tunnel.
        tunnel.onBinary(relay, frame(2, 1, new byte[65_536 - 5]), true);
        assertFalse(tunnel.isClosed());
        tunnel.onBinary(relay, frame(2, 1, new byte[65_536 - 4]), true);
        assertTrue(tunnel.isClosed());
        OfficialTunnel unknown = tunnel(1);
        // Uses a fresh tunnel, since the first one is already closed.
        unknown.onBinary(relay, frame(9, 1, new byte[0]), true);
        assertTrue(unknown.isClosed());
    }

    @Test
    void openWithAnInvalidNameIsRefused() throws Exception {
        // Port 0 picks a free loopback port for the tunnel's game connection.
        try (ServerSocket game = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            OfficialTunnel tunnel = tunnel(game.getLocalPort());
            String user = UUID.randomUUID().toString();
            String open = "{\"userId\":\"%s\",\"playerUuid\":\"%s\",\"playerName\":\"%s\",\"gameName\":\"Guest\"}";
            // A type 1 frame carrying the JSON open request. The space and the exclamation mark
            // make the player name invalid.
            tunnel.onBinary(relay, frame(1, 1, open.formatted(user, user, "Bad name!").getBytes(StandardCharsets.UTF_8)), true);
            assertEquals(3, relay.sent.poll(5, TimeUnit.SECONDS)); // CLOSE, with no OPENED before it
            tunnel.onBinary(relay, frame(1, 2, open.formatted(user, user, "Guest").getBytes(StandardCharsets.UTF_8)), true);
            // Accepting the game connection lets the open on stream 2 go through. Because the
            // refused open sent only CLOSE, the next frame must be OPENED.
            game.accept().close();
            assertEquals(4, relay.sent.poll(5, TimeUnit.SECONDS)); // OPENED
        }
    }
}
