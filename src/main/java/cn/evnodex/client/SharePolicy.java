/*
 * Stores the host's share mode for each mod id in a JSON file under ManagedInstances.home(), with
 * a lazily loaded in-memory map. Only "required", "recommended" and "excluded" are accepted, and
 * unknown ids default to required. Every method is synchronized on the class, so loading and
 * writing never interleave.
 */
package cn.evnodex.client;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Host's per-id share modes, persisted to a local JSON file. */
final class SharePolicy {
    private static final Path FILE = ManagedInstances.home().resolve("mclink-share-policy.json");
    private static final Map<String, String> modes = new HashMap<>();
    private static boolean loaded;

    static synchronized String mode(String id) { load(); return modes.getOrDefault(id, "required"); }
    static synchronized void set(String id, String mode) throws IOException {
        // Ids must be 1 to 64 lowercase letters, digits, underscores or hyphens; anything else, or
        // an unknown mode, fails before the file is touched.
        if (!id.matches("[a-z0-9_-]{1,64}") || !Set.of("required", "recommended", "excluded").contains(mode)) throw new IOException("无效分享策略");
        load();
        var next = new HashMap<>(modes);
        next.put(id, mode);
        Files.createDirectories(FILE.getParent());
        var temp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        // Writes the whole updated map to a sibling temp file, then moves it over the real file,
        // falling back to a plain replace where an atomic move is not supported.
        Files.writeString(temp, new Gson().toJson(next));
        try {
            Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING);
        }
        // The in-memory map changes only after the file write succeeded, so a failed save leaves
        // both unchanged.
        modes.clear(); modes.putAll(next);
    }
    private static void load() {
        if (loaded) return; loaded = true;
        if (Files.isRegularFile(FILE)) try {
            var json = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            for (var e : json.entrySet())
                if (e.getKey().matches("[a-z0-9_-]{1,64}") && Set.of("required", "recommended", "excluded").contains(e.getValue().getAsString()))
                    modes.put(e.getKey(), e.getValue().getAsString());
        } catch (Exception error) {
            // A file that cannot be read or parsed resets loaded, so the next call tries again,
            // and throws; mode() therefore can throw too.
            loaded = false; modes.clear();
            throw new IllegalStateException("房主分享策略文件损坏，请检查 " + FILE + " 后重试；原文件保留", error);
        }
    }
}
