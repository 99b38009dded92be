/*
 * Follows a guest joining a room that shares a mod the guest lacks. The guest backs up its own
 * mods and lets the install run while its game is closed. On reopening, it lands in the room with
 * no further clicks, and after leaving it restores its former mods. The two tests share static
 * state (the temp folder, the host session and the reopened guest game) and run in order, because
 * the second starts from the game the first left in the world. awaitInstalled polls for an
 * environment's install.ready file, and mods() lists the guest's mods folder by plain name.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evnodex.Child;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import mclink.stubs.launch.ClientLauncher.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** A room shares a mod the guest lacks: installed while its game is closed, joined on reopening, undone after leaving. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoomModRejoinTest {
    /**
     * Static, so one temp folder holds the host and guest folders across both ordered tests.
     */
    @TempDir static Path dir;
    static Session host;
    static Child game;

    static List<String> mods() throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("guest/mods"))) {
            // Strips a dash and 12 lowercase hex digits before .jar, so roommod-0123456789ab.jar
            // becomes roommod.jar and installed copies compare by plain name.
            return files.map(file -> file.getFileName().toString().replaceFirst("-[0-9a-f]{12}\\.jar$", ".jar")).sorted().toList();
        }
    }

    /** Waits (up to 30 s) until the install helper, which starts once the game has exited, marks the environment ready. */
    static void awaitInstalled(String key) throws Exception {
        Path ready = dir.resolve("guest/config/mclink-room-assets").resolve(key).resolve("install.ready");
        // 300 polls of 100 ms give the 30 s limit.
        for (int i = 0; i < 300 && !Files.isRegularFile(ready); i++) Thread.sleep(100);
        // On failure the message carries the helper's install.log, or a "no <path>" text if it
        // can't be read.
        assertTrue(Files.isRegularFile(ready), () -> "the install helper never finished: " + read(ready.resolveSibling("install.log")));
        Thread.sleep(1100); // the player reopens the game later (PendingJoin compares whole-second start times)
    }

    /**
     * Never throws: any read error becomes "no " plus the path, so building the assertion message
     * can't fail in turn.
     */
    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception error) {
            return "no " + file;
        }
    }

    @AfterAll
    static void quit() throws Exception {
        // The reopened guest game is closed before the host quits.
        if (game != null) game.close();
        if (host != null) host.quit();
    }

    @Test
    @Order(1)
    void roomModInstalledWhileTheGameIsClosedThenJoinedOnReopening() throws Exception {
        // The host gets roommod and the guest its own ownmod, so the room's mod set differs from
        // the guest's.
        ModInstallHelperTest.jar(dir.resolve("host/mods/roommod.jar"), "roommod");
        ModInstallHelperTest.jar(dir.resolve("guest/mods/ownmod.jar"), "ownmod");
        host = TwoClients.host(dir.resolve("host"));
        TwoClients.create(host, "Mod room", options -> {});
        // The first guest JVM closes its game during the flow; the install helper then runs, and
        // awaitInstalled waits for it before the JVM is closed.
        try (Child first = TwoClients.guest(dir.resolve("guest"))) {
            TwoClients.press(first, "Mod room");
            TwoClients.press(first, "加入房间");
            first.screen("roommod  1.0.0  ·  需切换/下载");
            first.send("click 确认备份并切换模组");
            first.send("click 信任此房间并继续安装");
            TwoClients.press(first, "确认关闭 · 从 PCL 手动重开");
            // The environment key is taken from the first room in the directory.
            awaitInstalled(RoomEnvironment.key(LobbyApi.listDirectory().rooms().getFirst()));
        }
        // ownmod is gone and roommod is in; mclink.jar and tinymod.jar stay.
        assertEquals(List.of("mclink.jar", "roommod.jar", "tinymod.jar"), mods());
        // The player reopens the game: the pending join goes on by itself.
        game = new Child("mclink.stubs.launch.ClientLauncher", "--dir", dir.resolve("guest").toString(), "--name", "Guest");
        // This frame appears only once the reopened client is in the room's world, and no click
        // has been sent to it.
        game.screen("== (game) : Mod room");
        // The host's integrated server must list Guest among its players.
        assertNotNull(host.call(() -> host.minecraft.getSingleplayerServer().getPlayerList().getPlayerByName("Guest")));
    }

    @Test
    @Order(2)
    void afterLeavingTheModsFromBeforeTheRoomComeBack() throws Exception {
        // Leaves the world through the pause menu.
        game.send("esc");
        game.send("click Disconnect");
        TwoClients.press(game, "恢复入房前模组");
        game.send("click 确认启用，必要时关闭游戏");
        // The restore uses the snapshot key recorded in before-room.json, so the wait is on that
        // environment's ready file.
        awaitInstalled(JsonParser.parseString(Files.readString(dir.resolve("guest/config/mclink-room-assets/before-room.json")))
                .getAsJsonObject().get("snapshotKey").getAsString());
        // The guest's mods are back to ownmod, with roommod removed.
        assertEquals(List.of("mclink.jar", "ownmod.jar", "tinymod.jar"), mods());
    }
}
