/*
 * Tests the HTTP control a dedicated server offers a local agent. start picks a free control port,
 * writes server.properties and launches a server Child with the token, server id and control port
 * in its environment, then returns the game port from the ready line. call sends GET /snapshot or
 * POST /action with a bearer token, and ok also requires status 200 and, for an action, ok true.
 * player logs in over the line protocol with HELLO and waits for OK, and next reads until a given
 * prefix. The last test checks ControlQueue on its own.
 */
package cn.evnodex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evnodex.Child;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A local agent's HTTP control of a dedicated server (a Child started with the agent's environment). */
class LocalControlTest {
    /**
     * Token given to the server in MCLINK_CONTROL_TOKEN and sent as the bearer with every request;
     * the wrong token in the tests is derived from it.
     */
    private static final String TOKEN = "agent-token-0123456789abcdefghijklmnopqrstu";
    private final HttpClient http = HttpClient.newHttpClient();
    private Child server;
    /**
     * Control port chosen by start and used by every call.
     */
    private int control;

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.close();
    }

    /** Starts the server; answers its game port. */
    private int start(Path dir) throws Exception {
        // Binding port 0 makes the OS pick a free port, and the socket is closed at once so the
        // server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            control = free.getLocalPort();
        }
        Files.createDirectories(dir);
        // server-port=0 lets the server pick its own game port, which start reads back from the
        // ready line.
        Files.writeString(dir.resolve("server.properties"), "online-mode=false\nserver-ip=127.0.0.1\nserver-port=0\n");
        server = new Child(Map.of("MCLINK_CONTROL_TOKEN", TOKEN, "MCLINK_SERVER_ID", "off-0123456789abcdef01234567",
                "MCLINK_CONTROL_PORT", Integer.toString(control)), "mclink.stubs.launch.ServerLauncher", "--dir", dir.toString());
        String done = server.await("The server is ready on port", Duration.ofSeconds(60));
        // The port is the text after the last space of the ready line, so "... ready on port
        // 25565" gives 25565.
        return Integer.parseInt(done.substring(done.lastIndexOf(' ') + 1));
    }

    /** GET /snapshot, or POST /action with this JSON (written with ' for "). */
    private HttpResponse<String> call(String action, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + control
                + (action == null ? "/snapshot" : "/action"))).header("Authorization", "Bearer " + token);
        // Single quotes in the action become double quotes before sending, so {'action':
        // 'save_world'} is sent as {"action": "save_world"}.
        return http.send((action == null ? request : request.POST(HttpRequest.BodyPublishers.ofString(
                action.replace('\'', '"')))).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The answer, checked to be 200 and (for an action) ok. */
    private JsonObject ok(String action) throws Exception {
        HttpResponse<String> response = call(action, TOKEN);
        assertEquals(200, response.statusCode(), response::body);
        JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject();
        // A snapshot has no ok field, so ok is read only for actions.
        assertTrue(action == null || result.get("ok").getAsBoolean(), result::toString);
        return result;
    }

    /** A player logged in over the stand-in game's line protocol; answers what the server sends it next. */
    private static BufferedReader player(int port, String name) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // The PrintWriter flushes on println, so HELLO is sent at once.
        new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println("HELLO " + name);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // The server must answer with a line that starts with "OK " and ends with the player's
        // name.
        assertTrue(next(in, "OK ").endsWith(" " + name));
        return in;
    }

    private static String next(BufferedReader in, String start) throws Exception {
        // Skips lines until one starts with the prefix; if the stream ends first it returns
        // "(closed)", which then fails the caller's checks.
        for (String line; (line = in.readLine()) != null; ) if (line.startsWith(start)) return line;
        return "(closed)";
    }

    @Test
    void snapshotListsThePlayerAndTheActionsManageIt(@TempDir Path dir) throws Exception {
        BufferedReader bob = player(start(dir), "Bob");
        // Replacing every 'a' in the token gives a wrong token, and the snapshot must answer 403.
        assertEquals(403, call(null, TOKEN.replace('a', 'b')).statusCode());
        JsonObject snapshot = ok(null), player = snapshot.getAsJsonArray("players").get(0).getAsJsonObject();
        // The snapshot reports the server id from the environment and the phase disabled.
        assertEquals("off-0123456789abcdef01234567 disabled", snapshot.get("serverId").getAsString() + " "
                + snapshot.get("connectionPhase").getAsString());
        String id = player.get("userId").getAsString(), user = "'userId': '" + id + "'";
        assertEquals("Bob survival false", player.get("name").getAsString() + " " + player.get("mode").getAsString()
                + " " + player.get("op").getAsBoolean());

        // Both actions address Bob by the userId taken from the snapshot.
        ok("{'action': 'gamemode', " + user + ", 'mode': 'creative'}");
        ok("{'action': 'op', " + user + ", 'grant': true}");
        player = ok(null).getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals("creative true", player.get("mode").getAsString() + " " + player.get("op").getAsBoolean());
        assertTrue(ok("{'action': 'console', 'command': 'list'}").get("message").getAsString().contains("Bob"));
        // A console stop command is refused with 400 rather than ending the server.
        assertEquals(400, call("{'action': 'console', 'command': 'stop'}", TOKEN).statusCode());
        ok("{'action': 'save_world'}");
        // save_world writes Bob's player data to world/players/data, named by his user id.
        assertTrue(Files.isRegularFile(dir.resolve("world/players/data/" + id + ".dat")));
        ok("{'action': 'kick', " + user + "}");
        // The kick reaches Bob's socket as a DISCONNECT line carrying the mclink message.
        assertEquals("DISCONNECT mclink：管理员已断开你的连接", next(bob, "DISCONNECT"));
    }

    @Test
    void accessListsAdmissionAndShutdown(@TempDir Path dir) throws Exception {
        BufferedReader bob = player(start(dir), "Bob");
        // Eve is added by user id and name without connecting, so both lists get an entry for her.
        String eve = "'userId': '00000000-0000-0000-0000-00000000e7e0', 'name': 'Eve', 'add': true";
        ok("{'action': 'access_list', 'list': 'blacklist', " + eve + ", 'reason': 'griefing'}");
        ok("{'action': 'access_list', 'list': 'whitelist', " + eve + "}");
        ok("{'action': 'admission', 'enabled': true, 'enforce': true}");
        // Turning on an enforced whitelist disconnects Bob, who is not on it, with a reason that
        // mentions the whitelist.
        assertTrue(next(bob, "DISCONNECT").contains("白名单"), "Bob, not on the whitelist, is sent away");
        JsonObject access = ok(null).getAsJsonObject("access");
        assertTrue(access.get("whitelistEnabled").getAsBoolean() && access.get("enforceWhitelist").getAsBoolean());
        assertEquals("Eve", access.getAsJsonArray("whitelist").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("griefing", access.getAsJsonArray("blacklist").get(0).getAsJsonObject().get("reason").getAsString());
        // The blacklist entry is also written to banned-players.json, with "mclink web" in it.
        assertTrue(Files.readString(dir.resolve("banned-players.json")).contains("mclink web"));

        ok("{'action': 'shutdown'}");
        // shutdown ends the server, which is awaited by its stop line.
        server.await("Server stopped", Duration.ofSeconds(30));
    }

    @Test
    void workAdmittedWithNoTimeLimitBegins() {
        // A queue made with 1 and a ticket admitted with Long.MAX_VALUE as its time limit must
        // still begin; try-with-resources closes the ticket.
        try (ControlQueue.Ticket ticket = new ControlQueue(1).admit(Long.MAX_VALUE)) {
            assertTrue(ticket.begin());
        }
    }
}
