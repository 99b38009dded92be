/*
 * Accepts TLS connections on the direct address's port and joins each admitted guest to a stream
 * that the tunnel opens into the game. The constructor checks the address, loads or renews the key
 * store and starts the tunnel's direct control, then starts an accept thread and a control thread.
 * Each accepted socket gets a thread running serve. That thread holds a handshake permit until
 * admission succeeds or fails, registers the socket in guests under its stream id, and copies
 * bytes both ways. close is also reached when the control loop ends; it stops the listener and
 * closes every registered guest.
 */
package cn.evnodex.server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The direct TLS entry of an official server (guest end: client/DirectGuest). Guests pin the SHA-256 of the
 * certificate's DER ({@link #fingerprint}); each connection sends {@code MCLINK-DIRECT1 <ticket>}, the service admits
 * the ticket and names the stream and identity, and the bytes are pumped into the game through the tunnel's direct
 * streams, which the relay keeps accounting for (direct_snapshot / direct_ack).
 */
final class OfficialDirect {
    private static final char[] PASSWORD = "mclink-direct".toCharArray(); // the file's protection is the config folder's
    private static final String ALIAS = "direct";

    /**
     * Lowercase hex of the SHA-256 over the certificate's DER, so 64 characters long; it changes
     * only when keyStore makes a new certificate.
     */
    final String fingerprint;
    private final SSLServerSocket listener;
    private final OfficialTunnel tunnel;
    private final OfficialServer.Api api;
    private final String route, hostToken;
    private final int maxPlayers;
    private final Semaphore handshakes = new Semaphore(16);
    /**
     * Admitted guests, keyed by the service's streamId. Its size is checked against maxPlayers,
     * and control and close walk it to drop every guest.
     */
    private final Map<Integer, Socket> guests = new ConcurrentHashMap<>();
    private volatile boolean closed;

