// Stand-in for Minecraft's StoredUserList: a JSON user list file (ops.json, whitelist.json, banned-players.json).
package net.minecraft.server.players;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class StoredUserList<V extends StoredUserList.Entry> {
    public abstract static class Entry {
        private final NameAndId user;

        protected Entry(NameAndId user) {
            this.user = user;
        }

        public NameAndId getUser() {
            return user;
        }

        protected void serialize(JsonObject json) {
            json.addProperty("uuid", user.id().toString());
            json.addProperty("name", user.name());
        }

        static NameAndId user(JsonObject json) {
            return new NameAndId(UUID.fromString(json.get("uuid").getAsString()), json.get("name").getAsString());
        }
    }

    private final Path file;
    private final Map<UUID, V> entries = new LinkedHashMap<>();

    /**
     * This stub reads the file in its constructor, wrapping a read failure in
     * UncheckedIOException, whereas Minecraft's list starts empty and is filled by a separate load
     * method that throws IOException.
     */
    public StoredUserList(Path file, Function<JsonObject, V> reader) {
        this.file = file;
        try {
            if (Files.exists(file))
                for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                    V entry = reader.apply(element.getAsJsonObject());
                    entries.put(entry.getUser().id(), entry);
                }
        } catch (IOException error) {
            throw new UncheckedIOException("Could not load " + file, error);
        }
    }

    public synchronized Collection<V> getEntries() {
        return List.copyOf(entries.values());
    }

    public synchronized V get(NameAndId user) {
        return entries.get(user.id());
    }

    public boolean contains(NameAndId user) {
        return get(user) != null;
    }

    // Adding or removing saves the file, as in Minecraft (a failed save is only reported).
    public synchronized void add(V entry) {
        entries.put(entry.getUser().id(), entry);
        saveQuietly();
    }

    public synchronized void remove(NameAndId user) {
        if (entries.remove(user.id()) != null) saveQuietly();
    }

    public synchronized void save() throws IOException {
        JsonArray array = new JsonArray();
        for (V entry : entries.values()) {
            JsonObject json = new JsonObject();
            entry.serialize(json);
            array.add(json);
        }
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(array));
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private void saveQuietly() {
        try {
            save();
        } catch (IOException error) {
            System.err.println("Could not save " + file + ": " + error);
        }
    }
}
