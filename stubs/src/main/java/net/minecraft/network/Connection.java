// Stand-in for Minecraft's Connection: one client's line channel (a TCP socket, or in memory for the integrated server's own player).
package net.minecraft.network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Connection {
    private static final SocketAddress LOCAL = new SocketAddress() {
        @Override
        public String toString() {
            return "local:server";
        }
    };
    /**
     * The game's disconnect only closes the channel, and the packet listener sends the disconnect
     * packet. This stub's disconnect sends "DISCONNECT" itself.
     */
    private static final String CLOSE = new String("close"); // compared by identity
    private final Socket socket;
    private final BufferedReader reader;
    private final Consumer<String> memory;
    private final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean closeHandled = new AtomicBoolean();
    private volatile Consumer<String> inbound = line -> {};
    private volatile Runnable onClose;

    // A TCP client; lines are written by a writer thread, in order.
    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.memory = null;
        this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Writer writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        Thread.ofVirtual().name("Connection writer " + socket.getRemoteSocketAddress()).start(() -> pump(writer));
    }

    // The integrated server's own player: each line goes straight to toClient.
    public Connection(Consumer<String> toClient) {
        this.socket = null;
        this.reader = null;
        this.memory = toClient;
    }

    public boolean isMemoryConnection() {
        return socket == null;
    }

    public SocketAddress getRemoteAddress() {
        return socket == null ? LOCAL : socket.getRemoteSocketAddress();
    }

    public boolean isConnected() {
        return !closed.get();
    }

    // One protocol line; line breaks inside it become spaces.
    public void send(String line) {
        if (closed.get()) return;
        String clean = line.replace('\r', ' ').replace('\n', ' ');
        if (memory != null) memory.accept(clean);
        else outbox.add(clean);
    }

    // Sends "DISCONNECT <text>", then closes.
    public void disconnect(Component reason) {
        send("DISCONNECT " + reason.getString());
        close();
    }

    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        if (socket != null) outbox.add(CLOSE);
        handleClose();
    }

    // The next line from a TCP client, null at its end.
    public String readLine() throws IOException {
        return reader.readLine();
    }

    public void receive(String line) {
        inbound.accept(line);
    }

    // inbound gets the client's lines; onClose runs once when the connection ends (at once if it already has).
    public void setListener(Consumer<String> inbound, Runnable onClose) {
        this.inbound = inbound;
        this.onClose = onClose;
        handleClose();
    }

    private void handleClose() {
        Runnable handler = onClose;
        if (closed.get() && handler != null && closeHandled.compareAndSet(false, true)) handler.run();
    }

    private void pump(Writer out) {
        try {
            for (String line; (line = outbox.take()) != CLOSE;) {
                out.write(line + "\n");
                if (outbox.isEmpty()) out.flush();
            }
            out.flush();
        } catch (IOException | InterruptedException ignored) {
            // the client is gone
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            close();
        }
    }
}
