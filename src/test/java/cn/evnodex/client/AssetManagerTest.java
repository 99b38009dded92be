/*
 * Drives the asset manager screen in two tests. The first runs in-process, cycles the cache limit
 * to 2 GB, and checks that the label and config/mclink-cache-limit.txt reflect the choice. The
 * second fakes a half-finished room-mod install on disk with a journal in state "prepared". It
 * starts a client in its own JVM and accepts the consent, then opens the asset manager and
 * confirms the repair. Finally it checks that the journal is gone, old.jar is back in mods and
 * roommod.jar is removed.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evnodex.Child;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import mclink.stubs.launch.ClientLauncher.Session;
import mclink.stubs.service.ServiceMain;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The asset manager ("房间资源与备份"): the cache limit, and the repair of an interrupted room-mod install. */
class AssetManagerTest {
    @Test
    void cacheLimitChosenIsKept(@TempDir Path dir) {
        Session session = TestClient.show(TestClient.start(dir, "Alice"), AssetManagerScreen::new);
        try {
            // The limit starts at 8.0 GB; clicking the label opens the choices, and 2 GB is
            // picked.
            session.click("缓存设置");
            session.click("缓存上限：8.0 GB");
            session.click("2 GB");
            TestClient.until(session, "缓存上限：2.0 GB");
            assertTrue(Files.isRegularFile(dir.resolve("config/mclink-cache-limit.txt")));
        } finally {
            // quit runs in finally, so a failed assertion does not leave the session running.
            session.quit();
        }
    }

    /** Stopped after it moved old.jar away and copied roommod.jar in; "修复" closes the game and the helper undoes it. */
    @Test
    void interruptedInstallRepairedAfterTheGameCloses(@TempDir Path dir) throws Exception {
        ServiceMain.start();
        // Layout: game/mods holds the jars, and the journal and history live under
        // config/mclink-room-assets/<KEY>.
        Path game = dir.toAbsolutePath(), mods = game.resolve("mods"), root = game.resolve("config/mclink-room-assets");
        Path env = root.resolve(ModInstallHelperTest.KEY), history = env.resolve("history/20260101-000000");
        TestClient.modJar(mods.resolve("mclink-1.0.0.jar"));
        // old.jar already sits in history and roommod.jar already sits in mods, which is the disk
        // state after one move and one copy.
        Path old = ModInstallHelperTest.jar(history.resolve("old.jar"), "old");
        Path copied = ModInstallHelperTest.jar(mods.resolve("roommod.jar"), "roommod");
        Properties journal = new Properties();
        // The entries are read as key/value pairs, two at a time: index 0 gives root, index 2
        // gives mods. The hashes are the contents of old.jar and roommod.jar as written above.
        String[] values = {"root", root.toString(), "mods", mods.toString(), "history", history.toString(),
                "mode", "shared-mods-v1", "state", "prepared", "hadMarker", "false", "hadDirectory", "false",
                "moves", "1", "move.0", "old.jar", "moveHash.0", ModCatalog.sha256(old),
                "copies", "1", "copy.0", "roommod.jar", "copyHash.0", ModCatalog.sha256(copied)};
        for (int i = 0; i < values.length; i += 2) journal.setProperty(values[i], values[i + 1]);
        try (OutputStream out = Files.newOutputStream(env.resolve("install.journal"))) {
            journal.store(out, null);
        }

        // The client runs in its own JVM, so the game closing on "确认修复并关闭游戏" ends only that child
        // process.
        try (Child client = new Child("mclink.stubs.launch.ClientLauncher", "--dir", game.toString(), "--name", "Alice")) {
            client.screen("mclink 大厅");
            // Each TestClient.CONSENT label is clicked before the lobby screen is expected.
            for (String label : TestClient.CONSENT) client.send("click " + label);
            client.screen("== LobbyScreen");
            client.send("click 工具与设置");
            client.send("click 房间资源与备份");
            client.screen("\"修复\"");
            client.send("click 修复");
            client.screen("移走 1 个原有模组到备份，复制 1 个房间模组");
            client.send("click 确认修复并关闭游戏");
            // Waits up to 300 × 100 ms = 30 s for the journal to be removed before close stops the
            // child.
            for (int i = 0; i < 300 && Files.exists(env.resolve("install.journal")); i++) Thread.sleep(100);
        }
        // If the journal remains, the failure message shows install.log.
        assertFalse(Files.exists(env.resolve("install.journal")), () -> read(env.resolve("install.log")));
        assertTrue(Files.isRegularFile(mods.resolve("old.jar")));
        assertFalse(Files.exists(mods.resolve("roommod.jar")));
    }

    private static String read(Path file) {
        // Returns the file's text, or "no <path>" when it cannot be read, so the assertion message
        // still has text.
        try {
            return Files.readString(file);
        } catch (Exception error) {
            return "no " + file;
        }
    }
}
