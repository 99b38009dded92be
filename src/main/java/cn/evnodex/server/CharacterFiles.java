/*
 * Catalogues per-player save files inside a world folder. scan walks every layout, the fixed
 * LAYOUTS plus directories found by discover, lists UUID-named .dat files under each data
 * directory and keeps the first file seen per UUID; find and all build on scan and layouts. Paths
 * go through safe, while a per-thread ten-second deadline and counters on directories, entries and
 * roles bound the work, failing with an IOException code.
 */
package cn.evnodex.server;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.storage.LevelResource;

final class CharacterFiles {
    /**
     * Directories, relative to the world root, holding a player's NBT data, statistics and
     * advancements.
     */
    record Layout(String data, String stats, String advancements) {
        /**
         * The four relative paths one player can own under this layout: current and _old data,
         * stats JSON and advancements JSON.
         */
        List<String> files(UUID id) {
            return List.of(data + "/" + id + ".dat", data + "/" + id + ".dat_old", stats + "/" + id + ".json", advancements + "/" + id + ".json");
        }
    }

    record Role(UUID uuid, Layout layout, Path data) {
    }

    static final Layout ACTIVE = new Layout(LevelResource.PLAYER_DATA_DIR.id(), LevelResource.PLAYER_STATS_DIR.id(), LevelResource.PLAYER_ADVANCEMENTS_DIR.id());
    /**
     * The LinkedHashSet drops any fixed layout equal to ACTIVE while keeping ACTIVE first, and
     * this order decides which layout wins for a UUID in scan.
     */
    static final List<Layout> LAYOUTS = List.copyOf(new LinkedHashSet<>(List.of(ACTIVE, new Layout("playerdata", "stats", "advancements"), new Layout("players", "stats", "advancements"), new Layout("player/data", "player/stats", "player/advancements"), new Layout("player", "stats", "advancements"), new Layout("data/playerdata", "data/stats", "data/advancements"), new Layout("data/players/data", "data/players/stats", "data/players/advancements"))));

    private CharacterFiles() {
    }

