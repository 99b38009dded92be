/*
 * Checks ReleaseTrust and ClientUpdates against three failure cases. All three share one client
 * started in a temporary game folder that has an mclink jar in its mods. A release with rewritten
 * hashes must fail signature checking. A hash posted to the revocation endpoint must make the
 * update check fail. A leftover install plan must stay while the process recorded for its helper
 * is alive, and be deleted once that process has exited.
 */
package cn.evnodex.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import mclink.stubs.launch.ClientLauncher.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the update job rests on: only signed, unrevoked releases pass; a plan is cleared only once its helper is gone. */
class ClientUpdateRulesTest {
    @TempDir static Path game;
    static Session session;

    @BeforeAll
    static void start() throws IOException {
        // The jar must exist before the client starts, because the plan test hashes this same file
        // as the installed mclink jar.
        ModInstallHelperTest.jar(game.resolve("mods/mclink-1.0.0.jar"), "mclink");
        session = TestClient.start(game, "Alice");
    }

    @AfterAll
    static void quit() {
        session.quit();
    }

    @Test
    void releaseWhoseSignatureFailsIsRefused() throws Exception {
        // Another jar's hash in the release and in its payload: only the signature can tell.
        JsonObject release = ClientUpdateTest.served(), auth = release.getAsJsonObject("auth");
        // Decodes the Base64 payload to JSON so its hash can be replaced, then re-encodes it
        // without touching the signature. The release and its payload get the same 64-character
        // value, so any comparison between the two still agrees.
        JsonObject payload = JsonParser.parseString(new String(Base64.getDecoder().decode(auth.get("payload").getAsString()), UTF_8))
                .getAsJsonObject();
        payload.addProperty("sha256", "0".repeat(64));
        release.addProperty("sha256", "0".repeat(64));
        auth.addProperty("payload", Base64.getEncoder().encodeToString(payload.toString().getBytes(UTF_8)));
        assertEquals("官方更新签名不正确，已停止安装",
                assertThrows(IOException.class, () -> ReleaseTrust.verify(release)).getMessage());
    }

    @Test
    void revokedReleaseIsRefused() throws Exception {
        // Takes the published release's hash from a check that still passes, then posts it for
        // revocation, so the second check must fail with the revoked message.
        String hash = ClientUpdates.check().hash();
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("https://updates.example/stand-in/revoke"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"sha256\":\"" + hash + "\"}")).build(),
                HttpResponse.BodyHandlers.discarding());
        assertEquals("此官方更新已撤销，已停止安装", assertThrows(IOException.class, ClientUpdates::check).getMessage());
    }

    @Test
    void abandonedPlanIsClearedOnlyOnceItsHelperIsGone() throws Exception {
        Path self = game.resolve("mods/mclink-1.0.0.jar"), updates = Files.createDirectories(ClientUpdates.directory());
        Path plan = updates.resolve("install.plan"), started = updates.resolve("helper.started");
        // Writes the plan as a header int, the installed jar path, the target jar path, the
        // installed jar's SHA-256 and a 64-character target hash. Each string goes through
        // writeUTF, which prefixes it with a two-byte length.
        try (var out = new DataOutputStream(Files.newOutputStream(plan))) {
            out.writeInt(0x4d435532);
            out.writeUTF(self.toString());
            out.writeUTF(updates.resolve("mclink-1.0.1.jar").toString());
            out.writeUTF(ModCatalog.sha256(self));
            out.writeUTF("0".repeat(64));
        }
        // The recorded pid is this test JVM's own, which is alive, so clearAbandoned must refuse
        // and leave both files.
        Files.writeString(started, Long.toString(ProcessHandle.current().pid()));
        assertEquals("更新助手仍在运行，请等待其完成",
                assertThrows(IOException.class, ClientUpdates::clearAbandoned).getMessage());
        // Starts a short process and waits for it, so its pid names a process that has exited.
        // Recording that pid lets clearAbandoned delete both the plan and the started marker.
        Process gone = new ProcessBuilder("true").start();
        gone.waitFor();
        Files.writeString(started, Long.toString(gone.pid()));
        ClientUpdates.clearAbandoned();
        assertFalse(Files.exists(plan) || Files.exists(started));
    }
}
