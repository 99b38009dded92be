/*
 * Keeps a room's resource and shader packs in a per-room cache and copies the chosen ones into the
 * game's pack folders. download validates each manifest entry, reuses a cached or local file when
 * its SHA-256 matches, and otherwise fetches into a temporary file before moving it into the
 * cache. activate and clearActive first deselect every managed pack and reload. A background step
 * then deletes earlier copies, and activate places new copies, recording each in a JSON index.
 * OPERATION lets a newer activate or clearActive call stop the steps still pending from an earlier
 * one.
 */
package cn.evnodex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.PackRepository;

/** Installs only the resource packs selected for the current room. */
final class ResourceInstaller {
    /**
     * Index of the copies placed in the game folders, one file per instance ("original" or the
     * current key). Display-named copies carry no hash tag, so this index is the only way
     * managedFileNameAndHash and removeActiveCopies recognise them.
     */
    private static final Path ACTIVE_INDEX = RoomEnvironment.root().resolve(
            "active-resourcepacks-" + (ManagedInstances.originalInstance()
                    ? "original" : ManagedInstances.currentKey()) + ".json");
    /**
     * Read by activePacks as a fallback and deleted by removeActiveCopies, only when running as
     * the original instance.
     */
    private static final Path PREVIOUS_BASE_INDEX =
            RoomEnvironment.root().resolve("active-resourcepacks-000000000000000000000000.json");
    private static final Path LEGACY_INDEX =
            RoomEnvironment.root().resolve("active-resourcepacks.json");
    /**
     * Groups: 1 is the display stem, 2 the 24-hex room key, 3 the first 12 hex digits of the
     * SHA-256; "Faithful [mclink-<key>-0123456789ab].zip" gives stem "Faithful" and hash prefix
     * "0123456789ab".
     */
    private static final Pattern CURRENT_NAME =
            Pattern.compile("(.+) \\[mclink-([0-9a-f]{24})-([0-9a-f]{12})\\]\\.zip");
    private static final Pattern OLD_ROOM_NAME =
            Pattern.compile("mclink-room-[0-9a-f]{24}-([0-9a-f]{12})\\.zip");
    /**
     * Accepts either a 12-digit hash prefix or a full 64-digit hash; hashInName returns whichever
     * one matched.
     */
    private static final Pattern OLD_NAME =
            Pattern.compile("mclink-([0-9a-f]{12}|[0-9a-f]{64})\\.zip");
    /**
     * Incremented by each activate and clearActive; their deferred steps compare it with the value
     * they captured and stop once a newer call has started.
     */
    private static final AtomicLong OPERATION = new AtomicLong();
    /**
     * An empty string means no room is active, which is what clearActive sets; volatile so a read
     * on another thread sees the latest write.
     */
    private static volatile String activeRoomKey = "";

    /**
     * sha256 stays blank in activate's requested entries until the background step hashes the
     * cached file.
     */
    private record ActivePack(String filename, String sha256, String folder) {}

    private ResourceInstaller() {
    }

    static String activeRoomKey() {
        return activeRoomKey;
    }

    /**
     * Resource selection changes are applied without restarting the game,
     * so a room's resources never require closing it.
     */
    static boolean restartNeeded(LobbyApi.Room room) {
        return false;
    }

    static String filename(LobbyApi.Room room, LobbyApi.SharedResource item) {
        // Drops a trailing .zip in any case, replaces characters that are illegal in Windows file
        // names and control characters with '_', then trims trailing dots and spaces;
        // "My:Pack.ZIP" becomes "My_Pack [mclink-<key>-<12 hex>].zip".
        String stem = item.filename().replaceFirst("(?i)\\.zip$", "")
                .replaceAll("[<>:\"/\\\\|?*\\p{Cntrl}]", "_").strip()
                .replaceAll("[. ]+$", "");
        if (stem.isBlank()) stem = "资源包";
        // Cuts long stems to 72 characters, then strips again so a space at the cut point is
        // removed.
        if (stem.length() > 72) stem = stem.substring(0, 72).strip();
        return stem + " [mclink-" + RoomEnvironment.key(room) + "-"
                + item.sha256().substring(0, 12) + "].zip";
    }

