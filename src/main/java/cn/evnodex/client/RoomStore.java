/*
 * Keeps the signed-in user's favorite and saved rooms in a per-user JSON file and reconciles them
 * with the lobby's /v1/favorites service. The in-memory maps are guarded by the class monitor and
 * are reloaded from disk whenever the signed-in user changes. A local toggle updates the map,
 * marks the room pending, saves, and starts a background sync. The sync pushes pending changes
 * with PUT, then fetches the cloud list and replaces each profile-keyed entry that is not still
 * pending. Pending flags are written to disk, so changes that failed to sync are pushed by a later
 * sync.
 */
package cn.evnodex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

final class RoomStore {
    /**
     * load replaces this with a per-user file name before the store is read or written.
     */
    private static Path FILE = ManagedInstances.home()
            .resolve("mclink-rooms.json");

    record Entry(LobbyApi.Room room, boolean favorite, boolean saved) {
    }

    /**
     * Rooms keyed by key(room), in insertion order; update and load drop a room once both of its
     * flags are false.
     */
    private static final Map<String, Entry> ENTRIES =
            new LinkedHashMap<>();
    /**
     * Keys whose local state has not yet been confirmed by a PUT. These are skipped when the cloud
     * list is applied, so an unsent change is not overwritten. DIRTY_ROOMS keeps the room for each
     * such key, so a removal that no longer has an ENTRIES row can still be pushed and saved.
     */
    private static final Set<String> DIRTY = new HashSet<>();
    private static final Map<String, LobbyApi.Room> DIRTY_ROOMS =
            new LinkedHashMap<>();
    /**
     * loaded and boundId record which user's file is in memory; load compares boundId with the
     * current user id on every access.
     */
    private static boolean loaded;
    private static String boundId = "";
    /**
     * Serializes whole cloud syncs apart from the class monitor, so network requests never hold
     * the monitor that the getters need.
     */
    private static final ReentrantLock SYNC =
            new ReentrantLock();

    private RoomStore() {
    }

    /**
     * Each read runs load first, so the result reflects the file of the currently signed-in user.
     */
    static synchronized boolean isFavorite(String id) {
        load();
        Entry entry = ENTRIES.get(id);
        return entry != null && entry.favorite;
    }

    static boolean isFavorite(LobbyApi.Room room) {
        return isFavorite(key(room));
    }

    static synchronized boolean isSaved(String id) {
        load();
        Entry entry = ENTRIES.get(id);
        return entry != null && entry.saved;
    }

    static boolean isSaved(LobbyApi.Room room) {
        return isSaved(key(room));
    }

    /**
     * Rooms with a profile id are keyed by it, and others by their room id. A room stored while
     * its profile id was blank and later listed with one therefore changes key; syncCloud moves
     * such entries.
     */
    static String key(LobbyApi.Room room) {
        return room.profileId().isBlank() ? room.id() : room.profileId();
    }

    /** A stored room: no join code or access token; its status is unknown until the lobby lists it. */
    static LobbyApi.Room room(JsonObject item) {
        // Fields read with get and no has check must be present or this throws, and load catches
        // that and empties the store. Later fields default when absent: visibility becomes public,
        // loader becomes fabric, and the flags become false.
        return new LobbyApi.Room(
                item.get("id").getAsString(),
                item.get("name").getAsString(),
                item.get("description").getAsString(),
                item.get("gameVersion").getAsString(),
                item.get("category").getAsString(), 0,
                item.get("maxPlayers").getAsInt(),
                item.get("address").getAsString(),
                item.get("port").getAsInt(),
                item.get("shareMods").getAsBoolean(),
                item.has("shareResources") && item.get("shareResources").getAsBoolean(),
                item.get("passwordProtected").getAsBoolean(),
                "",
                "",
                item.has("directAddress") ? item.get("directAddress").getAsString() : "",
                false,
                item.has("allowOffline") && item.get("allowOffline").getAsBoolean(),
                item.has("ownerId") ? item.get("ownerId").getAsString() : "",
                item.has("profileId") ? item.get("profileId").getAsString() : "",
                item.has("visibility") ? item.get("visibility").getAsString() : "public",
                item.has("secureIdentity") && item.get("secureIdentity").getAsBoolean(),
                item.has("official") && item.get("official").getAsBoolean(), "unknown",
                item.has("loader") ? item.get("loader").getAsString() : "fabric");
    }

