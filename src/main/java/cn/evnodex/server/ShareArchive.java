package cn.evnodex.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Creates a bounded deterministic zip from a pack or shader directory. */
public final class ShareArchive {
    /**
     * Zips the regular files under directory into cache, named by the archive hash, so the same
     * content gives the same path.
     */
    public static Path snapshot(Path directory, Path cache, boolean shader) throws IOException {
        if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("资源目录无效");
        if (shader ? !Files.isDirectory(directory.resolve("shaders")) : !Files.isRegularFile(directory.resolve("pack.mcmeta"))) {
            throw new IOException(shader ? "目录光影缺少 shaders" : "目录材质缺少 pack.mcmeta");
        }
        Files.createDirectories(cache);
        // Checked after creation, so a link that already existed is also rejected.
        if (Files.isSymbolicLink(cache)) throw new IOException("资源缓存不能是符号链接");
        // The temp file sits in the cache directory, so the final move stays on one file system.
        Path temp = Files.createTempFile(cache, "pack-", ".part");
        // The finally delete removes a partial file on failure and does nothing after a successful
        // move.
        try {
            long total = 0; int count = 0;
            try (Stream<Path> walk = Files.walk(directory);
                 ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temp))) {
                // Files.walk includes the directory itself, so 10001 entries means at most 10000
                // beneath it, and taking 10002 is enough to detect overflow. Sorting fixes the
                // entry order for a repeatable zip.
                List<Path> entries = walk.limit(10002L).sorted().toList();
                if (entries.size() > 10001) throw new IOException("目录包条目过多");
                for (Path file : entries) {
                    if (Files.isSymbolicLink(file)) throw new IOException("目录包包含符号链接：" + file.getFileName());
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue;
                    if (++count > 10000) throw new IOException("目录包文件过多");
                    // Separators become '/', as zip entry names require.
                    String name = directory.relativize(file).toString().replace('\\', '/');
                    // A zero timestamp keeps the output byte-identical across runs, so the hash
                    // depends only on content.
                    ZipEntry entry = new ZipEntry(name); entry.setTime(0); zip.putNextEntry(entry);
                    try (InputStream input = Files.newInputStream(file)) {
                        byte[] buffer = new byte[65536];
                        for (int n; (n = input.read(buffer)) != -1;) {
                            total += n;
                            // This caps the total uncompressed bytes at 134217728 = 128 × 1024 ×
                            // 1024.
                            if (total > 134217728L) throw new IOException("目录包超过 128 MB");
                            zip.write(buffer, 0, n);
                        }
                    }
                    zip.closeEntry();
                }
            }
            String hash; try { hash = OfficialAssets.sha(temp); } catch (Exception e) {
                throw new IOException("目录包校验失败", e);
            }
            Path target = cache.resolve(hash + ".zip");
            // A file with the same hash holds the same content, so replacing it changes nothing.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } finally { Files.deleteIfExists(temp); }
    }

}