    static String reference(LobbyApi.Room room, LobbyApi.SharedResource item) {
        // activate removes this prefix with substring(12), which is exactly the length of
        // "shaderpacks/".
        return (item.shader() ? "shaderpacks/" : "") + filename(room, item);
    }

    private static Path cacheDir(LobbyApi.Room room, String folder) {
        return RoomEnvironment.root().resolve(RoomEnvironment.key(room)).resolve(folder);
    }

    static boolean present(LobbyApi.Room room, LobbyApi.SharedResource item) throws IOException {
        Path path = cacheDir(room, item.folder()).resolve(filename(room, item));
        // A cached file counts only when its content hash matches, so a file that was truncated or
        // swapped is downloaded again.
        if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && ModCatalog.sha256(path).equals(item.sha256())) return true;
        // Migrate an old per-room download to the current file name.
        if (!item.shader()) {
            // Only resource packs can have the "mclink-room-" name; a matching file is renamed in
            // place instead of being fetched again.
            Path old = path.resolveSibling("mclink-room-" + RoomEnvironment.key(room)
                    + "-" + item.sha256().substring(0, 12) + ".zip");
            if (Files.isRegularFile(old, LinkOption.NOFOLLOW_LINKS)
                    && ModCatalog.sha256(old).equals(item.sha256())) {
                Files.move(old, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
        }
        return false;
    }

    static List<String> download(LobbyApi.Room room, List<LobbyApi.SharedResource> resources)
            throws IOException, InterruptedException {
        List<String> result = new ArrayList<>();
        for (LobbyApi.SharedResource item : resources) {
            DownloadProgress.file(item.name());
            // Every entry must have a known kind, a lowercase 64-hex hash and a size from 1 byte
            // to 128 MiB. The first invalid entry aborts the loop, and entries before it remain
            // cached.
            if (!Set.of("resourcepack", "shaderpack").contains(item.kind())
                    || !item.sha256().matches("[0-9a-f]{64}")
                    || item.size() <= 0 || item.size() > 128 * 1024 * 1024)
                throw new IOException("资源清单无效：" + item.name());
            Path directory = cacheDir(room, item.folder());
            Files.createDirectories(directory);
            Path target = directory.resolve(filename(room, item));
            // The reference is recorded before the presence check, so the returned list covers
            // cached, copied and fetched items alike.
            result.add(reference(room, item));
            if (present(room, item)) {
                DownloadProgress.advance(item.size());
                continue;
            }
            Path local = ResourceCatalog.directory(item.folder()).resolve(item.filename());
            // The parent comparison rejects manifest file names that resolve outside the pack
            // folder, such as ones containing a separator.
            if (local.getParent().equals(ResourceCatalog.directory(item.folder()))
                    && Files.isRegularFile(local, LinkOption.NOFOLLOW_LINKS)
                    && ModCatalog.sha256(local).equals(item.sha256())) {
                Files.copy(local, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                DownloadProgress.advance(item.size());
                continue;
            }
            // The temporary file is created in the target directory so the final move stays on the
            // same file system; the finally block removes it after any failure, and after a
            // successful move it is already gone.
            Path temporary = Files.createTempFile(directory, ".mclink-resource-", ".part");
            try {
                FileDownloads.obtain(room, "resources", item.sha256(), item.size(), temporary);
                if (!ModCatalog.sha256(temporary).equals(item.sha256()))
                    throw new IOException("资源校验失败：" + item.name());
                // The file is moved into the cache only after both the hash and
                // ResourceCatalog.validate accept it.
                ResourceCatalog.validate(temporary, item.shader());
                Files.move(temporary, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } finally { Files.deleteIfExists(temporary); }
        }
        return List.copyOf(result);
    }

    static CompletableFuture<Void> activate(
            Minecraft minecraft, LobbyApi.Room room, List<String> files) throws IOException {
        List<ActivePack> requested = new ArrayList<>();
        for (String reference : files) {
            String folder = reference.startsWith("shaderpacks/")
                    ? "shaderpacks" : "resourcepacks";
            String name = folder.equals("shaderpacks") ? reference.substring(12) : reference;
            Matcher parsed = CURRENT_NAME.matcher(name);
            // A reference must carry this room's key, either in the current tag or in the old
            // per-room name; otherwise the call fails before OPERATION or activeRoomKey change.
            if (!(parsed.matches() && parsed.group(2).equals(RoomEnvironment.key(room)))
                    && !name.matches("mclink-room-" + RoomEnvironment.key(room) + "-[0-9a-f]{12}\\.zip"))
                throw new IOException("房间资源路径无效");
            Path path = cacheDir(room, folder).resolve(name);
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("房间资源缓存丢失：" + name);
            requested.add(new ActivePack(name, "", folder));
        }
        // Incremented before anything is deselected, so the deferred work of any earlier call sees
        // a mismatch and stops.
        long operation = OPERATION.incrementAndGet();
        activeRoomKey = RoomEnvironment.key(room);
        PackRepository repository = minecraft.getResourcePackRepository();
        repository.reload();
        List<String> selected = new ArrayList<>(repository.getSelectedIds());
        // Removes every id that managedId recognises, including packs from another room; when
        // nothing is removed, the reload is skipped.
        boolean changed = selected.removeIf(ResourceInstaller::managedId);
        if (changed) {
            repository.setSelected(selected);
            minecraft.options.updateResourcePacks(repository);
            minecraft.options.save();
        }
        // Managed packs are deselected and the game reloaded before their files are deleted on the
        // background thread.
        CompletableFuture<Void> unloaded = changed
                ? minecraft.reloadResourcePacks() : CompletableFuture.completedFuture(null);
        CompletableFuture<Void> result = new CompletableFuture<>();
        unloaded.whenComplete((unused, error) -> {
            if (error != null) {
                result.completeExceptionally(error);
                return;
            }
            Thread.ofVirtual().start(() -> {
                try {
                    // Holding the class lock puts this copy step and clearActive's cleanup in
                    // sequence; OPERATION is checked inside the lock so a superseded call changes
                    // no files.
                    synchronized (ResourceInstaller.class) {
                        if (OPERATION.get() != operation)
                            throw new IOException("资源切换已被新操作取代");
                        // All managed copies in both folders are deleted before any new copy is
                        // placed, including those from a different room.
                        removeActiveCopies();
                        List<ActivePack> owned = new ArrayList<>();
                        for (ActivePack request : requested) {
                            ActivePack pack = new ActivePack(request.filename(),
                                    ModCatalog.sha256(cacheDir(room, request.folder())
                                            .resolve(request.filename())), request.folder());
                            Path directory = ResourceCatalog.directory(pack.folder());
                            Files.createDirectories(directory);
                            if (Files.isSymbolicLink(directory))
                                throw new IOException("资源目录不能是符号链接");
                            Matcher displayMatch = CURRENT_NAME.matcher(pack.filename());
                            // The copy gets the readable stem plus ".zip"; a name without the
                            // current tag is used as it is.
                            String display = displayMatch.matches()
                                    ? displayMatch.group(1) + ".zip"
                                    : pack.filename();
                            Path target = directory.resolve(display);
                            // If an identical file already has the display name, it is left alone
                            // and not recorded, so later cleanup does not delete it.
                            if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                                    && ModCatalog.sha256(target).equals(pack.sha256()))
                                continue;
                            // When a different file holds the display name, the copy falls back to
                            // the full tagged name; if that name is taken as well, the switch
                            // fails.
                            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS))
                                target = directory.resolve(pack.filename());
                            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS))
                                throw new IOException("资源文件名冲突："
                                        + target.getFileName());
                            ActivePack copy = new ActivePack(target.getFileName()
                                    .toString(), pack.sha256(), pack.folder());
                            owned.add(copy);
                            // The index is saved before the copy, so a copy that fails partway
                            // still leaves its file recorded for the next cleanup.
                            saveActivePacks(owned);
                            Files.copy(cacheDir(room, pack.folder())
                                    .resolve(pack.filename()), target);
                        }
                    }
                    // OPERATION is checked again on the game thread, since a newer call may have
                    // started after the lock was released.
                    minecraft.execute(() -> {
                        try {
                            if (OPERATION.get() != operation)
                                throw new IOException("资源切换已被新操作取代");
                            // The reload lets the repository see the new files, and then the
                            // selection computed before copying is applied again.
                            repository.reload();
                            repository.setSelected(selected);
                            minecraft.options.updateResourcePacks(repository);
                            minecraft.options.save();
                            result.complete(null);
                        } catch (Exception applyFailure) {
                            result.completeExceptionally(applyFailure);
                        }
                    });
                } catch (Exception failure) {
                    result.completeExceptionally(failure);
                }
            });
        });
        return result;
    }

    /**
     * Deselects managed packs straight away and deletes their copies only after the reload
     * succeeds and no newer call has started; cleanup errors are ignored.
     */
    static void clearActive(Minecraft minecraft) {
        long operation = OPERATION.incrementAndGet();
        activeRoomKey = "";
        PackRepository repository = minecraft.getResourcePackRepository();
        List<String> selected = new ArrayList<>(repository.getSelectedIds());
        boolean changed = selected.removeIf(ResourceInstaller::managedId);
        if (changed) {
            repository.setSelected(selected);
            minecraft.options.updateResourcePacks(repository);
            minecraft.options.save();
        }
        (changed ? minecraft.reloadResourcePacks()
                : CompletableFuture.<Void>completedFuture(null))
                .whenComplete((unused, error) -> {
            if (error == null) Thread.ofVirtual().start(() -> {
                synchronized (ResourceInstaller.class) {
                    if (OPERATION.get() != operation) return;
                    try { removeActiveCopies(); } catch (IOException ignoredCleanup) {}
                }
            });
        });
    }

    /**
     * Deletes every regular *.zip in either pack folder whose name and hash mark it as managed,
     * then deletes the index files; a missing folder is skipped, and a folder that is a symbolic
     * link aborts the cleanup.
     */
    private static void removeActiveCopies() throws IOException {
        for (String folder : List.of("resourcepacks", "shaderpacks")) {
            Path directory = ResourceCatalog.directory(folder);
            if (Files.isSymbolicLink(directory))
                throw new IOException("资源目录不能是符号链接");
            if (!Files.isDirectory(directory)) continue;
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.zip")) {
                for (Path path : stream) {
                    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
                    if (managedFileNameAndHash(path.getFileName().toString(),
                            ModCatalog.sha256(path), folder)) Files.delete(path);
                }
            }
        }
        Files.deleteIfExists(ACTIVE_INDEX);
        if (ManagedInstances.originalInstance()) {
            Files.deleteIfExists(LEGACY_INDEX);
            Files.deleteIfExists(PREVIOUS_BASE_INDEX);
        }
    }

    private static boolean managedId(String id) {
        // Keeps only the text after the last '/' or '\', so a pack id such as "file/X
        // [mclink-...].zip" reduces to the bare file name.
        String name = id.substring(Math.max(id.lastIndexOf('/'),
                id.lastIndexOf('\\')) + 1);
        // Ids carry no hash, so an untagged name matches any resource-pack entry in the index with
        // that file name.
        return hashInName(name) != null || activePacks().stream()
                .anyMatch(pack -> pack.folder().equals("resourcepacks")
                        && pack.filename().equals(name));
    }

    static boolean managedFile(Path path) throws IOException {
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && managedFileNameAndHash(path.getFileName().toString(),
                ModCatalog.sha256(path), path.getParent().getFileName().toString());
    }

    static boolean managedFileNameAndHash(String filename, String hash) {
        return managedFileNameAndHash(filename, hash, "resourcepacks");
    }

    static boolean managedFileNameAndHash(
            String filename, String hash, String folder) {
        String prefix = hashInName(filename);
        // A tagged name matches when the file's hash begins with the tag's hex, for example tag
        // 0123456789ab against hash 0123456789ab…; an untagged name must match an index entry on
        // name, folder and full hash.
        return (prefix != null && hash.startsWith(prefix))
                || activePacks().stream().anyMatch(pack ->
                pack.folder().equals(folder) && pack.filename().equals(filename)
                        && pack.sha256().equals(hash));
    }

    /**
     * Tries the current tag, then the old per-room name, then the old name, and returns the hex of
     * the first that matches, or null.
     */
    private static String hashInName(String name) {
        Matcher current = CURRENT_NAME.matcher(name);
        if (current.matches()) return current.group(3);
        Matcher oldRoom = OLD_ROOM_NAME.matcher(name);
        if (oldRoom.matches()) return oldRoom.group(1);
        Matcher old = OLD_NAME.matcher(name);
        return old.matches() ? old.group(1) : null;
    }

    /**
     * The index is read from disk on every call. Any unreadable field or invalid entry discards
     * the whole list, so an empty list is returned.
     */
    private static List<ActivePack> activePacks() {
        Path index = ACTIVE_INDEX;
        if (!Files.isRegularFile(index, LinkOption.NOFOLLOW_LINKS)
                && ManagedInstances.originalInstance()) {
            index = Files.isRegularFile(PREVIOUS_BASE_INDEX, LinkOption.NOFOLLOW_LINKS)
                    ? PREVIOUS_BASE_INDEX : LEGACY_INDEX;
        }
        if (!Files.isRegularFile(index, LinkOption.NOFOLLOW_LINKS)) return List.of();
        try {
            List<ActivePack> result = new ArrayList<>();
            for (JsonElement element : JsonParser.parseString(Files.readString(
                    index, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                String name = item.get("filename").getAsString();
                String hash = item.get("sha256").getAsString();
                String folder = item.has("folder")
                        ? item.get("folder").getAsString() : "resourcepacks";
                if (name.contains("/") || name.contains("\\") || !name.endsWith(".zip")
                        || !hash.matches("[0-9a-f]{64}")
                        || !Set.of("resourcepacks", "shaderpacks")
                        .contains(folder)) throw new IOException("Invalid resource index");
                result.add(new ActivePack(name, hash, folder));
            }
            return List.copyOf(result);
        } catch (Exception ignored) { return List.of(); }
    }

    private static void saveActivePacks(List<ActivePack> packs) throws IOException {
        Files.createDirectories(ACTIVE_INDEX.getParent());
        JsonArray data = new JsonArray();
        for (ActivePack pack : packs) {
            JsonObject item = new JsonObject();
            item.addProperty("filename", pack.filename());
            item.addProperty("sha256", pack.sha256());
            item.addProperty("folder", pack.folder());
            data.add(item);
        }
        // The JSON is written to a temporary file beside the index and then moved over it, so a
        // failed write leaves the previous index in place.
        Path temporary = Files.createTempFile(ACTIVE_INDEX.getParent(),
                ".mclink-active-", ".tmp");
        try {
            Files.writeString(temporary, data.toString(), StandardCharsets.UTF_8);
            Files.move(temporary, ACTIVE_INDEX, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally { Files.deleteIfExists(temporary); }
    }
}