    /**
     * Counterpart of room(JsonObject): it writes the fields that method reads back.
     */
    static JsonObject json(LobbyApi.Room room) {
        JsonObject item = new JsonObject();
        item.addProperty("id", room.id());
        item.addProperty("name", room.name());
        item.addProperty("description", room.description());
        item.addProperty("gameVersion", room.gameVersion());
        item.addProperty("loader", room.loader());
        item.addProperty("category", room.category());
        item.addProperty("maxPlayers", room.maxPlayers());
        item.addProperty("address", room.address());
        item.addProperty("port", room.port());
        item.addProperty("shareMods", room.shareMods());
        item.addProperty("shareResources", room.shareResources());
        item.addProperty("passwordProtected", room.passwordProtected());
        item.addProperty("directAddress", room.directAddress());
        item.addProperty("allowOffline", room.allowOffline());
        item.addProperty("ownerId", room.ownerId());
        item.addProperty("profileId", room.profileId());
        item.addProperty("visibility", room.visibility());
        item.addProperty("secureIdentity", room.secureIdentity());
        item.addProperty("official", room.official());
        return item;
    }

    /**
     * Returns an immutable copy, so callers can iterate while toggles change the store.
     */
    static synchronized List<Entry> entries() {
        load();
        return List.copyOf(ENTRIES.values());
    }

    /**
     * Flips favorite and keeps saved. An unknown room becomes favorite only, and a room that was
     * favorite only is removed from the store.
     */
    static synchronized void toggleFavorite(LobbyApi.Room room)
            throws IOException {
        load();
        Entry existing = ENTRIES.get(key(room));
        boolean favorite = existing == null || !existing.favorite;
        boolean saved = existing != null && existing.saved;
        update(room, favorite, saved);
    }

    /**
     * Mirror of toggleFavorite: flips saved and keeps favorite.
     */
    static synchronized void toggleSaved(LobbyApi.Room room)
            throws IOException {
        load();
        Entry existing = ENTRIES.get(key(room));
        boolean favorite = existing != null && existing.favorite;
        boolean saved = existing == null || !existing.saved;
        update(room, favorite, saved);
    }

    /**
     * Runs under the class monitor of its synchronized callers. Rooms without a profile id are
     * kept only locally and are never marked pending.
     */
    private static void update(LobbyApi.Room room, boolean favorite,
                               boolean saved) throws IOException {
        if (!favorite && !saved) ENTRIES.remove(key(room));
        else ENTRIES.put(key(room),
                new Entry(room, favorite, saved));
        if (!room.profileId().isBlank()) {
            DIRTY.add(key(room));
            DIRTY_ROOMS.put(key(room), room);
        }
        // Saving before the sync starts means a pending change is already on disk if the push
        // fails, and a later sync sends it.
        save();
        // The owner is captured now, so a sync started for one user does nothing if another user
        // has signed in by the time it runs.
        String owner = boundId;
        if (!room.profileId().isBlank())
            Thread.ofVirtual().start(() -> {
                try { syncCloud(List.of(room), owner); }
                catch (Exception ignored) {
                }
            });
    }

    /**
     * Every caller holds the class monitor. Switching users clears all three maps and points FILE
     * at that user's file. Ids that are not 36 hex digits and dashes share the guest file.
     */
    private static void load() {
        String current =
                IdentityClient.userId();
        if (!current.equals(boundId) || !loaded) {
            ENTRIES.clear();
            DIRTY.clear();
            DIRTY_ROOMS.clear();
            loaded = false;
            boundId = current;
            String key = current.matches("[a-fA-F0-9-]{36}") ? current : "guest";
            FILE = ManagedInstances.home()
                    .resolve("mclink-rooms-" + key + ".json");
        }
        if (loaded) return;
        // loaded is set before reading, so a missing or unreadable file leaves an empty store that
        // is not read again until the user changes.
        loaded = true;
        if (!Files.isRegularFile(FILE)) return;
        try {
            JsonArray array = JsonParser.parseString(
                    Files.readString(FILE)).getAsJsonArray();
            for (JsonElement value : array) {
                JsonObject item = value.getAsJsonObject();
                LobbyApi.Room room = room(item);
                boolean favorite = item.get("favorite").getAsBoolean();
                boolean saved = item.get("saved").getAsBoolean();
                // A row with both flags false is a pending removal, so it goes only into the
                // pending maps, to be pushed as a removal.
                if (favorite || saved)
                    ENTRIES.put(key(room),
                            new Entry(room, favorite, saved));
                if (item.has("pending")
                        && item.get("pending").getAsBoolean()
                        && !room.profileId().isBlank()) {
                    DIRTY.add(key(room));
                    DIRTY_ROOMS.put(key(room), room);
                }
            }
        } catch (Exception ignored) {
            ENTRIES.clear();
            DIRTY.clear();
            DIRTY_ROOMS.clear();
        }
    }

