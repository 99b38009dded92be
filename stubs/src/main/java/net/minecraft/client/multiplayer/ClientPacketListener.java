// Stand-in for Minecraft's ClientPacketListener: the client's side of the line protocol (see the stand-in contract).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Works on text lines, where Minecraft's listener handles typed Netty packets: OK joins the world,
 * PLAYERS sets the tab list, DISCONNECT ends the session, and PING is echoed as PONG.
 */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Screen parent;
    private final Socket socket;
    private final String levelName;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private volatile boolean closed;
    private boolean joined;

    // socket is null over the integrated server's memory connection.
    public ClientPacketListener(Minecraft minecraft, Screen parent, Socket socket, String levelName) {
        this.minecraft = minecraft;
        this.parent = parent;
        this.socket = socket;
        this.levelName = levelName;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    // A line from the server, on any thread; PING is answered at once, the rest runs on the client thread.
    public void receive(String line) {
        if (closed) return;
        if (line.startsWith("PING ")) send("PONG " + line.substring(5));
        else minecraft.execute(() -> handle(line));
    }

    public void send(String line) {
        if (socket == null || closed) return;
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (out) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException error) {
            minecraft.execute(() -> lost(error.getMessage()));
        }
    }

    private void handle(String line) {
        if (closed) return;
        int space = line.indexOf(' ');
        String command = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        switch (command) {
            case "OK" -> {
                String[] parts = rest.split(" ", 2);
                joined = true;
                minecraft.level = new ClientLevel(levelName);
                minecraft.player = new LocalPlayer(this, UUID.fromString(parts[0]));
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, this, minecraft);
                minecraft.setScreenAndShow(socket == null ? new PauseScreen() : null);
            }
            case "PLAYERS" -> {
                // Each PLAYERS line replaces the whole list, where Minecraft applies separate add,
                // update and remove packets.
                players.clear();
                for (String entry : rest.split(",")) {
                    String[] parts = entry.split(":");
                    if (parts.length < 3) continue;
                    UUID id = UUID.fromString(parts[0]);
                    players.put(id, new PlayerInfo(new GameProfile(id, parts[1]), Integer.parseInt(parts[2])));
                }
            }
            case "DISCONNECT" -> lost(rest);
            default -> {}
        }
    }

    // The server ended the connection (kick, stop, end of stream): back to the parent through a DisconnectedScreen.
    public void lost(String reason) {
        if (closed) return;
        close();
        if (joined) {
            minecraft.clearLevel();
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, minecraft);
        }
        Component title = Component.literal(joined ? "Connection Lost" : "Failed to connect to the server");
        minecraft.setScreenAndShow(new DisconnectedScreen(parent, title, Component.literal(reason == null ? "" : reason)));
    }

    public void close() {
        closed = true;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
