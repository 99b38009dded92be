package cn.evnodex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** The rooms each identity joined lately, most recent first, for the lobby's "最近加入" view. */
final class RecentRooms {
    private static final int LIMIT = 30;

    private RecentRooms() {
    }

    /** The same room across restarts: its profile id, else its room id (RoomStore's rule). */
    static String key(LobbyApi.Room room) {
        return RoomStore.key(room);
    }

    /** The current identity's rooms. */
    static List<LobbyApi.Room> read() {
        return read(IdentityClient.userId());
    }

    /** Puts the joined room first in the owner's list; a failed write only loses this entry. */
    static synchronized void record(LobbyApi.Room room, String owner) {
        Path file = file(owner);
        if (file == null) return;
        List<LobbyApi.Room> rooms = new ArrayList<>(read(owner));
        rooms.removeIf(old -> key(old).equals(key(room)));
        rooms.addFirst(room);
        JsonArray array = new JsonArray();
        for (LobbyApi.Room item : rooms.subList(0, Math.min(LIMIT, rooms.size()))) array.add(RoomStore.json(item));
        try {
            Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, array.toString(), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    private static synchronized List<LobbyApi.Room> read(String owner) {
        Path file = file(owner);
        if (file == null || !Files.isRegularFile(file)) return List.of();
        try {
            List<LobbyApi.Room> rooms = new ArrayList<>();
            for (JsonElement item : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                rooms.add(RoomStore.room(item.getAsJsonObject()));
            }
            return List.copyOf(rooms);
        } catch (Exception error) {
            return List.of();
        }
    }

    private static Path file(String owner) {
        return owner == null || !owner.matches("[a-fA-F0-9-]{36}") ? null
                : ManagedInstances.home().resolve("mclink-recent-" + owner + ".json");
    }
}
