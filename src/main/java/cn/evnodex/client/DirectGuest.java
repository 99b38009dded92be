/*
 * Opens and admits a guest's direct connection to an official room. available reports whether
 * either this TLS path or AgentGuest can be used, and tlsAvailable checks the room flags and the
 * address scheme. Callers use transport to check the room's mclink+tls address, connect and finish
 * a certificate-pinned handshake. They then call authorize on the same socket to send a lobby
 * ticket and wait for the host's OK line. No state is kept between calls.
 */
package cn.evnodex.client;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Strict official direct transport. TLS trusts only the certificate whose SHA-256 digest
 * is given in the fragment of the room's direct address.
 */
final class DirectGuest {
    private DirectGuest() { }

    static boolean available(LobbyApi.Room room) {
        return tlsAvailable(room) || AgentGuest.available(room);
    }

    static boolean tlsAvailable(LobbyApi.Room room) {
        return room.official() && room.secureIdentity()
                && room.directAddress().startsWith("mclink+tls://");
    }

    static SSLSocket transport(LobbyApi.Room room) throws Exception {
        URI target = URI.create(room.directAddress());
        String expected = target.getFragment();
        if (!"mclink+tls".equals(target.getScheme()) || target.getHost() == null
                || target.getPort() < 1024 || target.getPort() > 65535
                || target.getUserInfo() != null || target.getQuery() != null
                || !target.getPath().isEmpty() || expected == null
                || !expected.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid official direct endpoint");
        }
        TrustManager[] trust = new TrustManager[] { new X509TrustManager() {
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            // The guest never accepts client certificates, so any request to trust one is refused.
            @Override public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                throw new CertificateException("Client certificate not accepted");
            }
            // Only the leaf certificate is examined: its validity dates must cover now, and the
            // hex SHA-256 of its DER encoding must equal the fragment. No issuer chain is built.
            // MessageDigest.isEqual compares the strings in time that does not depend on where
            // they first differ.
            @Override public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                if (chain == null || chain.length == 0) throw new CertificateException("Missing direct certificate");
                chain[0].checkValidity();
                try {
                    String actual = HexFormat.of().formatHex(
                            MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
                    if (!MessageDigest.isEqual(actual.getBytes(StandardCharsets.US_ASCII),
                            expected.getBytes(StandardCharsets.US_ASCII))) {
                        throw new CertificateException("Official direct certificate differs from lobby");
                    }
                } catch (GeneralSecurityException error) {
                    throw new CertificateException("Direct certificate verification failed", error);
                }
            }
        } };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust, new SecureRandom());
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        // Connect waits up to 4 s and handshake reads up to 6 s. On any failure the socket is
        // closed before the error is rethrown, so the caller never receives a half-open socket.
        try {
            socket.connect(new InetSocketAddress(target.getHost(), target.getPort()), 4000);
            socket.setSoTimeout(6000);
            socket.setTcpNoDelay(true);
            socket.setEnabledProtocols(new String[] { "TLSv1.3", "TLSv1.2" });
            socket.startHandshake();
            return socket;
        } catch (Exception error) {
            socket.close();
            throw error;
        }
    }

    /**
     * The ticket is fetched before the read timeout is raised to 35 s for the host's verdict. The
     * reply is read one byte at a time so nothing after the newline is taken from the stream. It
     * must be exactly OK; any other text, end of stream, or 128 bytes without a newline fails. On
     * success the timeout becomes 120 s for later reads.
     */
    static void authorize(SSLSocket socket, LobbyApi.Room room)
            throws IOException, InterruptedException {
        String ticket = LobbyApi.connectionTicket(room);
        socket.setSoTimeout(35_000);
        socket.getOutputStream().write(("MCLINK-DIRECT1 " + ticket + "\n")
                .getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().flush();
        var reply = new ByteArrayOutputStream();
        while (reply.size() < 128) {
            int next = socket.getInputStream().read();
            if (next < 0) throw new EOFException("Direct admission closed");
            if (next == '\n') {
                if (!reply.toString(StandardCharsets.US_ASCII).equals("OK")) {
                    throw new IOException("Direct admission refused");
                }
                socket.setSoTimeout(120_000);
                return;
            }
            reply.write(next);
        }
        throw new IOException("Invalid direct admission response");
    }
}
