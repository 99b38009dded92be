// Stand-in for Minecraft's ServerGamePacketListenerImpl: a placed player's side of its connection (PING/PONG latency, kicks).
package net.minecraft.server.network;

import java.net.SocketAddress;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private static final long EPOCH = System.nanoTime();
    private final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private volatile int latency;
    private volatile long lastPing = -1;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
        connection.setListener(this::handle, () -> server.execute(() -> server.getPlayerList().remove(player)));
    }

    public void disconnect(Component reason) {
        MinecraftServer.LOGGER.info("Disconnecting {}: {}", player.getGameProfile().name(), reason.getString());
        connection.disconnect(reason);
    }

    public SocketAddress getRemoteAddress() {
        return connection.getRemoteAddress();
    }

    public int latency() {
        return latency;
    }

    public void send(String line) {
        connection.send(line);
    }

    // Once a second on the server thread: "PING <n>", n = milliseconds since start.
    public void tick() {
        if (connection.isMemoryConnection()) return;
        lastPing = (System.nanoTime() - EPOCH) / 1_000_000;
        connection.send("PING " + lastPing);
    }

    // A line from the client (its reader thread).
    private void handle(String line) {
        if (!line.startsWith("PONG ")) return;
        long sent;
        try {
            sent = Long.parseLong(line.substring(5).trim());
        } catch (NumberFormatException error) {
            return;
        }
        long rtt = (System.nanoTime() - EPOCH) / 1_000_000 - sent;
        // Stray or stale replies are dropped quietly here. Minecraft's keep-alive, sent every 15
        // seconds, disconnects a client whose reply does not match the pending challenge.
        if (sent < 0 || sent > lastPing || rtt > 60_000) return;
        server.execute(() -> latency = latency == 0 ? (int) rtt : (int) ((latency * 3L + rtt) / 4));
    }
}
