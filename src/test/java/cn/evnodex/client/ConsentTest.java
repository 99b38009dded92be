/*
 * Checks that the lobby button leads to the agreement screen until the user accepts. Acceptance is
 * saved to config/mclink-consent.json and read back by a newly started client, and withdrawing it
 * deletes the file. The second test saves a real acceptance, then checks verifyPolicy against a
 * copy with a replaced hash. It also edits the stored text, which a restarted client must treat as
 * no consent. Each test starts its own session, and quit() ends it after each test.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.evnodex.Child;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mclink.stubs.launch.ClientLauncher.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The title screen's "mclink 大厅" button behind the service agreement. */
class ConsentTest {
    private Session session;

    @AfterEach
    void quit() {
        session.quit();
    }

    // A new game on the same folder: the consent is read again from the file (the running client keeps it in memory).
    private static Child restart(Path dir) throws IOException, InterruptedException {
        Child game = new Child("mclink.stubs.launch.ClientLauncher", "--dir", dir.toString(), "--name", "Alice");
        game.screen("mclink 大厅");
        game.send("click mclink 大厅");
        return game;
    }

    @Test
    void acceptedOnceItLastsAcrossARestartUntilWithdrawn(@TempDir Path dir) throws Exception {
        session = TestClient.start(dir, "Alice");
        session.click("mclink 大厅");
        TestClient.until(session, "== ServiceAgreementScreen");
        // The accept button refuses clicks while the three boxes are unticked, so this must throw
        // before they are ticked.
        assertThrows(IllegalStateException.class, () -> session.click("同意并启用 mclink"));
        session.click("我已满18周岁");
        session.click("我同意服务协议");
        session.click("我已阅读隐私政策");
        session.click("同意并启用 mclink");
        TestClient.until(session, "== LobbyScreen");
        // Quits the in-process session so the restarted child opens the same folder with nothing
        // held in memory.
        session.quit();

        try (Child game = restart(dir)) {
            // Reaching the lobby directly proves the stored consent was read. Withdrawing returns
            // to the tools screen, and two backs reach the title screen, where the button must
            // lead to the agreement again.
            game.screen("== LobbyScreen");
            game.send("click 工具与设置");
            game.send("click 服务协议与隐私");
            game.send("click 停用网络功能");
            game.screen("== ToolsScreen");
            game.send("click 返回");
            game.send("click 返回");
            game.send("click mclink 大厅");
            game.screen("== ServiceAgreementScreen");
        }
        assertFalse(Files.exists(dir.resolve("config/mclink-consent.json")));
    }

    @Test
    void tamperedBundleIsRefused(@TempDir Path dir) throws Exception {
        session = TestClient.start(dir, "Alice");
        // Fetches the current policy bundle and accepts it under its own hash, which writes the
        // consent record the rest of the test edits.
        PolicyConsent.fetch();
        PolicyConsent.acceptDisplayed(PolicyConsent.bundle().get("bundleHash").getAsString());
        Path file = dir.resolve("config/mclink-consent.json");
        JsonObject record = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        JsonObject bundle = record.getAsJsonObject("bundle");

        // The signature covers bundleHash: a text altered with its hash made anew fails it.
        ReleaseTrust.verifyPolicy(bundle);
        JsonObject rehashed = bundle.deepCopy();
        rehashed.addProperty("bundleHash", "0".repeat(64));
        assertEquals("服务政策签名无效或已到期",
                assertThrows(IOException.class, () -> ReleaseTrust.verifyPolicy(rehashed)).getMessage());

        // A text altered under the signed hash: the kept consent no longer counts.
        bundle.getAsJsonArray("documents").get(0).getAsJsonObject().addProperty("text", "本服务可随意出售你的数据。");
        // Writes the edited record back over the consent file; the restarted client must ignore it
        // and show the agreement.
        Files.writeString(file, record.toString());
        try (Child game = restart(dir)) {
            game.screen("== ServiceAgreementScreen");
        }
    }
}
