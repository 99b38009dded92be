/*
 * Tracks one file-preparation task for a room so a UI can show sizes, a rate-based time estimate
 * and the current file, and so the task can be cancelled. The worker thread calls attach, which
 * registers the room key and binds this object to the thread. The static helpers then find it
 * through a ThreadLocal and do nothing on threads without one. cancel may come from another
 * thread. close clears state only when called on the attaching thread.
 */
package cn.evnodex.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class DownloadProgress implements AutoCloseable {
    /** Estimated seconds above which preparation counts as long. */
    static volatile int longSyncSeconds = 600;
    private static final ThreadLocal<DownloadProgress> CURRENT = new ThreadLocal<>();
    private static final Set<String> ACTIVE = ConcurrentHashMap.newKeySet();
    final String roomKey;
    final long total;
    final long started = System.currentTimeMillis();
    volatile long completed;
    volatile long networkBytes;
    private volatile Closeable input;
    volatile String file = "准备文件";
    volatile boolean cancelled;
    private volatile Thread worker;
    private volatile double smoothedRate;
    private long sampleTime = started;
    private long sampleBytes;

    DownloadProgress(String roomKey, long total) {
        this.roomKey = roomKey;
        this.total = total;
    }

    /**
     * Holding the CachePolicy.class lock makes the check and the registration one step relative to
     * other code using that lock. A second task for the same room key fails before this object
     * becomes current.
     */
    void attach() throws IOException {
        synchronized (CachePolicy.class) {
            if (!ACTIVE.add(roomKey)) throw new IOException("此房间已有文件任务，请稍后重试");
            CURRENT.set(this);
            worker = Thread.currentThread();
        }
    }

    /**
     * Closing the registered input unblocks a read in progress, and the interrupt wakes a waiting
     * worker. The flag makes the worker's next check, file or advance call throw.
     */
    void cancel() {
        cancelled = true;
        Closeable stream = input;
        if (stream != null) try { stream.close(); } catch (IOException ignored) { }
        Thread thread = worker;
        if (thread != null) thread.interrupt();
    }

    static boolean inUse(String key) { return ACTIVE.contains(key); }

    static void check() throws IOException {
        DownloadProgress progress = CURRENT.get();
        if (progress != null && progress.cancelled) throw new IOException("cancelled");
    }

    static void file(String name) throws IOException {
        check();
        DownloadProgress p = CURRENT.get();
        if (p != null) p.file = name;
    }

    static void advance(long bytes) throws IOException {
        check();
        DownloadProgress p = CURRENT.get();
        if (p != null) p.completed += bytes;
    }

    /**
     * The rate is bytes per millisecond over windows of at least one second, blended as an
     * exponential average: a smoothed 1000 and a new 2000 give 1250. The first bytes to arrive
     * also switch the waiting label to the downloading one.
     */
    static void network(long bytes) {
        DownloadProgress p = CURRENT.get();
        if (p != null) {
            p.networkBytes += bytes;
            long now = System.currentTimeMillis();
            if (now - p.sampleTime >= 1_000L) {
                double rate = (double) (p.networkBytes - p.sampleBytes) / (now - p.sampleTime);
                p.smoothedRate = p.smoothedRate == 0 ? rate : p.smoothedRate * .75 + rate * .25;
                p.sampleBytes = p.networkBytes;
                p.sampleTime = now;
            }
            if (p.file.equals("正在等待同步")) p.file = "正在下载文件";
        }
    }

    static void input(Closeable stream) {
        DownloadProgress p = CURRENT.get();
        if (p != null) p.input = stream;
    }

    /**
     * Below 1 MiB the size shows as KB, below 1 GiB as MB, and otherwise as GB, each with one
     * decimal. For example, 1536 gives 1.5 KB and 3221225472 gives 3.0 GB.
     */
    static String size(long bytes) {
        return bytes < 1024 * 1024 ? String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
                : String.format(Locale.ROOT, "%.1f %s", bytes / (bytes >= 1L << 30 ? 1073741824.0 : 1048576.0),
                bytes >= 1L << 30 ? "GB" : "MB");
    }

    /**
     * Returns -1 until 64 KiB have arrived, 3 s have passed and a rate exists. With 60 MiB left at
     * 1048.576 bytes/ms the quotient is 60000 ms, so 60 s, which etaLabel rounds up to 1 minute.
     */
    long etaSeconds() {
        long elapsed = Math.max(1, System.currentTimeMillis() - started);
        if (networkBytes < 64 * 1024 || elapsed < 3_000 || smoothedRate <= 0) return -1;
        return (long) (Math.max(0, total - completed) / smoothedRate / 1000.0);
    }

    String etaLabel() {
        long seconds = etaSeconds();
        if (seconds < 0) return "正在估算时间";
        if (seconds < 60) return "预计不足1分钟";
        return "预计约" + ((seconds + 59) / 60) + "分钟";
    }

    String label() {
        return size(completed) + " / " + size(total) + " · " + etaLabel() + " · " + file;
    }

    boolean longPreparation() {
        return etaSeconds() > longSyncSeconds;
    }

    @Override public void close() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
            ACTIVE.remove(roomKey);
        }
    }
}