    static void syncCloud(List<LobbyApi.Room> liveRooms)
            throws IOException, InterruptedException {
        syncCloud(liveRooms, IdentityClient.userId());
    }

    /**
     * lockInterruptibly lets a sync that is waiting for the lock be cancelled by interrupting its
     * thread.
     */
    static void syncCloud(List<LobbyApi.Room> liveRooms, String owner)
            throws IOException, InterruptedException {
        SYNC.lockInterruptibly();
        try { syncCloudLocked(liveRooms, owner); }
        finally { SYNC.unlock(); }
    }

    /**
     * Works in three steps, each holding the class monitor only around map access. It snapshots
     * the pending changes, sends a PUT for each one, then GETs the cloud list and rebuilds the
     * profile-keyed entries from it. Each step re-runs load and returns if the bound user no
     * longer matches the credential, so one user's results never land in another user's store. An
     * exception from a request leaves the remaining keys pending.
     */
    private static void syncCloudLocked(List<LobbyApi.Room> liveRooms, String owner)
            throws IOException, InterruptedException {
        IdentityClient.Credential auth =
                IdentityClient.snapshot();
        // Signed-out users, and a credential that no longer belongs to owner, skip the sync
        // entirely.
        if (auth.token() == null || auth.token().isBlank() || !auth.userId().equals(owner)) return;
        Map<String, LobbyApi.Room> live = new LinkedHashMap<>();
        Map<String, Entry> pending = new LinkedHashMap<>();
        synchronized (RoomStore.class) {
            load();
            if (!boundId.equals(auth.userId())) return;
            for (LobbyApi.Room room : liveRooms) {
                if (room.profileId().isBlank()) continue;
                live.put(room.profileId(), room);
                // Entries stored under the room id move to the profile id
                Entry legacy =
                        ENTRIES.remove(room.id());
                // An entry already stored under the profile id wins; the old room-id entry is
                // dropped either way.
                if (legacy != null && !ENTRIES.containsKey(room.profileId())) {
                    ENTRIES.put(room.profileId(), new Entry(
                            room, legacy.favorite(), legacy.saved()));
                    DIRTY.add(room.profileId());
                    DIRTY_ROOMS.put(room.profileId(), room);
                }
            }
            // The pending keys are copied so the requests can run without the monitor; a key with
            // no entry is sent with both flags false.
            for (String profileId : DIRTY) {
                Entry local = ENTRIES.get(profileId);
                pending.put(profileId, local == null
                        ? new Entry(DIRTY_ROOMS.get(profileId), false, false) : local);
            }
        }
        for (Map.Entry<String, Entry> change : pending.entrySet()) {
            // A pending key with no stored room cannot be sent and stays pending.
            if (change.getValue().room() == null) continue;
            JsonObject body = new JsonObject();
            body.addProperty("favorite", change.getValue().favorite());
            body.addProperty("saved", change.getValue().saved());
            LobbyApi.send("PUT", "/v1/favorites/" + change.getKey(), body, auth.token());
            synchronized (RoomStore.class) {
                load();
                if (!boundId.equals(auth.userId())) return;
                // The pending mark is cleared only if the entry is the same Entry object that was
                // sent, or if the key is still absent after a removal was sent. A toggle made
                // during the request replaces the object, so it stays pending for the next sync.
                if (ENTRIES.get(change.getKey()) == change.getValue()
                        || (ENTRIES.get(change.getKey()) == null
                        && !change.getValue().favorite()
                        && !change.getValue().saved())) {
                    DIRTY.remove(change.getKey());
                    DIRTY_ROOMS.remove(change.getKey());
                }
            }
        }
        JsonArray cloud = LobbyApi.send("GET", "/v1/favorites", null, auth.token())
                .getAsJsonArray("favorites");
        synchronized (RoomStore.class) {
            load();
            if (!boundId.equals(auth.userId())) return;
            // known keeps the previous rooms, so cloud rows for rooms not currently listed can
            // reuse the stored address, port and settings.
            Map<String, LobbyApi.Room> known = new LinkedHashMap<>();
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet())
                known.put(entry.getKey(), entry.getValue().room());
            // Each profile-keyed entry that is not pending is dropped and rebuilt from the cloud
            // list; entries keyed by room id alone stay local.
            ENTRIES.entrySet().removeIf(candidate -> !candidate.getValue().room().profileId().isBlank()
                    && !DIRTY.contains(candidate.getKey()));
            for (JsonElement value : cloud) {
                JsonObject item = value.getAsJsonObject();
                String profileId = item.get("profileId").getAsString();
                if (DIRTY.contains(profileId)) continue;
                // A room in the current listing is used as it is; otherwise one is assembled from
                // the cloud row and the previous local copy.
                LobbyApi.Room room =
                        live.get(profileId);
                if (room == null) {
                    LobbyApi.Room previous = known.get(profileId);
                    String id = item.get("roomId").getAsString();
                    // A blank room id and a non-positive player limit fall back to the previous
                    // copy; for example, a cloud maxPlayers of 0 with a stored 8 gives 8.
                    if (id.isBlank() && previous != null) id = previous.id();
                    boolean official = item.has("official")
                            ? item.get("official").getAsBoolean()
                            : previous != null && previous.official();
                    int maximum = item.has("maxPlayers") ? item.get("maxPlayers").getAsInt() : 0;
                    if (maximum <= 0 && previous != null) maximum = previous.maxPlayers();
                    // Official rooms always allow offline players, and secure identity defaults to
                    // true when no previous copy exists. Status is offline only when the cloud
                    // says so, and unknown otherwise. The loader falls back to the previous value,
                    // then to fabric.
                    room = new LobbyApi.Room(
                            id,
                            item.get("name").getAsString(),
                            item.get("description").getAsString(),
                            item.get("gameVersion").getAsString(),
                            item.get("category").getAsString(), 0, maximum,
                            previous == null ? "" : previous.address(),
                            previous == null ? 0 : previous.port(),
                            previous != null && previous.shareMods(),
                            previous != null && previous.shareResources(),
                            previous != null && previous.passwordProtected(),
                            "", "", previous == null ? "" : previous.directAddress(),
                            false,
                            official || previous != null && previous.allowOffline(),
                            item.get("ownerId").getAsString(),
                            profileId,
                            previous == null ? "public" : previous.visibility(),
                            previous == null || previous.secureIdentity(),
                            official,
                            item.has("status")
                                    && item.get("status").getAsString().equals("offline")
                                    ? "offline" : "unknown",
                            item.has("loader") ? item.get("loader").getAsString()
                                    : previous == null ? "fabric" : previous.loader());
                }
                // Cloud flags replace the local ones for each key that is not pending.
                ENTRIES.put(profileId, new Entry(room,
                        item.get("favorite").getAsBoolean(), item.get("saved").getAsBoolean()));
            }
            save();
        }
    }

    /**
     * Writes ENTRIES plus each pending removal as a row with both flags false. Each row's pending
     * field lets load rebuild the pending maps.
     */
    private static void save() throws IOException {
        Files.createDirectories(FILE.getParent());
        JsonArray array = new JsonArray();
        Map<String, Entry> persisted = new LinkedHashMap<>(ENTRIES);
        for (String key : DIRTY)
            if (!persisted.containsKey(key) && DIRTY_ROOMS.get(key) != null)
                persisted.put(key, new Entry(DIRTY_ROOMS.get(key), false, false));
        for (Entry entry : persisted.values()) {
            LobbyApi.Room room = entry.room();
            JsonObject item = json(room);
            item.addProperty("pending", DIRTY.contains(key(room)));
            item.addProperty("favorite", entry.favorite());
            item.addProperty("saved", entry.saved());
            array.add(item);
        }
        // Write to a temporary file first, then replace the store
        Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        // If this write fails, the exception propagates and the existing store file is left as it
        // was.
        Files.writeString(temporary, array.toString(), StandardCharsets.UTF_8);
        Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
    }
}
