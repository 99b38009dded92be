/*
 * Builds and schedules room mod environments. plan estimates network, reuse and disk cost, and
 * requireSpace turns that estimate into a free-space check. prepare snapshots the baseline,
 * downloads or copies each shared mod into a per-room cache, adds kept local mods, validates the
 * set and persists it through saveModSet. cachedEnvironment and originalEnvironment rebuild a
 * Prepared from that index or from the baseline snapshot. matchesInstalled and matchesPrepared
 * compare the live mods directory against the snapshot taken by captureStartupFiles, so that call
 * must happen first for either to return true. schedule writes a binary install.plan and starts a
 * separate helper JVM, guarded by the SCHEDULED flag.
 */
package cn.evnodex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.discovery.MclinkEnvironmentResolver;

/**
 * Prepares room mod environments from a sanitized host mod manifest and
 * schedules the external install helper.
 */
final class ModInstaller {
    /**
     * First int written to install.plan, ahead of the length-prefixed string fields that schedule
     * writes after it.
     */
    static final int PLAN_MAGIC = 1296256053;
    /**
     * Environment key of the baseline snapshot; the baseline directory under
     * RoomEnvironment.root() and the hasActiveRoom check both use it.
     */
    static final String BASE_KEY = "000000000000000000000000";
    /**
     * Set once a helper launch is acknowledged and left set for the rest of the process, so any
     * later schedule call fails; it is cleared only when a launch fails before acknowledgement.
     */
    private static final AtomicBoolean SCHEDULED = new AtomicBoolean();
    /**
     * Map from file name to SHA-256 of the mods directory, taken by captureStartupFiles; null
     * means it was never captured or the scan failed, and then runtimeFilesUnchanged returns
     * false.
     */
    private static Map<String, String> startupFiles;

    /**
     * Result of preparing an environment: its key, the absolute cached JAR paths, and whether a
     * restart is needed; schedule rejects it when restartRequired is false.
     */
    record Prepared(String roomKey, List<Path> files, boolean restartRequired) {}
    /**
     * Byte totals and per-mod counts from plan: network is bytes to fetch, reused is bytes already
     * on disk, and disk is the conservative space reserve.
     */
    record ChangePlan(long network, long reused, long disk,
                      int added, int replaced, int backedUp, int kept) {
        /**
         * One-line summary for the user, with sizes formatted by DownloadProgress.size and counts
         * in the order added, replaced, backed up, kept.
         */
        String label() {
            return "联网 " + DownloadProgress.size(network)
                    + " · 复用 " + DownloadProgress.size(reused)
                    + " · 预计空间至少 " + DownloadProgress.size(disk)
                    + " · 新增 " + added + " / 替换 " + replaced
                    + " / 备份 " + backedUp + " / 保留 " + kept;
        }
    }

    private ModInstaller() {}

    /** Calculates the real transfer and final storage impact before commitment. */
    static ChangePlan plan(LobbyApi.Room room, List<LobbyApi.SharedMod> mods,
                           List<LobbyApi.SharedResource> packs) throws IOException {
        // Local mods are indexed by id; if two scanned mods share an id, the later one wins.
        Map<String, ModCatalog.LocalMod> local = new HashMap<>();
        for (ModCatalog.LocalMod mod : ModCatalog.scan()) local.put(mod.id(), mod);
        long network = 0, reuse = 0, disk = 0;
        int added = 0, replaced = 0, kept = 0;
        // Example: a 5 MB shared mod with no cached copy, but a local install of the same hash,
        // adds 5 MB to reuse and 5 MB to disk, because the cache still needs a copy, and counts as
        // kept.
        for (LobbyApi.SharedMod mod : mods) {
            ModCatalog.LocalMod own = local.get(mod.id());
            // The cache name is the id plus the first 12 hex digits of the hash, the same naming
            // prepare uses, so a verified hit here means prepare skips the download.
            Path cached = RoomEnvironment.roomMods(room).resolve(
                    mod.id() + "-" + mod.sha256().substring(0, 12) + ".jar");
            boolean cachedOk = Files.isRegularFile(cached)
                    && ModCatalog.sha256(cached).equals(mod.sha256());
            if (cachedOk || (own != null && own.sha256().equals(mod.sha256()))) reuse += mod.size();
            else network += mod.size();
            if (!cachedOk) disk += mod.size();
            if (own == null) added++;
            else if (!own.sha256().equals(mod.sha256())) replaced++;
            else kept++;
        }
        // Resource packs are either present and reused, or fetched and stored; unlike mods, they
        // have no local-copy case.
        for (LobbyApi.SharedResource pack : packs) {
            if (ResourceInstaller.present(room, pack)) reuse += pack.size();
            else { network += pack.size(); disk += pack.size(); }
        }
        // backedUp is the number of jars in the mods directory that the room set does not account
        // for; see backupCandidates.
        int backedUp = backupCandidates(room, mods).size();
        // Conservatively reserve the full shared set plus a copy of every local mod.
        disk += mods.stream().mapToLong(LobbyApi.SharedMod::size).sum()
                + packs.stream().mapToLong(LobbyApi.SharedResource::size).sum();
        // Allowed local mods that the shared list does not name are also counted as kept, on top
        // of the kept count from the shared-mod loop above.
        for (ModCatalog.LocalMod mod : local.values()) {
            disk += mod.size();
            if (ModPolicy.allowed().contains(mod.id())
                    && mods.stream().noneMatch(item -> item.id().equals(mod.id()))) kept++;
        }
        // Regular files in the config tree are reserved too, not following links; Math.addExact
        // throws ArithmeticException, not IOException, if the sum would overflow a long.
        Path config = FabricLoader.getInstance().getConfigDir();
        if (Files.isDirectory(config)) {
            try (Stream<Path> files = Files.walk(config)) {
                for (Path file : files.filter(
                        p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).toList())
                    disk = Math.addExact(disk, Files.size(file));
            }
        }
        return new ChangePlan(network, reuse, disk, added, replaced, backedUp, kept);
    }

