/*
 * Stores the skin choice in a small JSON file under the managed home directory: the source, a
 * local file path and the slim-arm flag. Values are read from disk lazily on the first access,
 * then kept in static fields. All public access is synchronized on the class. Saves write the
 * whole record to a temporary file first, then move it over the real file.
 */
package cn.evnodex.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class SkinSettings {
    enum Source { GAME, LITTLE_SKIN, LOCAL, OFF }

    private static final Path FILE = ManagedInstances.home().resolve("mclink-skin.json");
    private static Source source = Source.GAME;
    private static String localPath = "";
    private static boolean loaded;
    private static boolean slim;

    static synchronized boolean slim() {
        load();
        return slim;
    }

    /**
     * Keeps the current source and path and changes only the slim flag.
     */
    static synchronized void setSlim(boolean value) throws IOException {
        load();
        save(source, localPath, value);
    }

    private SkinSettings() {
    }

    static synchronized Source source() {
        load();
        return source;
    }

    static synchronized String localPath() {
        load();
        return localPath;
    }

    static synchronized void save(Source newSource, String newPath) throws IOException {
        // Keeps the current slim flag. The nested synchronized call works because Java monitors
        // are reentrant.
        save(newSource, newPath, slim());
    }

    static synchronized void save(Source newSource, String newPath, boolean newSlim) throws IOException {
        load();
        // If the write fails, the existing file is left untouched because of the temp-then-move
        // order.
        Files.createDirectories(FILE.getParent());
        JsonObject object = new JsonObject();
        object.addProperty("source", newSource.name());
        object.addProperty("localPath", newPath.trim());
        object.addProperty("slim", newSlim);
        Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        Files.writeString(temporary, object.toString(), StandardCharsets.UTF_8);
        Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
        // Fields change only after the file is saved, so an IOException leaves the in-memory state
        // as it was.
        source = newSource;
        localPath = newPath.trim();
        slim = newSlim;
    }

    private static void load() {
        if (loaded) return;
        // Set before reading, so a missing or bad file is not read again later in the same run.
        loaded = true;
        if (!Files.isRegularFile(FILE)) return;
        try {
            JsonObject object = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            source = Source.valueOf(object.get("source").getAsString());
            localPath = object.get("localPath").getAsString();
            // An older file with no "slim" key gives false.
            slim = object.has("slim") && object.get("slim").getAsBoolean();
        } catch (Exception ignored) {
            // A missing key, non-object JSON or unknown source name resets to GAME with an empty
            // path.
            source = Source.GAME;
            localPath = "";
        }
    }
}
