package cn.evnodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import mclink.stubs.launch.ClientLauncher;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @Test
    void launcherLoadsTheModAndStartsItsEntrypoints(@TempDir Path game) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        ClientLauncher.Session client;
        try {
            client = ClientLauncher.start(game, "Alice");
        } finally {
            System.setErr(err);
        }
        assertEquals("1.0.0", FabricLoader.getInstance().getModContainer("mclink").orElseThrow()
                .getMetadata().getVersion().getFriendlyString());
        assertTrue(log.toString().contains("mclink is ready."), log::toString);
        assertTrue(client.frame().startsWith("== TitleScreen"), client::frame);
    }
}
