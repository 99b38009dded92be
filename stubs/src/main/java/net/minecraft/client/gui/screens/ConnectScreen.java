// Stand-in for Minecraft's ConnectScreen: opens a TCP connection and logs in with the contract's line protocol.
package net.minecraft.client.gui.screens;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * Connects on a daemon thread through a plain socket and text lines, starting with "HELLO <name>",
 * where Minecraft opens a Netty connection and runs its handshake and login packets.
 */
public class ConnectScreen extends Screen {
    private final Screen parent;
    private volatile boolean aborted;
    private volatile Socket socket;
    private volatile ClientPacketListener listener;
    private String status = "Connecting to the server...";

    private ConnectScreen(Screen parent) {
        super(Component.literal("Connecting to the server..."));
        this.parent = parent;
    }

    // transferState: the real one is a TransferState, always null here.
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean quickPlay, Object transferState) {
        // quickPlay and transferState are ignored in this stub.
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.setScreenAndShow(screen);
        screen.connect(minecraft, address, data);
    }

    private void connect(Minecraft minecraft, ServerAddress address, ServerData data) {
        Thread.ofPlatform().name("Server Connector").daemon().start(() -> {
            try (Socket socket = new Socket()) {
                this.socket = socket;
                if (aborted) return;
                // Connects straight to the given host and port, where Minecraft first resolves the
                // server address, SRV records included.
                socket.connect(new InetSocketAddress(address.host(), address.port()), 10_000);
                listener = new ClientPacketListener(minecraft, parent, socket, data.name);
                minecraft.execute(() -> status = "Logging in...");
                listener.send("HELLO " + minecraft.getUser().getName());
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) listener.receive(line);
                minecraft.execute(() -> listener.lost("End of stream"));
            } catch (IOException error) {
                minecraft.execute(() -> {
                    if (listener != null) listener.lost(error.getMessage());
                    else if (!aborted) minecraft.setScreenAndShow(new DisconnectedScreen(parent,
                            Component.literal("Failed to connect to the server"), Component.literal(String.valueOf(error.getMessage()))));
                });
            }
        });
    }

    // Cancel: drop the connection and go back.
    @Override
    public void onClose() {
        aborted = true;
        if (listener != null) listener.close();
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        minecraft.setScreenAndShow(parent);
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.plain(Component.literal("Cancel"), b -> onClose(), width / 2 - 100, height / 4 + 132, 200, 20));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, status, width / 2, height / 2 - 50, 0xFFFFFFFF);
    }
}