    /** Enforces the maximum space that may still be newly consumed. */
    static void requireSpace(LobbyApi.Room room, List<LobbyApi.SharedMod> mods,
                             List<LobbyApi.SharedResource> packs) throws IOException {
        // Uses the same estimate as plan, so every reserved cost, including the config tree, must
        // fit.
        var plan = plan(room, mods, packs);
        // The home directory may not exist yet, so the loop climbs to the nearest existing
        // ancestor to find the file store that will receive the files.
        Path home = ManagedInstances.home();
        while (!Files.exists(home) && home.getParent() != null) home = home.getParent();
        long free = Files.getFileStore(home).getUsableSpace();
        // The estimate plus a fixed 16 MiB margin must be usable: with 100 MiB estimated, at least
        // 116 MiB must be free.
        if (free < plan.disk() + 16L * 1024 * 1024)
            throw new IOException("磁盘空间不足：当前可用 " + DownloadProgress.size(free)
                    + "，预计至少需要 " + DownloadProgress.size(plan.disk())
                    + "；请先从资源与备份页面清理缓存");
    }

    static boolean hasActiveRoom() {
        return !ManagedInstances.currentKey().equals(BASE_KEY);
    }

    /** Reconstructs exactly the original runtime mods from the baseline backup. */
    static Prepared originalEnvironment() throws IOException {
        // Takes every .jar in the baseline snapshot and validates them as one set; the result
        // always requests a restart, because returning to the baseline swaps the runtime mods.
        Path base = RoomEnvironment.root().resolve(BASE_KEY).resolve("mods");
        if (!Files.isDirectory(base)) throw new IOException("未找到原始模组备份");
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(base, "*.jar")) {
            for (Path file : stream) files.add(file.toAbsolutePath().normalize());
        }
        MclinkEnvironmentResolver.validate(files);
        return new Prepared(BASE_KEY, List.copyOf(files), true);
    }

    static Prepared prepare(LobbyApi.Room room, List<LobbyApi.SharedMod> manifest)
            throws IOException, InterruptedException {
        // A room that does not share mods is treated as an empty manifest, so only fabric-api and
        // allowed local mods end up in the set.
        if (!room.shareMods()) manifest = List.of();
        if (manifest.size() > ModCatalog.MAX_FILES)
            throw new IOException("房主分享的模组过多");
        // The baseline must exist before the cache is filled, since kept mods are read from it
        // below; this throws if a room is active and the baseline is missing.
        snapshotBaseline();
        Path cache = RoomEnvironment.roomMods(room);
        Files.createDirectories(cache);
        Map<String, ModCatalog.LocalMod> installed = new HashMap<>();
        for (ModCatalog.LocalMod mod : ModCatalog.scan()) installed.put(mod.id(), mod);
        // expected maps id to hash for the final set; putIfAbsent also serves as the duplicate-id
        // check in the validation below.
        Map<String, String> expected = new HashMap<>();
        List<Path> cachedFiles = new ArrayList<>();
        long total = 0;
        for (LobbyApi.SharedMod mod : manifest) {
            DownloadProgress.file(mod.name());
            // Each entry needs a 1–64 character id from [a-z0-9_-], a 64-digit lowercase hex hash,
            // a size in (0, MAX_FILE_BYTES], an id other than the two reserved ones, and an id not
            // seen before; any failure rejects the manifest.
            if (!mod.id().matches("[a-z0-9_-]{1,64}") || !mod.sha256().matches("[0-9a-f]{64}")
                    || mod.id().equals("mclink") || mod.id().equals("evnodex")
                    || mod.size() <= 0 || mod.size() > ModCatalog.MAX_FILE_BYTES
                    || expected.putIfAbsent(mod.id(), mod.sha256()) != null)
                throw new IOException("所选模组清单无效：" + mod.id());
            // The running total is checked after each mod, so a manifest over MAX_ROOM_BYTES fails
            // part way, after earlier mods may already be cached.
            total += mod.size();
            if (total > ModCatalog.MAX_ROOM_BYTES)
                throw new IOException("房主模组超出容量上限");

            Path target = cache.resolve(mod.id() + "-"
                    + mod.sha256().substring(0, 12) + ".jar");
            // A cached file with the right hash is reused, and progress still advances by its size
            // so the progress total stays consistent.
            if (Files.isRegularFile(target) && ModCatalog.sha256(target).equals(mod.sha256()))
                DownloadProgress.advance(mod.size());
            else {
                // The temp file is created inside the cache directory, so target is never left
                // half written; the finally block removes it after a failure, and after a
                // successful move it is already gone.
                Path temp = Files.createTempFile(cache, ".download-", ".part");
                try {
                    ModCatalog.LocalMod local = installed.get(mod.id());
                    // A locally installed jar with the same hash is copied instead of downloaded.
                    if (local != null && local.sha256().equals(mod.sha256())) {
                        Files.copy(local.path(), temp, StandardCopyOption.REPLACE_EXISTING);
                        DownloadProgress.advance(mod.size());
                    } else FileDownloads.obtain(room, "mods", mod.sha256(),
                            mod.size(), temp);
                    verify(temp, mod);
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                } finally { Files.deleteIfExists(temp); }
            }
            cachedFiles.add(target);
            // Re-verified after the move, which also covers the reuse branch, where no check ran
            // in this pass.
            verify(target, mod);
        }
        // If the room does not list fabric-api but the player has it, the local copy joins the
        // room set; recording it in expected keeps the kept-mods loop from adding it twice.
        if (!expected.containsKey("fabric-api") && installed.containsKey("fabric-api")) {
            ModCatalog.LocalMod local = installed.get("fabric-api");
            expected.put("fabric-api", local.sha256());
            Path target = cache.resolve("fabric-api-" + local.sha256().substring(0, 12) + ".jar");
            if (!Files.isRegularFile(target)
                    || !ModCatalog.sha256(target).equals(local.sha256()))
                Files.copy(local.path(), target, StandardCopyOption.REPLACE_EXISTING);
            cachedFiles.add(target);
        }
        // Computed against the live mods directory before kept baseline mods are added; the loop
        // below can still force it to true.
        boolean restart = !matchesInstalled(room, manifest);

        // keep starts from the installed mods and is topped up with allowed mods found only in the
        // baseline snapshot; baseline jars without id or version metadata are skipped.
        Map<String, ModCatalog.LocalMod> keep = new HashMap<>(installed);
        Path baseline = RoomEnvironment.root().resolve(BASE_KEY).resolve("mods");
        if (Files.isDirectory(baseline))
            try (DirectoryStream<Path> files = Files.newDirectoryStream(baseline, "*.jar")) {
                for (Path file : files) {
                    var meta = ModCatalog.readMetadata(file);
                    if (meta == null || !meta.has("id") || !meta.has("version")) continue;
                    String id = meta.get("id").getAsString();
                    if (ModPolicy.allowed().contains(id) && !keep.containsKey(id)) {
                        keep.put(id, new ModCatalog.LocalMod(id, id,
                                meta.get("version").getAsString(),
                                ModCatalog.sha256(file), Files.size(file), file));
                    }
                }
            }
        // Only allowed ids that the room has not supplied are cached; a kept mod that came only
        // from the baseline is not installed now, so it forces a restart.
        for (ModCatalog.LocalMod local : keep.values()) {
            if (ModPolicy.allowed().contains(local.id()) && !expected.containsKey(local.id())) {
                Path target = cache.resolve(local.id() + "-"
                        + local.sha256().substring(0, 12) + ".jar");
                if (!Files.isRegularFile(target)
                        || !ModCatalog.sha256(target).equals(local.sha256()))
                    Files.copy(local.path(), target, StandardCopyOption.REPLACE_EXISTING);
                cachedFiles.add(target);
                if (!installed.containsKey(local.id())) restart = true;
            }
        }
        // The whole set is validated for dependencies and conflicts before the index is written,
        // so a failing set never gets a mod-set.json.
        DownloadProgress.file("检查最终模组依赖与冲突");
        MclinkEnvironmentResolver.validate(cachedFiles);
        saveModSet(RoomEnvironment.key(room), cachedFiles);
        return new Prepared(RoomEnvironment.key(room), List.copyOf(cachedFiles), restart);
    }

    /** Persists exactly which verified cache files constitute a room mod set. */
    static void saveModSet(String key, List<Path> files) throws IOException {
        // Each entry stores only the file name and a freshly computed hash; cachedEnvironment
        // resolves these names against the key's mods directory, so entries load back only if the
        // files are there.
        var array = new JsonArray();
        for (Path file : files) {
            var entry = new JsonObject();
            entry.addProperty("filename", file.getFileName().toString());
            entry.addProperty("sha256", ModCatalog.sha256(file));
            array.add(entry);
        }
        Path index = RoomEnvironment.root().resolve(key).resolve("mod-set.json");
        Files.createDirectories(index.getParent());
        // Written to a sibling temp file and then moved over the index, so the index is replaced
        // rather than rewritten in place.
        Path temp = index.resolveSibling("mod-set.json.tmp");
        Files.writeString(temp, array.toString(), StandardCharsets.UTF_8);
        Files.move(temp, index, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Recreates a prepared launch entirely from owned cache and snapshot files. */
    static Prepared cachedEnvironment(String key) throws IOException {
        // The key must be 24 lowercase hex digits, so it cannot contain separators and resolves to
        // a direct child of the root.
        if (!key.matches("[0-9a-f]{24}"))
            throw new IOException("模组环境标识无效");
        if (key.equals(BASE_KEY)) return originalEnvironment();
        Path directory = RoomEnvironment.root().resolve(key);
        Path index = directory.resolve("mod-set.json");
        // NOFOLLOW_LINKS makes a symlinked index count as missing.
        if (!Files.isRegularFile(index, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("缓存缺少完整模组清单，请从大厅重新加入此房间一次，再启用缓存");
        List<Path> files = new ArrayList<>();
        Set<String> names = new HashSet<>();
        try {
            var array = JsonParser.parseString(
                    Files.readString(index)).getAsJsonArray();
            // More than 8192 entries are refused before any file is hashed.
            if (array.size() > 8192)
                throw new IOException("缓存与本地保留模组合计超过 8192 项操作上限");
            for (JsonElement element : array) {
                var object = element.getAsJsonObject();
                String name = object.get("filename").getAsString();
                String sha = object.get("sha256").getAsString();
                // Names must be bare, unique .jar file names with no separator, and hashes must be
                // 64 lowercase hex digits; for example, "sub/a.jar" is rejected here.
                if (!name.endsWith(".jar") || name.contains("/") || name.contains("\\")
                        || !Path.of(name).getFileName().toString()
                        .equals(name) || !names.add(name)
                        || !sha.matches("[0-9a-f]{64}"))
                    throw new IOException("缓存模组清单无效");
                Path file = directory.resolve("mods").resolve(name)
                        .toAbsolutePath().normalize();
                // Each file must still be a regular, non-link file, in a mods directory that is
                // not a symlink, with a current hash equal to the recorded one.
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        || Files.isSymbolicLink(file.getParent())
                        || !ModCatalog.sha256(file).equals(sha))
                    throw new IOException("缓存文件缺失或已改变："
                            + name + "；请重新加入该房间下载");
                files.add(file);
            }
        } catch (RuntimeException error) {
            throw new IOException("缓存模组清单无法读取，请重新加入该房间", error);
        }
        MclinkEnvironmentResolver.validate(files);
        return new Prepared(key, List.copyOf(files), true);
    }

    static boolean matchesPrepared(Prepared prepared) throws IOException {
        // True only when the mods directory is unchanged since startup and its jars, apart from
        // the client's own, carry exactly the prepared hashes.
        return runtimeFilesUnchanged() && matchesFiles(prepared.files());
    }

    /** Whether switching to the given environment also requires switching local mod settings. */
    static boolean settingsSwitchNeeded(String key) throws IOException {
        // Baseline and snapshot keys are always checked because they are restore points; any other
        // key needs no switch if it is already current, and otherwise needs one exactly when its
        // directory holds a settings snapshot.
        boolean restorePoint = key.equals(BASE_KEY)
                || RoomModSession.isSnapshot(key);
        if (!restorePoint && ManagedInstances.currentKey().equals(key)) return false;
        return LocalModSettings.snapshotId(
                RoomEnvironment.root().resolve(key)) != null;
    }

    static void rememberEnvironment(String key) throws IOException {
        // Refuses outside the original instance, then records the mods directory path and the key
        // to activate; the key is written as ASCII, which is enough for a hex key.
        if (!ManagedInstances.originalInstance())
            throw new IOException("请从 PCL 打开原来的 Fabric 版本");
        Files.createDirectories(RoomEnvironment.root());
        Files.writeString(RoomEnvironment.root().resolve("active-mods-directory.txt"),
                ModCatalog.modsDir().toString(), StandardCharsets.UTF_8);
        Files.writeString(RoomEnvironment.activeRoomFile(), key, StandardCharsets.US_ASCII);
    }

    static boolean matchesInstalled(LobbyApi.Room room,
                                    List<LobbyApi.SharedMod> manifest) throws IOException {
        // Fails first if the mods directory changed since startup or a newer install marker
        // exists.
        if (!runtimeFilesUnchanged()) return false;
        if (!room.shareMods()) manifest = List.of();
        // expected is built the same way prepare builds the room set: manifest hashes, then the
        // local fabric-api and allowed local mods when the manifest lacks them.
        Map<String, String> expected = new HashMap<>();
        for (var mod : manifest) expected.put(mod.id(), mod.sha256());
        Map<String, String> active = new HashMap<>();
        for (ModCatalog.LocalMod mod : ModCatalog.scan()) active.put(mod.id(), mod.sha256());
        if (!expected.containsKey("fabric-api") && active.containsKey("fabric-api"))
            expected.put("fabric-api", active.get("fabric-api"));
        for (String id : ModPolicy.allowed()) {
            if (!expected.containsKey(id) && active.containsKey(id))
                expected.put(id, active.get(id));
        }
        // An allowed baseline mod that is neither installed nor expected would be restored by
        // prepare, so the installed set cannot match.
        Path baseline = RoomEnvironment.root().resolve(BASE_KEY).resolve("mods");
        if (Files.isDirectory(baseline))
            try (DirectoryStream<Path> files = Files.newDirectoryStream(baseline, "*.jar")) {
                for (Path file : files) {
                    var meta = ModCatalog.readMetadata(file);
                    if (meta == null || !meta.has("id")) continue;
                    String id = meta.get("id").getAsString();
                    if (ModPolicy.allowed().contains(id)
                            && !active.containsKey(id) && !expected.containsKey(id)) return false;
                }
            }
        // Needs the scanned id-to-hash map to equal expected, the count of jars other than the
        // client's own to equal the number of scanned ids, and no pending settings switch; for
        // example, two jars with one id give one map entry but a count of two, so the result is
        // false.
        return active.equals(expected) && !hasUntrackedJar(active.size())
                && !settingsSwitchNeeded(RoomEnvironment.key(room));
    }

    static void captureStartupFiles() {
        // A failed scan leaves startupFiles null, so the later comparisons report a change.
        try { startupFiles = currentFiles(); }
        catch (IOException ignored) { startupFiles = null; }
    }

    /**
     * Maps every .jar file name in the mods directory to its hash; a missing directory yields an
     * empty map, and a link or non-regular entry throws.
     */
    private static Map<String, String> currentFiles() throws IOException {
        Map<String, String> files = new HashMap<>();
        if (Files.isDirectory(ModCatalog.modsDir()))
            try (DirectoryStream<Path> stream =
                         Files.newDirectoryStream(ModCatalog.modsDir(), "*.jar")) {
                for (Path path : stream) {
                    if (Files.isSymbolicLink(path) || !Files.isRegularFile(path))
                        throw new IOException("模组目录包含不支持的链接或文件");
                    files.put(path.getFileName().toString(), ModCatalog.sha256(path));
                }
            }
        return files;
    }

    static boolean runtimeFilesUnchanged() throws IOException {
        // An install.ready marker for the current key, modified after this process started and
        // holding the expected text, makes the method return false regardless of the file
        // comparison.
        Path ready = RoomEnvironment.root().resolve(ManagedInstances.currentKey())
                .resolve("install.ready");
        Optional<Instant> started = ProcessHandle.current().info().startInstant();
        if (Files.isRegularFile(ready) && started.isPresent()
                && Files.getLastModifiedTime(ready).toInstant().isAfter(started.get())
                && Files.readString(ready).equals("shared-mods-v1")) return false;
        // Without a startup snapshot this always returns false.
        return startupFiles != null && startupFiles.equals(currentFiles());
    }

    static List<String> backupCandidates(LobbyApi.Room room,
                                         List<LobbyApi.SharedMod> manifest) throws IOException {
        // wanted is a set of hashes that each match removes, so of two identical jars only the
        // first one listed is excused and the second is reported for backup.
        Set<String> wanted = new HashSet<>();
        if (!room.shareMods()) manifest = List.of();
        for (LobbyApi.SharedMod mod : manifest) wanted.add(mod.sha256());
        if (manifest.stream().noneMatch(mod -> mod.id().equals("fabric-api")))
            for (ModCatalog.LocalMod mod : ModCatalog.scan())
                if (mod.id().equals("fabric-api")) wanted.add(mod.sha256());
        List<String> result = new ArrayList<>();
        Map<Path, String> names = new HashMap<>();
        for (ModCatalog.LocalMod mod : ModCatalog.scan())
            names.put(mod.path(), mod.name() + "  " + mod.version());
        Set<String> requiredIds = new HashSet<>();
        for (LobbyApi.SharedMod mod : manifest) requiredIds.add(mod.id());
        // Allowed local mods that the room does not replace are kept, so their hashes are excused
        // too.
        for (ModCatalog.LocalMod mod : ModCatalog.scan())
            if (ModPolicy.allowed().contains(mod.id())
                    && !requiredIds.contains(mod.id()))
                wanted.add(mod.sha256());
        Path self = locateSelf(ModCatalog.modsDir());
        try (DirectoryStream<Path> files =
                     Files.newDirectoryStream(ModCatalog.modsDir(), "*.jar")) {
            for (Path file : files) {
                // The client's own jar is never listed.
                if (file.toAbsolutePath().normalize().equals(self)
                        || wanted.remove(ModCatalog.sha256(file))) continue;
                // Labelled with the scanned name and version when the scan reported this path,
                // otherwise with the bare file name.
                result.add(names.getOrDefault(file, file.getFileName().toString()));
            }
        }
        return List.copyOf(result);
    }

    private static boolean matchesFiles(List<Path> files) throws IOException {
        // Compares sorted hash lists, so order and file names don't matter but duplicates do: two
        // copies of one jar match only if the prepared list also holds that hash twice.
        List<String> expected = new ArrayList<>(), actual = new ArrayList<>();
        for (Path file : files) expected.add(ModCatalog.sha256(file));
        Path self = locateSelf(ModCatalog.modsDir());
        try (DirectoryStream<Path> stream =
                     Files.newDirectoryStream(ModCatalog.modsDir(), "*.jar")) {
            for (Path path : stream)
                if (!path.toAbsolutePath().normalize().equals(self))
                    actual.add(ModCatalog.sha256(path));
        }
        Collections.sort(expected); Collections.sort(actual);
        return actual.equals(expected);
    }

    private static boolean hasUntrackedJar(int recognized) throws IOException {
        // Counts every jar except the client's own, including jars whose metadata can't be read,
        // and reports a mismatch with the recognized count in either direction.
        int count = 0;
        try (DirectoryStream<Path> stream =
                     Files.newDirectoryStream(ModCatalog.modsDir(), "*.jar")) {
            for (Path path : stream) {
                try {
                    var meta = ModCatalog.readMetadata(path);
                    if (meta == null || !meta.has("id")
                            || !"mclink".equals(meta.get("id").getAsString())) count++;
                } catch (IOException ignored) { count++; }
            }
        }
        return count != recognized;
    }

    private static void snapshotBaseline() throws IOException {
        Path base = RoomEnvironment.root().resolve(BASE_KEY).resolve("mods");
        // An existing baseline is never refreshed; because the copy is staged and moved in only
        // after every file is verified, an existing directory means a complete snapshot.
        if (Files.isDirectory(base)) return;
        if (hasActiveRoom())
            throw new IOException("当前房间的原始模组备份缺失，请先恢复本地整合包再加入");
        Files.createDirectories(base.getParent());
        // The staging directory is a sibling of the target, so the final move stays within one
        // parent directory.
        Path staging = Files.createTempDirectory(base.getParent(), "baseline-");
        Path self = locateSelf(ModCatalog.modsDir());
        try {
            try (DirectoryStream<Path> files =
                         Files.newDirectoryStream(ModCatalog.modsDir(), "*.jar")) {
                for (Path source : files) {
                    DownloadProgress.check();
                    if (source.toAbsolutePath().normalize().equals(self)) continue;
                    if (Files.isSymbolicLink(source) || !Files.isRegularFile(source))
                        throw new IOException("模组目录不支持链接");
                    Path copy = staging.resolve(source.getFileName());
                    Files.copy(source, copy);
                    if (!ModCatalog.sha256(copy).equals(ModCatalog.sha256(source)))
                        throw new IOException("本地模组备份校验失败");
                }
            }
            try { Files.move(staging, base, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException unsupported) {
                // Falls back to a plain move when the file system cannot move atomically.
                Files.move(staging, base);
            }
        } finally {
            // After a successful move staging no longer exists, so cleanup runs only after a
            // failure; deleting the flat file list and then the directory is enough because only
            // top-level files are copied in.
            if (Files.isDirectory(staging)) {
                try (DirectoryStream<Path> files = Files.newDirectoryStream(staging)) {
                    for (Path file : files) Files.delete(file);
                }
                Files.delete(staging);
            }
        }
    }

    private static void verify(Path file, LobbyApi.SharedMod mod) throws IOException {
        // A matching hash is not enough: the jar's own metadata must also carry the manifest's id
        // and version, so an entry cannot label a file as a different mod.
        if (!ModCatalog.sha256(file).equals(mod.sha256()))
            throw new IOException("模组校验失败：" + mod.name());
        var meta = ModCatalog.readMetadata(file);
        if (meta == null || !meta.has("id") || !meta.has("version")
                || !meta.get("id").getAsString().equals(mod.id())
                || !meta.get("version").getAsString().equals(mod.version()))
            throw new IOException("下载文件与房主模组清单不符：" + mod.name());
    }

    static synchronized void schedule(Prepared prepared, Path pendingJoin)
            throws IOException {
        // The flag is set atomically under the class lock; a Prepared without a restart, or any
        // call after an acknowledged launch, is refused.
        if (!prepared.restartRequired() || !SCHEDULED.compareAndSet(false, true))
            throw new IOException("当前无需重启，或已有待安装的房间环境");
        boolean started = false;
        Path plan = null;
        try {
            Path self = locateSelf(ModCatalog.modsDir());
            Path modsDir = ManagedInstances.originalGameDir().resolve("mods");
            // The helper must run from the client JAR in the original game's mods directory;
            // otherwise the user is told how to switch manually.
            if (!self.getParent().equals(modsDir))
                throw new IOException("请先" + ManagedInstances.manualInstruction(prepared.roomKey())
                        + "，再确认模组切换");
            LocalModSettings.preflight(modsDir.getParent(),
                    RoomEnvironment.root().resolve(prepared.roomKey()));
            Files.createDirectories(RoomEnvironment.root());
            // Refuse to start while any room still has a pending install plan or journal.
            try (DirectoryStream<Path> scan =
                         Files.newDirectoryStream(RoomEnvironment.root())) {
                for (Path directory : scan) {
                    if (Files.exists(directory.resolve("install.plan"))
                            || Files.exists(directory.resolve("install.journal")))
                        throw new IOException("存在未完成的安装，请先在资源管理中恢复或等待安装完成");
                }
            }
            plan = RoomEnvironment.root().resolve(prepared.roomKey()).resolve("install.plan");
            Files.createDirectories(plan.getParent());
            // Invalidate any old readiness marker before the new helper is spawned.
            Files.deleteIfExists(plan.getParent().resolve("install.ready"));
            Files.deleteIfExists(plan.getParent().resolve("install-error.txt"));
            // The helper is awaited through the helper.started file next to the plan; any stale
            // copy is removed so the wait below cannot succeed early.
            Path acknowledged = plan.getParent().resolve("helper.started");
            Files.deleteIfExists(acknowledged);
            // Layout: magic int, then length-prefixed UTF-8 strings for the mods directory, root,
            // room key, own JAR and pending join; a file count with path and hash pairs; then the
            // current key and the restore key.
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(plan))) {
            out.writeInt(PLAN_MAGIC);
            write(out, modsDir.toString());
            write(out, RoomEnvironment.root().toString());
            write(out, prepared.roomKey());
            write(out, self.toAbsolutePath().normalize().toString());
            write(out, pendingJoin.toAbsolutePath().normalize().toString());
            out.writeInt(prepared.files().size());
            for (Path file : prepared.files()) {
                write(out, file.toString());
                write(out, ModCatalog.sha256(file));
            }
            write(out, ManagedInstances.currentKey());
            var progress = RoomModSession.state();
            // The snapshot key is written only when the session is awaiting a join to this same
            // room; otherwise an empty string is written.
            String restore = progress != null
                    && progress.get("awaitingJoin").getAsBoolean()
                    && progress.get("targetKey").getAsString()
                    .equals(prepared.roomKey())
                    ? progress.get("snapshotKey").getAsString() : "";
            write(out, restore);
            }

            // The helper receives this process's pid and the plan path.
            ProcessBuilder builder = helper(self, Long.toString(ProcessHandle.current().pid()), plan.toString());
            builder.redirectErrorStream(true);
            // Helper output and errors go to install.log beside the plan, the file named in the
            // failure message.
            builder.redirectOutput(plan.getParent().resolve("install.log").toFile());
            Process helper = null;
            try {
                helper = builder.start();
                // Wait up to five seconds for the helper to acknowledge the plan.
                long deadline = System.nanoTime() + 5_000_000_000L;
                // Polls every 50 ms; a dead helper or a passed deadline aborts, and an interrupt
                // restores the thread's flag before aborting.
                while (!Files.isRegularFile(acknowledged)) {
                    if (!helper.isAlive() || System.nanoTime() > deadline)
                        throw new IOException("安装助手未能准备好，游戏尚未关闭；请查看 "
                                + plan.getParent().resolve("install.log"));
                    try { Thread.sleep(50); }
                    catch (InterruptedException error) {
                        Thread.currentThread().interrupt();
                        throw new IOException("安装准备已取消", error);
                    }
                }
            } catch (IOException error) {
                // On failure the helper process is destroyed and the plan deleted before the error
                // is rethrown.
                if (helper != null) helper.destroy();
                Files.deleteIfExists(plan);
                throw error;
            }
            // From here on the flag stays set and the plan is left for the helper.
            started = true;
        } finally {
            // Only a launch that was never acknowledged releases the flag and removes the plan.
            if (!started) {
                SCHEDULED.set(false);
                if (plan != null) Files.deleteIfExists(plan);
            }
        }
    }

    /** The install helper in a JVM of its own, started from the mclink JAR. */
    static ProcessBuilder helper(Path self, String... arguments) {
        // Uses the running JVM's java.home and prefers javaw.exe on Windows, falling back to java
        // when that file is absent.
        String name = System.getProperty("os.name").toLowerCase()
                .contains("win") ? "javaw.exe" : "java";
        Path java = Path.of(System.getProperty("java.home"), "bin", name);
        if (!Files.isRegularFile(java))
            java = Path.of(System.getProperty("java.home"), "bin", "java");
        // The classpath is only the given JAR, with ModInstallHelper as the main class, followed
        // by the caller's arguments.
        List<String> command = new ArrayList<>(List.of(java.toString(), "-cp",
                self.toString(), ModInstallHelper.class.getName()));
        command.addAll(List.of(arguments));
        return new ProcessBuilder(command);
    }

    /** Finds the single mclink JAR in the given mods directory. */
    static Path locateSelf(Path modsDir) throws IOException {
        if (!Files.isDirectory(modsDir)) throw new IOException("未找到游戏模组目录");
        Path found = null;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path file : files) {
                // Non-regular files and symlinks are skipped.
                if (!Files.isRegularFile(file) || Files.isSymbolicLink(file)) continue;
                try {
                    var metadata = ModCatalog.readMetadata(file);
                    if (metadata == null || !metadata.has("id")
                            || !"mclink".equals(metadata.get("id").getAsString())) continue;
                    if (found != null) throw new IOException(
                            "mods 中存在多个 mclink JAR，请仅保留当前版本再更新");
                    found = file.toAbsolutePath().normalize();
                } catch (IOException error) {
                    // Unreadable jars are ignored, but the duplicate error thrown inside this try
                    // is recognised by its message prefix and rethrown.
                    if (error.getMessage() != null
                            && error.getMessage().startsWith("mods 中存在多个")) throw error;
                }
            }
        }
        if (found == null) throw new IOException("请先把 mclink 模组 JAR 放到当前版本的 mods 目录，才能自动切换环境");
        return found;
    }

    static void write(DataOutputStream out, String value) throws IOException {
        // Each string becomes an int byte length followed by its UTF-8 bytes, and anything over
        // 1,000,000 bytes is refused; for example, "ab" is written as length 2 followed by 2
        // bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 1_000_000) throw new IOException("启动参数过长");
        out.writeInt(bytes.length); out.write(bytes);
    }
}
