/*
 * Lists the Fabric mod jars in the game's mods folder as LocalMod records holding the metadata id,
 * display name, version, SHA-256 hex digest, size and path. Both entry points share one scan. The
 * share variant also skips mods the share policy excludes and server-only mods, and it throws when
 * the per-file, total-size or count limits are exceeded. Warnings for skipped files are stored
 * under the "mods" key of ShareDiagnostics when a scan finishes; a scan that throws never stores
 * them.
 */
package cn.evnodex.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;

final class ModCatalog {
    /**
     * Per-jar limit of 128 MiB. Shared jars may total at most 4 GiB, and at most 1280 jars may be
     * shared.
     */
    static final long MAX_FILE_BYTES = 128L * 1024L * 1024L;

    static final long MAX_ROOM_BYTES = 4096L * 1024L * 1024L;
    static final int MAX_FILES = 1280;

    record LocalMod(String id, String name, String version, String sha256, long size, Path path) {
    }

    private ModCatalog() {
    }

    static Path modsDir() {
        Path directory = FabricLoader.getInstance().getGameDir().resolve("mods");
        return directory.toAbsolutePath().normalize();
    }

    static List<LocalMod> scan() throws IOException {
        return scan(false);
    }

    static List<LocalMod> scanForShare() throws IOException {
        return scan(true);
    }

    private static List<LocalMod> scan(boolean enforceShareLimit) throws IOException {
        Path directory = modsDir();
        // A missing folder returns an empty list and leaves the diagnostics untouched.
        if (!Files.isDirectory(directory)) return List.of();
        List<LocalMod> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        long total = 0;
        ArrayList<String> warnings = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.jar")) {
            for (Path path : files) {
                // NOFOLLOW_LINKS makes symbolic links count as non-regular, so they are skipped
                // with a warning.
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    warnings.add(path.getFileName() + "：不是普通文件或是符号链接");
                    continue;
                }
                JsonObject metadata = readMetadata(path);
                if (metadata == null || !metadata.has("id") || !metadata.has("version")) {
                    warnings.add(path.getFileName() + "：缺少 Fabric 元数据，请检查加载器");
                    continue;
                }
                String id = metadata.get("id").getAsString();
                // These two ids are dropped without any warning.
                if (id.equals("mclink") || id.equals("evnodex")) continue;
                if (enforceShareLimit && SharePolicy.mode(id).equals("excluded")) {
                    warnings.add(path.getFileName() + "：房主设置为不分享");
                    continue;
                }
                if (enforceShareLimit && metadata.has("environment")
                        && metadata.get("environment").getAsString().equals("server")) {
                    warnings.add(path.getFileName() + "：服务器专用模组，无需玩家下载");
                    continue;
                }
                // A duplicate id aborts the whole scan in either mode. Excluded and server-only
                // copies were skipped earlier and do not count.
                if (!ids.add(id)) throw new IOException("发现重复模组 ID：" + id);
                long size = Files.size(path);
                if (enforceShareLimit && size > MAX_FILE_BYTES)
                    throw new IOException("模组过大，无法分享：" + path.getFileName());
                total += size;
                // The count is tested before adding, so the list holds at most 1280 entries and
                // the 1281st jar throws. The running total already includes the current jar.
                if (enforceShareLimit && (total > MAX_ROOM_BYTES || result.size() >= MAX_FILES))
                    throw new IOException("模组总量超过当前分享上限");
                String name = metadata.has("name") ? metadata.get("name").getAsString() : id;
                String version = metadata.get("version").getAsString();
                result.add(new LocalMod(id, name, version, sha256(path), size, path));
            }
        }
        ShareDiagnostics.set("mods", warnings);
        // Entries follow the directory stream, which gives no set order; the returned list cannot
        // be modified.
        return List.copyOf(result);
    }

    /**
     * Returns null when the jar has no fabric.mod.json, otherwise the parsed object. A declared
     * size over 64 KiB is rejected early, and an unknown size (-1) passes on to the read check.
     * JSON syntax errors and a non-object top level raise runtime exceptions, which are rethrown
     * as IOException.
     */
    static JsonObject readMetadata(Path path) throws IOException {
        try (ZipFile archive = new ZipFile(path.toFile())) {
            ZipEntry entry = archive.getEntry("fabric.mod.json");
            if (entry == null) return null;
            if (entry.getSize() > 65_536) throw new IOException("模组元数据过大：" + path.getFileName());
            try (InputStream source = archive.getInputStream(entry)) {
                // Read one byte past the limit so an oversized entry is detected even if its header lies.
                byte[] bytes = source.readNBytes(65_537);
                if (bytes.length > 65_536) throw new IOException("模组元数据过大：" + path.getFileName());
                return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (RuntimeException error) {
            throw new IOException("无法读取模组信息：" + path.getFileName(), error);
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns the lowercase hex digest, 64 characters long.
     * Every Java platform must provide SHA-256, so the IllegalStateException path is not expected
     * to run.
     */
    static String sha256(Path path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
        try (InputStream source = Files.newInputStream(path)) {
            byte[] buffer = new byte[65_536];
            int count;
            while ((count = source.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Same digest and hex form as sha256, for data already in memory.
     */
    static String sha256Bytes(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
