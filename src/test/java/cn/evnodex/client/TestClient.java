package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mclink.stubs.launch.ClientLauncher;
import mclink.stubs.launch.ClientLauncher.Session;
import mclink.stubs.service.ServiceMain;

import net.minecraft.client.gui.screens.Screen;

/** The stand-in client of a test, with the service stand-in running in this JVM. */
final class TestClient {
    /** The clicks from the title screen through the service agreement into the lobby. */
    static final List<String> CONSENT = List.of("mclink 大厅", "我已满18周岁", "我同意服务协议", "我已阅读隐私政策",
            "同意并启用 mclink");

    private TestClient() {
    }

    /** Starts the service (once) and a client for this game folder and player. */
    static Session start(Path dir, String name) {
        ServiceMain.start();
        return ClientLauncher.start(dir, name);
    }

    /** Shows the screen made from the current one, as a button of the current screen would. */
    static Session show(Session session, Function<Screen, Screen> screen) {
        session.call(() -> {
            // The factory gets the current screen, so the new screen can return to it as its
            // parent.
            session.minecraft.setScreenAndShow(screen.apply(session.minecraft.gui.screen()));
            return null;
        });
        return session;
    }

    /** Waits (up to 10 s) until the screen shows this text. */
    static String until(Session session, String text) {
        // 200 tries 50 ms apart: 10 s.
        for (int i = 0; i < 200 && !session.frame().contains(text); i++) session.waitMillis(50);
        // Read once more so the assertion and the caller see the latest frame, even after a
        // timeout.
        String frame = session.frame();
        assertTrue(frame.contains(text), () -> "missing \"" + text + "\" in\n" + frame);
        session.waitMillis(100);
        return frame;
    }

    /** The mod's own jar, built from its classes: the install and update helpers run from it. */
    static Path modJar(Path file) throws Exception {
        Path classes = Path.of(ClientUpdates.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.createDirectories(file.getParent());
        try (var zip = new ZipOutputStream(Files.newOutputStream(file)); var walk = Files.walk(classes)) {
            // Entry names are relative to the class root, so packages sit at the jar's root.
            for (Path entry : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(classes.relativize(entry).toString()));
                Files.copy(entry, zip);
            }
        }
        return file;
    }

    /** Another player, made straight on the service. */
    static JsonObject guest(String name) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("gameName", name);
        // No token: a guest needs none; the answer carries the new player's userId and token.
        return LobbyApi.send("POST", "/v1/identity/guest", body, null);
    }
}
