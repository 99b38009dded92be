/*
 * Builds a game folder with the mclink jar, an old mod, and a room environment holding one mod,
 * then writes an install plan by hand. It runs ModInstallHelper in a separate JVM against the pid
 * of a process that has already exited. The test then checks that mods holds the room mod and the
 * mclink jar, and that the old mod moved to the environment's history. It also checks that the
 * active-room and ready markers were written and that the plan was removed. Other tests reuse
 * jar() to build mod jars.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModInstallHelperTest {
    /**
     * Serves as the environment folder name, as the room key written into the plan, and as the
     * expected content of active-room.txt.
     */
    static final String KEY = "0123456789abcdef01234567";

    /**
     * Writes a minimal jar whose fabric.mod.json holds the given id and version 1.0.0, creating
     * parent folders first. It returns the same path.
     */
    static Path jar(Path file, String id) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\":1,\"id\":\"" + id + "\",\"version\":\"1.0.0\"}").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Writes a four-byte length and then the UTF-8 bytes, unlike writeUTF's two-byte length
     * prefix.
     */
    static void write(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** The plan as ModInstaller.schedule writes it, run by the helper in its own JVM after the game has exited. */
    @Test
    void helperSwapsTheModsFolderForTheRoomEnvironment(@TempDir Path game) throws Exception {
        Path mods = game.resolve("mods"), root = game.resolve("config/mclink-room-assets"), env = root.resolve(KEY);
        Path self = jar(mods.resolve("mclink-1.0.0.jar"), "mclink");
        jar(mods.resolve("old.jar"), "old");
        Path roomMod = jar(env.resolve("mods/roommod.jar"), "roommod");
        Path plan = env.resolve("install.plan");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(plan))) {
            // After the header int come the mods folder, the assets root, the room key, the mclink
            // jar, the pending-join file and a count of room mods. Each room mod's path and
            // SHA-256 follow, then two more strings.
            out.writeInt(0x4D434C35);
            for (Path path : new Path[] {mods, root}) write(out, path.toString());
            write(out, KEY);
            write(out, self.toString());
            write(out, game.resolve("config/mclink-pending-join.json").toString());
            out.writeInt(1);
            write(out, roomMod.toString());
            write(out, ModCatalog.sha256(roomMod));
            write(out, "000000000000000000000000");
            write(out, "");
        }
        // The helper is given an exited process's pid as the game's, so it has no running game to
        // wait for.
        Process exited = new ProcessBuilder("true").start();
        exited.waitFor();
        // Uses the same java binary and the class path location ModInstallHelper was loaded from,
        // passing the pid and the plan path as arguments.
        Process helper = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of(ModInstallHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                ModInstallHelper.class.getName(), Long.toString(exited.pid()), plan.toString())
                .redirectErrorStream(true).start();
        // Reads the merged output to the end before waitFor, so the helper can't block on a full
        // pipe. The output is shown if the exit code isn't 0.
        String output = new String(helper.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, helper.waitFor(), output);
        assertTrue(Files.isRegularFile(mods.resolve("roommod.jar")));
        assertTrue(Files.isRegularFile(self));
        assertFalse(Files.exists(mods.resolve("old.jar")));
        try (var history = Files.list(env.resolve("history"))) {
            // The old jar must sit inside the first folder listed under the environment's history.
            assertTrue(Files.isRegularFile(history.findFirst().orElseThrow().resolve("old.jar")));
        }
        assertEquals(KEY, Files.readString(root.resolve("active-room.txt")));
        assertEquals("shared-mods-v1", Files.readString(env.resolve("install.ready")));
        assertFalse(Files.exists(plan));
    }
}