    // Resolves a path below root, rejecting escapes, symlinks and non-directory parents.
    static Path safe(Path root, String relative) throws IOException {
        // Normalizing first folds "..", so "a/../../x" ends outside root and is refused. An empty
        // or "." path resolves to root itself and is refused too.
        Path path = root.resolve(relative).normalize();
        if (!path.startsWith(root) || path.equals(root)) {
            throw new IOException("character_world_invalid");
        }
        Path current = root;
        // Each component is checked from root downward, so a symlink or regular file anywhere
        // along the way is caught; only the final component may be a non-directory.
        for (Path part : root.relativize(path)) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current)) {
                throw new IOException("character_world_invalid");
            }
            if (!current.equals(path) && Files.exists(current, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("character_world_invalid");
            }
            // Existing components must still lie under root once resolved to their real path.
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS) && !current.toRealPath().startsWith(root)) {
                throw new IOException("character_world_invalid");
            }
        }
        return path;
    }

    static void valid(Path path) throws IOException {
        // 67108864 bytes is 64 MiB, the same ceiling as the NBT read accounter in isPlayerData;
        // empty files are refused too.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) == 0L || Files.size(path) > 67108864L) {
            throw new IOException("character_data_invalid");
        }
    }

    // Per-thread deadline shared by nested scan calls.
    private static final ThreadLocal<Long> SCAN_DEADLINE=new ThreadLocal<>();
    /**
     * Without a deadline set on this thread, the check does nothing.
     */
    private static void scanBudget() throws IOException{final Long deadline=SCAN_DEADLINE.get();if(deadline!=null&&System.nanoTime()>deadline)throw new IOException("character_scan_budget_exceeded");}
    static List<Layout> layouts(Path root) throws IOException {
        // own is true only for a top-level call; when scan has already set the deadline, layouts
        // reuses it and leaves removal to scan. visited counts directories in slot 0 (max 512) and
        // directory entries in slot 1 (max 32768) across the whole recursion.
        final boolean own=SCAN_DEADLINE.get()==null;if(own)SCAN_DEADLINE.set(System.nanoTime()+10_000_000_000L);try{Set<Layout> result=new LinkedHashSet<>(LAYOUTS);final int[] visited={0,0};discover(root,root,0,result,visited);return List.copyOf(result);}finally{if(own)SCAN_DEADLINE.remove();}
    }

    private static void discover(Path root, Path directory, int depth, Set<Layout> result,final int[]visited) throws IOException {
        // A directory that is not already some layout's data directory, but holds at least one
        // file passing isPlayerData, is added as an archived layout.
        scanBudget();if(++visited[0]>512)throw new IOException("character_catalog_too_large");if (!directory.equals(root) && result.stream().noneMatch(layout -> root.resolve(layout.data()).equals(directory)) && hasPlayerFiles(directory)) {
            String relative = root.relativize(directory).toString().replace('\\', '/');
            result.add(archived(relative));
        }
        // Root is depth 0, so directories down to depth 4 are checked, but only those at depth 0
        // to 3 are listed.
        if (depth >= 4) {
            return;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            for (Path child : entries) {
                if(++visited[1]>32768)throw new IOException("character_catalog_too_large");
                String name = child.getFileName().toString().toLowerCase(Locale.ROOT);
                // Skips symlinks, plain files, hidden names, names containing backup or cache,
                // names starting with dim, and world content or pack folders.
                if (Files.isSymbolicLink(child) || !Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS) || name.startsWith(".") || name.contains("backup") || name.contains("cache") || name.startsWith("dim") || Set.of("region", "entities", "poi", "datapacks", "mods", "config", "resources", "resourcepacks", "shaderpacks").contains(name)) {
                    continue;
                }
                safe(root, root.relativize(child).toString());
                // A child with its own level.dat is another world, so it is neither catalogued nor
                // descended into.
                if (Files.exists(child.resolve("level.dat"))) {
                    continue;
                }
                String relative = root.relativize(child).toString().replace('\\', '/');
                // A data-like folder name counts only if some segment of its path is playerdata,
                // players or player. "old/playerdata" gives data "old/playerdata" with "old/stats"
                // and "old/advancements", while "old/data" adds nothing here.
                if (Set.of("data", "playerdata", "players", "player").contains(name) && Arrays.stream(relative.split("/")).anyMatch(p -> Set.of("playerdata", "players", "player").contains(p.toLowerCase(Locale.ROOT)))) {
                    String base = relative.contains("/") ? relative.substring(0, relative.lastIndexOf('/')) : "";
                    String prefix = base.isEmpty() ? "" : base + "/";
                    result.add(new Layout(relative, prefix + "stats", prefix + "advancements"));
                }
                discover(root, child, depth + 1, result,visited);
            }
        }
    }

    private static boolean hasPlayerFiles(Path directory) throws IOException {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            int inspected=0;for (Path file : entries) {
                if(++inspected>8192)throw new IOException("character_catalog_too_large");
                // Stops at the first qualifying file; the symlink test comes first because
                // isRegularFile follows links.
                if (!Files.isSymbolicLink(file) && Files.isRegularFile(file) && file.getFileName().toString().matches("(?i)[0-9a-f-]{36}\\.dat(?:_old)?") && isPlayerData(file))
                    return true;
            }

            return false;
        }
    }

    private static boolean isPlayerData(Path file) throws IOException {
        scanBudget();try {
            valid(file);
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.create(64L * 1024 * 1024));
            // A read failure of any kind counts as not player data. A compound qualifies with an
            // Inventory list plus either an EnderItems list or an XpLevel int.
            return tag.getList("Inventory").isPresent() && (tag.getList("EnderItems").isPresent() || tag.getInt("XpLevel").isPresent());
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    static Map<UUID, Role> scan(Path root) throws IOException {
        // The deadline is set unconditionally, so the nested layouts call sees it and does not
        // start its own; the finally clears it for the thread.
        SCAN_DEADLINE.set(System.nanoTime()+10_000_000_000L);try{Map<UUID, Role> roles = new LinkedHashMap<>();
        for (Layout layout : layouts(root)) {
            Path directory = safe(root, layout.data());
            if (Files.exists(directory)) {
                if (!Files.isDirectory(directory)) {
                    throw new IOException("character_world_invalid");
                }
                try (Stream<Path> stream = Files.list(directory)) {
                    // Taking at most 8193 entries detects an oversized directory without listing
                    // all of it.
                    final List<Path>raw=stream.limit(8193).toList();
                    if(raw.size()>8192)throw new IOException("character_catalog_too_large");
                    // Current files before _old backups, lowercase names first.
                    List<Path> files = raw.stream().filter(p -> p.getFileName().toString().matches("(?i)[0-9a-f-]{36}\\.dat(?:_old)?")).sorted(Comparator.<Path, Boolean>comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("_old")).thenComparing(p -> !p.getFileName().toString().equals(p.getFileName().toString().toLowerCase(Locale.ROOT))).thenComparing(p -> p.getFileName().toString())).toList();
                    if(files.size()>8192)throw new IOException("character_catalog_too_large");
                    for (Path file : files) {
                        scanBudget();safe(root, root.relativize(file).toString());
                        // Files under a fixed layout are accepted by name alone; files under a
                        // discovered layout must also pass isPlayerData.
                        if (!LAYOUTS.contains(layout) && !isPlayerData(file)) {
                            continue;
                        }
                        // The name pattern admits hyphen placements that UUID.fromString rejects,
                        // and that failure surfaces as character_data_invalid.
                        final UUID id;try{id=UUID.fromString(file.getFileName().toString().substring(0, 36));}catch(IllegalArgumentException error){throw new IOException("character_data_invalid",error);}
                        valid(file);
                        // putIfAbsent keeps the first hit, so ACTIVE beats later layouts and,
                        // given the sort, id.dat beats id.dat_old.
                        roles.putIfAbsent(id, new Role(id, layout, file));
                        if(roles.size()>4096)throw new IOException("character_catalog_too_large");
                    }
                }
            }
        }
        return roles;}finally{SCAN_DEADLINE.remove();}
    }

    static Role find(Path root, UUID id) throws IOException {
        // Runs a full scan for a single lookup and returns null when no layout holds the UUID.
        return scan(root).get(id);
    }

    static Set<String> all(Path root, UUID id) throws IOException {
        // Collects candidate relative paths across all layouts, whether or not the files exist;
        // these paths do not pass through safe here.
        Set<String> files = new LinkedHashSet<>();
        for (Layout layout : layouts(root)) {
            files.addAll(layout.files(id));
        }
        return files;
    }

    static Layout archived(String data) throws IOException {
        // A data directory matching a fixed layout returns that layout unchanged, with its own
        // stats and advancements paths.
        for (Layout layout : LAYOUTS) {
            if (layout.data().equals(data)) {
                return layout;
            }
        }
        // Other names must be at most 200 characters and 4 segments. The -1 limit keeps trailing
        // empty segments, so "a/" and "a//b" are refused, along with ".", "..", backslash and
        // colon segments.
        if (data.length() > 200 || data.split("/").length > 4 || Arrays.stream(data.split("/", -1)).anyMatch(p -> p.isEmpty() || p.equals(".") || p.equals("..") || p.contains("\\") || p.contains(":"))) {
            throw new IOException("character_backup_failed");
        }
        // "old/players" yields stats "old/stats" and advancements "old/advancements"; a single
        // segment uses root-level stats and advancements.
        String base = data.contains("/") ? data.substring(0, data.lastIndexOf('/') + 1) : "";
        return new Layout(data, base + "stats", base + "advancements");
    }
}