    OfficialDirect(Path configDir, String directAddress, int gamePort, int maxPlayers, OfficialTunnel tunnel,
                   OfficialServer.Api api, String route, String hostToken) throws Exception {
        URI target = URI.create(directAddress.contains("://") ? directAddress : "mclink+tls://" + directAddress);
        int port = target.getPort();
        if (port < 1024 || port > 65535 || port == gamePort || maxPlayers < 1)
            throw new IOException("Invalid official direct address");
        this.tunnel = tunnel; this.api = api; this.route = route; this.hostToken = hostToken;
        this.maxPlayers = maxPlayers;
        KeyStore store = keyStore(configDir.resolve("mclink-direct.p12"));
        fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(store.getCertificate(ALIAS).getEncoded()));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 64);
        listener.setEnabledProtocols(new String[] { "TLSv1.3", "TLSv1.2" });
        listener.setNeedClientAuth(false);
        tunnel.startDirectControl();
        Thread.ofVirtual().name("mclink-direct-accept").start(this::accept);
        Thread.ofVirtual().name("mclink-direct-control").start(this::control);
    }

    // A self-signed EC certificate kept in the config folder, so the pinned fingerprint survives restarts; made again
    // by the JDK's keytool when missing, unreadable or within 30 days of expiry.
    private static KeyStore keyStore(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(file)) {
            store.load(input, PASSWORD);
            // A missing alias gives null, which fails the pattern, so the store is rebuilt just as
            // it is for a missing or unreadable file.
            if (store.getCertificate(ALIAS) instanceof X509Certificate cert && cert.getNotAfter().getTime()
                    - System.currentTimeMillis() > TimeUnit.DAYS.toMillis(30)) return store;
        } catch (IOException | java.security.GeneralSecurityException missing) { }
        Path fresh = file.resolveSibling(file.getFileName() + ".new");
        // A .new file left by an earlier run that stopped midway would otherwise be opened by
        // keytool as an existing keystore.
        Files.deleteIfExists(fresh);
        // Validity is 825 days, so with the 30-day margin a certificate is used for about 795 days
        // before it is replaced and guests see a new fingerprint.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA",
                "-dname", "CN=mclink official direct", "-validity", "825", "-keystore", fresh.toString(),
                "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
            keytool.destroyForcibly();
            throw new IOException("keytool could not create the direct certificate");
        }
        Files.move(fresh, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        try (InputStream input = Files.newInputStream(file)) { store.load(input, PASSWORD); }
        return store;
    }

    private void accept() {
        while (!closed) {
            try {
                // SSLServerSocket.accept returns before the TLS handshake, which serve runs on its
                // own thread, so a slow guest cannot hold up this loop.
                Socket guest = listener.accept();
                if (!handshakes.tryAcquire()) { guest.close(); continue; }
                Thread.ofVirtual().name("mclink-direct-guest").start(() -> serve((SSLSocket) guest));
            } catch (IOException error) {
                if (closed || listener.isClosed()) return;
            }
        }
    }

    // Reports the direct streams every 10 s; without a direct_ack for 40 s the relay cannot account for them: drop them.
    private void control() {
        while (!closed && !tunnel.isClosed()) {
            try { Thread.sleep(10_000); } catch (InterruptedException stop) { return; }
            tunnel.directSnapshot();
            // Closing the sockets ends their pumps, and each serve then calls finishDirect. The
            // listener stays open, but serve refuses new guests while control is unhealthy.
            if (!tunnel.directControlHealthy()) for (Socket guest : guests.values()) quietly(guest);
        }
        close();
    }

    private void serve(SSLSocket guest) {
        boolean pending = true;
        JsonObject admitted = null;
        Socket local = null;
        try (guest) {
            // This limit covers the TLS handshake and the request line; it is raised once the
            // stream is live.
            guest.setSoTimeout(10_000);
            guest.setTcpNoDelay(true);
            guest.startHandshake();
            String line = readLine(guest.getInputStream());
            // The line must be "MCLINK-DIRECT1 " plus 1 to 512 characters from 0x21 to 0x7e, so it
            // holds no further spaces. A line ending in CR fails the match, because readLine keeps
            // the CR.
            if (line == null || !line.matches("MCLINK-DIRECT1 [\\x21-\\x7e]{1,512}") || !tunnel.directControlHealthy()
                    || guests.size() >= maxPlayers) { refuse(guest); return; }
            JsonObject ticket = new JsonObject();
            ticket.addProperty("ticket", line.substring("MCLINK-DIRECT1 ".length()));
            // Any exception from the admission call answers DENIED. admitted then stays null, so
            // finally touches no stream.
            try { admitted = api.json("POST", route + "/admit", ticket, hostToken); }
            catch (Exception refused) { refuse(guest); return; }
            local = tunnel.openDirect(admitted);
            // A stream id that is already present keeps the earlier guest. This one ends through
            // finally, whose remove(id, guest) drops the entry only if it maps to this socket.
            if (closed || guests.putIfAbsent(admitted.get("streamId").getAsInt(), guest) != null)
                throw new IOException("Direct stream unavailable");
            guest.getOutputStream().write("OK\n".getBytes(StandardCharsets.US_ASCII));
            guest.getOutputStream().flush();
            guest.setSoTimeout(120_000);
            handshakes.release();
            pending = false;
            Socket game = local;
            // This copies game to guest. When it ends it closes the guest socket, which unblocks
            // the guest-to-game read below; closing game there ends this copy in turn.
            Thread back = Thread.ofVirtual().name("mclink-direct-pump").start(() -> {
                try { pump(game.getInputStream(), guest.getOutputStream()); } catch (IOException ignored) { }
                quietly(guest);
            });
            try { pump(guest.getInputStream(), game.getOutputStream()); } catch (IOException ignored) { }
            quietly(game);
            back.join(5_000);
        } catch (Exception ignored) {
        } finally {
            if (pending) handshakes.release();
            if (admitted != null && admitted.has("streamId")) {
                int id = admitted.get("streamId").getAsInt();
                guests.remove(id, guest);
                tunnel.finishDirect(id, local);
            }
        }
    }

    private static void pump(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[16384];
        for (int n; (n = from.read(buffer)) != -1; ) { to.write(buffer, 0, n); to.flush(); }
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Bytes are read one at a time so that nothing after the newline is taken from the stream.
        // A line of up to 600 bytes is returned; a longer one, or end of stream, gives null.
        for (int next; (next = input.read()) != -1 && line.size() <= 600; ) {
            if (next == '\n') return line.toString(StandardCharsets.US_ASCII);
            line.write(next);
        }
        return null;
    }

    private static void refuse(Socket guest) throws IOException {
        guest.getOutputStream().write("DENIED\n".getBytes(StandardCharsets.US_ASCII));
        guest.getOutputStream().flush();
    }

    private static void quietly(Socket socket) {
        try { socket.close(); } catch (IOException ignored) { }
    }

    void close() {
        closed = true;
        try { listener.close(); } catch (IOException ignored) { }
        for (Socket guest : guests.values()) quietly(guest);
    }
}
