/*
 * Fetches a hash-named object into a shared cache directory and copies it to a caller-chosen
 * target. When a ".part" file exists, it resumes that file with an HTTP range request. obtain
 * registers the hash in a reference-counted map that inUse reads, and runs one call at a time per
 * hash. It then reuses a cached ".bin" whose size and ModCatalog.sha256 digest both match, or
 * downloads, verifies and renames the part into place. A shared daemon scheduler closes a response
 * stream that has been silent for 90 seconds, so a stalled read fails instead of hanging.
 */
package cn.evnodex.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** 缓存与断点下载状态必须原子更新，否则并发下载会覆盖或误删彼此持有的分片文件。 */
final class FileDownloads {
    /**
     * One daemon thread serves the idle checks of every download, so it never keeps the JVM alive
     * on its own.
     */
    private static final ScheduledExecutorService WATCHDOG =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "mclink-download-idle");
                thread.setDaemon(true);
                return thread;
            });

    /** 正在同步到目标路径或缓存的内容已经逻辑属于当前房间，不能因超额删除其他旧房间缓存。 */
    private static final java.util.concurrent.ConcurrentHashMap<String, Integer> ACTIVE =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * True while at least one obtain call for this hash is between its increment and the decrement
     * in its finally block.
     */
    static boolean inUse(String hash) {
        return ACTIVE.containsKey(hash);
    }

    private FileDownloads() {
    }

    static void obtain(LobbyApi.Room room, String type, String hash, long size, Path target)
            throws IOException, InterruptedException {
        DownloadProgress.check();
        Path root = RoomEnvironment.root().resolve("objects");
        // Both the cache root and the objects directory are checked before createDirectories runs.
        if (Files.isSymbolicLink(root) || Files.isSymbolicLink(RoomEnvironment.root())) {
            throw new IOException("缓存根目录不支持符号链接");
        }
        Files.createDirectories(root);
        Path object = root.resolve(hash + ".bin");
        Path part = root.resolve(hash + ".part");
        // The reference count is raised while holding the CachePolicy class monitor, so code that
        // takes the same monitor sees it change atomically with its own work.
        synchronized (CachePolicy.class) {
            ACTIVE.merge(hash, 1, Integer::sum);
        }
        try {
            // Interned strings give one shared monitor per distinct hash value, so same-hash calls
            // run one at a time while different hashes proceed in parallel.
            synchronized (hash.intern()) {
                CachePolicy.trim(size, hash, false);
                if (Files.isSymbolicLink(object) || Files.isSymbolicLink(part)) {
                    throw new IOException("缓存路径不支持符号链接");
                }
                // A cache hit needs a regular file, the exact declared size and a digest equal to
                // the hash; anything else falls through to the part file.
                if (Files.isRegularFile(object) && Files.size(object) == size
                        && ModCatalog.sha256(object).equals(hash)) {
                    Files.setLastModifiedTime(object, FileTime.fromMillis(System.currentTimeMillis()));
                    Files.copy(object, target, StandardCopyOption.REPLACE_EXISTING);
                    DownloadProgress.advance(size);
                    return;
                }
                // Example: a 300-byte part for a 1000-byte object requests from offset 300. A part
                // larger than size is deleted and restarted at 0. An exactly full part skips the
                // request and is only verified.
                long offset = Files.isRegularFile(part) ? Files.size(part) : 0;
                if (offset > size) {
                    Files.delete(part);
                    offset = 0;
                }
                if (offset < size) {
                    HttpResponse<InputStream> response = LobbyApi.downloadAsset(room, type, hash, offset);
                    java.util.concurrent.atomic.AtomicLong lastRead =
                            new java.util.concurrent.atomic.AtomicLong(System.nanoTime());
                    // Every 15 seconds the task checks the time since the last read. After more
                    // than 90 seconds it closes the body, so the blocked read throws and the
                    // download ends with an IOException.
                    var watchdog = WATCHDOG.scheduleAtFixedRate(() -> {
                        if (System.nanoTime() - lastRead.get() > 90_000_000_000L) {
                            try {
                                response.body().close();
                            } catch (IOException ignored) {
                            }
                        }
                    }, 15, 15, java.util.concurrent.TimeUnit.SECONDS);
                    try (InputStream source = response.body()) {
                        DownloadProgress.input(source);
                        // A 200 means the whole body was sent, so writing restarts at 0. A resumed
                        // reply must carry a Content-Range such as "bytes 300-999/1000" for offset
                        // 300 and size 1000.
                        if (response.statusCode() == 200) {
                            offset = 0;
                        } else {
                            String range = response.headers().firstValue("Content-Range").orElse("");
                            if (!range.startsWith("bytes " + offset + "-") || !range.endsWith("/" + size)) {
                                throw new IOException("续传响应不匹配，请重试");
                            }
                        }
                        // Counts bytes already on disk toward progress, which is zero for a full
                        // download.
                        DownloadProgress.advance(offset);
                        // Offset 0 truncates any stale part; a resume appends after the existing
                        // bytes.
                        try (OutputStream output = Files.newOutputStream(part, StandardOpenOption.CREATE,
                                StandardOpenOption.WRITE,
                                offset == 0 ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND)) {
                            byte[] buffer = new byte[65536];
                            long received = offset;
                            for (int count; (count = source.read(buffer)) != -1; ) {
                                lastRead.set(System.nanoTime());
                                DownloadProgress.check();
                                received += count;
                                if (received > size) {
                                    throw new IOException("文件超过房主声明大小");
                                }
                                output.write(buffer, 0, count);
                                DownloadProgress.advance(count);
                                DownloadProgress.network(count);
                            }
                            // A short body leaves the part in place so the next call resumes from
                            // its length.
                            if (received != size) {
                                throw new IOException("下载中断，重试时将继续下载");
                            }
                        }
                    } finally {
                        // Passing false lets a check that is already running finish rather than
                        // interrupting it.
                        watchdog.cancel(false);
                    }
                } else {
                    DownloadProgress.advance(size);
                }
                // A mismatched part is deleted, so the next attempt starts from offset 0.
                if (!ModCatalog.sha256(part).equals(hash)) {
                    Files.deleteIfExists(part);
                    throw new IOException("文件校验失败，请重试");
                }
                // The verified part becomes the cache object, and the target receives a copy while
                // the cache keeps its own file.
                Files.move(part, object, StandardCopyOption.REPLACE_EXISTING);
                Files.copy(object, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // A count of 1 removes the key, so inUse turns false only when the last concurrent
            // caller for this hash finishes.
            ACTIVE.computeIfPresent(hash, (key, count) -> count <= 1 ? null : count - 1);
        }
    }
}
