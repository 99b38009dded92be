/*
 * Starts the service in this JVM, then runs a client in a separate JVM through the consent boxes
 * and the update screens until it confirms installing and closing. The test polls for the helper's
 * success file. It then compares that file, the mods folder and the backup folder against the
 * release.json returned by served(). ClientUpdateRulesTest also calls served() to get a release to
 * tamper with.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evnodex.Child;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mclink.stubs.service.ServiceMain;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client update job: a client in its own JVM installs the service's newer release; the helper swaps the jar after the game exits. */
class ClientUpdateTest {
    /** The service's release.json for MC 26.3 / Fabric. */
    static JsonObject served() throws Exception {
        // The query names game version 26.3, the fabric loader and protocol version 1. The JSON
        // read from it supplies sha256, filename and an auth object to the tests.
        var request = HttpRequest.newBuilder(URI.create(
                "https://mclink.example/release.json?gameVersion=26.3&loader=fabric&protocolVersion=1")).build();
        return JsonParser.parseString(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body())
                .getAsJsonObject();
    }

    @Test
    void updateInstalledAfterTheGameCloses(@TempDir Path game) throws Exception {
        ServiceMain.start();
        Path mods = game.resolve("mods"), updates = game.resolve("config/mclink-room-assets/updates");
        // Keeps the hash of the jar placed before launch, so the backup check can recognise this
        // exact file after the swap.
        String old = ModCatalog.sha256(TestClient.modJar(mods.resolve("mclink-1.0.0.jar")));
        // The client runs as a child process because the game has to really exit before the helper
        // touches the jar.
        try (Child client = new Child("mclink.stubs.launch.ClientLauncher", "--dir", game.toString(), "--name", "Alice")) {
            client.screen("mclink 大厅");
            for (String label : TestClient.CONSENT) client.send("click " + label);
            client.screen("== LobbyScreen");
            client.send("click 工具与设置");
            client.send("click mclink 在线更新");
            client.screen("下载更新");
            client.send("click 下载更新");
            client.screen("确认并关闭游戏安装");
            client.send("click 确认并关闭游戏安装");
            client.send("click 确认并继续");
            // The game closes itself; only then does the helper install.
            Path success = updates.resolve("update-success.txt");
            // Waits up to 300 × 100 ms, about 30 seconds, for the helper's success marker.
            for (int i = 0; i < 300 && !Files.exists(success); i++) Thread.sleep(100);
            assertTrue(Files.exists(success), () -> "no install: the game did not close, or see " + updates.resolve("update.log"));
        }
        JsonObject release = served();
        String hash = release.get("sha256").getAsString();
        Path installed = mods.resolve(release.get("filename").getAsString());
        // The success file must hold exactly two lines: the installed hash, then the installed
        // jar's path.
        assertEquals(List.of(hash, installed.toString()), Files.readAllLines(updates.resolve("update-success.txt")));
        // The old jar must be gone, leaving only the new release file in mods.
        try (var left = Files.list(mods)) {
            assertEquals(List.of(installed), left.toList());
        }
        assertEquals(hash, ModCatalog.sha256(installed));
        try (var backups = Files.list(updates.resolve("backup"))) {
            // Passes if any backup's hash equals the old jar's. A file that can't be hashed counts
            // as no match instead of breaking the stream.
            assertTrue(backups.anyMatch(backup -> {
                try { return ModCatalog.sha256(backup).equals(old); } catch (Exception e) { return false; }
            }));
        }
    }
}
