package cn.evnodex.client;

import cn.evnodex.Child;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import mclink.stubs.launch.ClientLauncher.Session;

/** A room's host in this JVM (TestClient) and its guest in a JVM of its own (Child), both driven through the screens. */
final class TwoClients {
    /**
     * Copied into every game folder, host and guest alike.
     */
    private static final List<String> JARS = List.of("mclink.jar", "tinymod.jar");
    private static Path template;

    private TwoClients() {
    }

    /**
     * A game folder whose mods hold an mclink jar (what ModInstaller.locateSelf looks for) and a small Fabric mod that
     * rooms share as required (the share policy's default); copies of one pair per JVM, so host and guest match.
     */
    private static Path game(Path dir) throws Exception {
        // Built once per JVM and copied from then on; the guest's JVM builds its own from the same
        // code.
        if (template == null) {
            template = Files.createTempDirectory("two-clients-mods");
            TestClient.modJar(template.resolve("mclink.jar")); // the install helpers run from it
            ModInstallHelperTest.jar(template.resolve("tinymod.jar"), "tinymod");
        }
        Files.createDirectories(dir.resolve("mods"));
        // Files.copy refuses an existing target, so each game folder must be new.
        for (String jar : JARS) Files.copy(template.resolve(jar), dir.resolve("mods").resolve(jar));
        return dir;
    }

    /** The host: a singleplayer world open, the service agreement accepted, the lobby shown. */
    static Session host(Path dir) throws Exception {
        Session host = TestClient.start(game(dir), "Host");
        // A world is open before the lobby, so the room has one to share.
        host.openWorld("world");
        for (String label : TestClient.CONSENT) host.click(label);
        TestClient.until(host, "创建个人房间");
        return host;
    }

    /** From the lobby: CreateRoomScreen with this name and options, "创建并分享房间"; waits until the files are shared. */
    static HostTunnel create(Session host, String name, Consumer<Session> options) {
        host.click("创建个人房间");
        host.type("房间名称", name);
        // Options act on CreateRoomScreen before the room is created.
        options.accept(host);
        host.click("创建并分享房间");
        TestClient.until(host, "分享已就绪");
        // Read on the game thread through call.
        return host.call(EvnoDexClient::hosted);
    }

    /** The guest "Guest" at its lobby, the service agreement accepted. */
    static Child guest(Path dir) throws Exception {
        Child guest = new Child("mclink.stubs.launch.ClientLauncher", "--dir", game(dir).toString(), "--name", "Guest");
        // The clicks go out without waiting in between; the lobby's button is awaited after the
        // last.
        for (String label : TestClient.CONSENT) guest.send("click " + label);
        guest.screen("创建个人房间");
        return guest;
    }

    /** Clicks the button once the guest's screen shows it. */
    static void press(Child guest, String label) throws InterruptedException {
        guest.screen(label);
        guest.send("click " + label);
    }

    /** Lobby → the room's card → "加入房间" → the join review, then into the world. */
    static void join(Child guest, Session host, String room) throws InterruptedException {
        press(guest, room);
        press(guest, "加入房间");
        enter(guest, host);
    }

    /** Accepts the join review; the guest is in the world and the host's member list shows it (host on InRoomScreen). */
    static void enter(Child guest, Session host) throws InterruptedException {
        press(guest, "按所选文件加入");
        guest.screen("== (game)");
        // The host's member list must show the guest, proving the join reached the host.
        host.click("成员与好友");
        TestClient.until(host, "Guest ·");
    }

    /** Waits (up to 10 s) until the guest is no longer in a world. */
    static void left(Child guest) throws InterruptedException {
        // 50 checks 200 ms apart: 10 s.
        for (int i = 0; i < 50 && guest.screen("== ").contains("== (game)"); i++) Thread.sleep(200);
        String frame = guest.screen("== ");
        if (frame.contains("== (game)")) throw new AssertionError("the guest is still in the world:\n" + frame);
    }
}
