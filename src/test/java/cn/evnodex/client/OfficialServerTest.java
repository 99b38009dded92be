package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evnodex.Child;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import mclink.stubs.service.ServiceMain;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An official dedicated server registering with the service (in this JVM), and a client finding and joining it. */
class OfficialServerTest {
    /**
     * Exactly 64 characters: the 18-character piece repeated 4 times gives 72, cut to the first
     * 64.
     */
    private static final String NODE_KEY = "official-node-key_".repeat(4).substring(0, 64);
    private Child server, client;

    @BeforeAll
    static void service() {
        // Started once for the whole class; the server and client child processes reach this
        // service.
        ServiceMain.start();
    }

    @AfterEach
    void stop() throws Exception {
        // A test can fail before starting either process, hence the null checks; the client is
        // closed before the server it joined.
        if (client != null) client.close();
        if (server != null) server.close();
    }

    /** The server, enabled for the official relay, once it has registered; waits for the log line first. */
    private void server(Path dir, String first) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/mclink-official.json"),
                "{\"enabled\": true, \"apiUrl\": \"https://relay.example\", \"nodeKey\": \"" + NODE_KEY + "\"}");
        // Port 0 lets the system pick a free game port; offline mode lets the client join under a
        // plain name without account checks.
        Files.writeString(dir.resolve("server.properties"), "online-mode=false\nserver-ip=127.0.0.1\nserver-port=0\n");
        server = new Child("mclink.stubs.launch.ServerLauncher", "--dir", dir.toString());
        // The first line tells which direct-entry outcome this start took; only then is
        // registration awaited, up to 60 s each.
        server.await(first, Duration.ofSeconds(60));
        server.await("mclink official server ready", Duration.ofSeconds(60));
    }

    /** A client (its mods folder holding an mclink jar, as an installed game's does) from the title screen to the
     *  pre-join review: mclink 大厅 (agreeing to the terms) → 官方服务器 → the server's card → 加入房间. */
    private void review(Path dir) throws Exception {
        ModInstallHelperTest.jar(dir.resolve("mods/mclink.jar"), "mclink");
        client = new Child("mclink.stubs.launch.ClientLauncher", "--dir", dir.toString(), "--name", "Alice");
        click("mclink 大厅", "同意并启用 mclink");
        // The three boxes sit on the agreement screen already waited for, so no wait is needed
        // between them.
        for (String box : new String[] {"我已满18周岁", "我同意服务协议", "我已阅读隐私政策"}) client.send("click " + box);
        click("同意并启用 mclink", "发现房间");
        click("官方服务器", "官方服务器 Server1");
        click("官方服务器 Server1", "加入房间");
        click("加入房间", "入房前确认");
    }

    /**
     * Sends the click, then waits until the screen shows the given text and answers that frame.
     */
    private String click(String label, String then) throws Exception {
        client.send("click " + label);
        return client.screen(then);
    }

    /** Joins from the review; answers the room screen, which names the route the game traffic takes. */
    private String join(Path dir) throws Exception {
        review(dir);
        client.screen("按所选文件加入");
        client.send("click 按所选文件加入");
        // The server's login log names the player with its loopback address, proving the join
        // reached it.
        server.await("Alice[/127.0.0.1", Duration.ofSeconds(30));
        client.screen("== (game)");
        // Leaves the game screen for the menu that holds the mclink room button.
        client.send("esc");
        return click("mclink 房间", "游戏流量");
    }

    @Test
    void registersListedAsOfficialWithItsRequiredMod(@TempDir Path dir) throws Exception {
        Path share = dir.resolve("server/mclink-share");
        ModInstallHelperTest.jar(share.resolve("mods/demo.jar"), "demo");
        // Marks demo required, so the review counts one required mod.
        Files.writeString(share.resolve("share-policy.json"), "{\"demo\": \"required\"}");
        server(dir.resolve("server"), "direct TLS entry ready");
        review(dir.resolve("client"));
        String review = client.screen("模组必需；材质"); // shown once the required files are all uploaded
        assertTrue(review.contains("必需模组 1 个") && review.contains("模组  demo  1.0.0"), review);
    }

    @Test
    void joinsThroughTheDirectEntryWhichRefusesAWrongTicket(@TempDir Path dir) throws Exception {
        server(dir.resolve("server"), "direct TLS entry ready");
        assertTrue(join(dir.resolve("client")).contains("直连 · 游戏流量直达主机"));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        try (SSLSocket entry = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", directPort())) {
            // One ASCII line: the protocol word and a ticket the service never issued, which the
            // entry must answer with DENIED.
            entry.getOutputStream().write("MCLINK-DIRECT1 0123456789abcdef\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("DENIED", new BufferedReader(new InputStreamReader(entry.getInputStream())).readLine());
        }
    }

    /** Its direct port taken, the server offers no direct entry and the client goes through the relay. */
    @Test
    void joinsThroughTheRelayWhenTheDirectPortIsTaken(@TempDir Path dir) throws Exception {
        server(dir.resolve("server"), "direct TLS entry ready");
        // Restarted in the same folder, the server is expected to try this same port again, now
        // held by the socket below until the join is checked.
        int port = directPort();
        server.close();
        try (ServerSocket taken = new ServerSocket(port)) {
            server(dir.resolve("server"), "direct entry unavailable");
            assertTrue(join(dir.resolve("client")).contains("安全中转 · 游戏流量经过中转服务"));
        }
    }

    /** The port of the direct entry the lobby lists for the official server. */
    private static int directPort() throws Exception {
        // The lobby's "official" list; its first entry is taken as the one server this test
        // registered.
        var rooms = JsonParser.parseString(new String(URI.create("https://lobby.example/v1/rooms").toURL().openStream()
                .readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("official");
        // URI.getPort gives -1 when the address carries no port.
        return URI.create(rooms.get(0).getAsJsonObject().get("directAddress").getAsString()).getPort();
    }
}
