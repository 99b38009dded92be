package cn.evnodex.client;

import cn.evnodex.server.OfficialTunnel;
import cn.evnodex.server.RoomAssetSnapshot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

/** The host side of the relay for the integrated server: an OfficialTunnel bound to the hosted room and the LAN port. */
final class HostTunnel {
    private final LobbyApi.HostedRoom room;
    private final OfficialTunnel tunnel;
    private final AtomicBoolean assetsBusy = new AtomicBoolean();
    private volatile String modShareStatus = "";

    private HostTunnel(LobbyApi.HostedRoom room, OfficialTunnel tunnel) {
        this.room = room;
        this.tunnel = tunnel;
    }

    /** Opens the host WebSocket of the room (blocks up to 15 s); guests' streams then reach 127.0.0.1:lanPort. */
    static HostTunnel connect(LobbyApi.HostedRoom room, int lanPort) throws Exception {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) throw new IOException("请先进入单人世界");
        OfficialTunnel tunnel = new OfficialTunnel("https://lobby.example", room.hostWebSocketPath(), room.hostToken(),
                lanPort, server);
        try {
            tunnel.connect();
        } catch (CompletionException error) {
            throw error.getCause() instanceof Exception cause ? cause : error;
        }
        return new HostTunnel(room, tunnel);
    }

    LobbyApi.HostedRoom room() { return room; }
    boolean isClosed() { return tunnel.isClosed(); }
    void close() {
        if (!tunnel.isClosed()) Thread.ofVirtual().start(() -> LobbyApi.deleteRoom(room)); // the room leaves the lobby
        tunnel.close();
    }
    void setModShareStatus(String status) { modShareStatus = status; }
    String modShareStatus() { return modShareStatus; }
    String connectionStatus() { return tunnel.isClosed() ? "中转已断开" : "安全中转已连接"; }

    /** The mclink user id bound to this loopback connection, or null. */
    String verifiedUser(SocketAddress remote) {
        GameProfile profile = tunnel.profile(remote, null);
        String user = profile == null ? "" : tunnel.identity(profile.id());
        return user.isBlank() ? null : user;
    }

    boolean allowsLogin(SocketAddress remote, String helloName) { return tunnel.allows(remote, helloName); }
    GameProfile identityProfile(SocketAddress remote) { return tunnel.profile(remote, null); }

    /** Client thread: reports the loaded mods, selected packs and shader state; the files are read on a virtual thread. */
    void assetsSnapshot(List<String> selectedPackIds) {
        if (isClosed() || !assetsBusy.compareAndSet(false, true)) return;
        Thread.ofVirtual().start(() -> {
            try {
                JsonObject value = RoomAssetSnapshot.create(false);
                JsonArray packs = new JsonArray();
                for (String id : selectedPackIds) packs.add(LocalVisualState.filename(id));
                value.add("enabledPacks", packs);
                LocalVisualState.Shader shader = LocalVisualState.shader();
                value.addProperty("shaderPack", shader.filename());
                value.addProperty("shaderEnabled", shader.enabled());
                value.addProperty("shaderKnown", shader.known());
                tunnel.snapshot(RoomAssetSnapshot.encode(value));
            } finally {
                assetsBusy.set(false);
            }
        });
    }

    /** Server thread: the world's player count and timing, as OfficialServer reports them. */
    void playerSnapshot(int count, double msptMillis, float tickRate, boolean frozen) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "player_snapshot");
        data.addProperty("count", count);
        data.addProperty("mspt", msptMillis);
        data.addProperty("tickRate", tickRate);
        data.addProperty("frozen", frozen);
        data.addProperty("dedicated", false);
        tunnel.snapshot(data.toString());
    }
}
