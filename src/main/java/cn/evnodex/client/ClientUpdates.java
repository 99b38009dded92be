/*
 * Finds, downloads, checks and hands off self-updates for the mclink mod, with the install itself
 * done by a helper process started from the new jar. poll throttles background runs of check,
 * which caches a fully checked manifest in latest; available compares that against the running
 * version through newer. download streams the jar through bounded into a temporary file, and
 * validate checks hash, metadata, dependencies and conflicts. schedule writes install.plan,
 * launches the helper and waits for its helper.started marker. clearAbandoned and
 * installationStatus later read that plan and the receipt or error files to recover from or report
 * on the hand-off.
 */
package cn.evnodex.client;

import cn.evnodex.RuntimeEnvironment;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongConsumer;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

final class ClientUpdates {
    /**
     * validation holds a display label derived from validationStatus, not the raw manifest value;
     * hash is the lowercase hex SHA-256 and bytes the exact size that download and validate
     * enforce.
     */
    record Release(String version, String filename, String hash, long bytes,
                   String gameVersion, int protocol, String validation) {
    }

    /**
     * Redirects are never followed, so any 3xx answer to the manifest or jar request fails the
     * later status-200 checks.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * Volatile because the background thread started by poll writes latest and checkedAt while
     * other threads read them.
     */
    private static volatile Release latest;
    private static volatile long checkedAt;
    /**
     * Set by compareAndSet in poll and cleared in its finally, so at most one background check
     * runs at a time.
     */
    private static final AtomicBoolean polling = new AtomicBoolean();

    private ClientUpdates() {
    }

    /**
     * Throws NoSuchElementException if no mod with the id mclink is loaded.
     */
    static String currentVersion() {
        return FabricLoader.getInstance().getModContainer("mclink").orElseThrow()
                .getMetadata().getVersion().getFriendlyString();
    }

    /**
     * Compares the first three numeric parts; returns false when the running version is not plain
     * x.y.z (for example 1.2.3-beta), so such builds are never offered updates. Example: remote
     * 1.10.0 against local 1.9.5 gives 10 > 9, so true, where a string compare would say false.
     * Equal versions give false.
     */
    static boolean newer(String version) {
        var current = currentVersion();
        if (!current.matches("\\d+\\.\\d+\\.\\d+")) return false;
        var remote = version.split("\\.");
        var local = current.split("\\.");
        for (int i = 0; i < 3; i++) {
            int comparison = Integer.compare(Integer.parseInt(remote[i]), Integer.parseInt(local[i]));
            if (comparison != 0) return comparison > 0;
        }
        return false;
    }

    static Path directory() {
        return RoomEnvironment.root().resolve("updates");
    }

    static boolean available() {
        return latest != null && newer(latest.version());
    }

    static void poll() {
        // The 30-minute window (1,800,000 ms) is tested before the flag, and checkedAt is stamped
        // before the thread starts, so a failed check also waits the full window.
        if (System.currentTimeMillis() - checkedAt < 30 * 60_000 || !polling.compareAndSet(false, true)) return;
        checkedAt = System.currentTimeMillis();
        Thread.ofVirtual().start(() -> {
            try {
                // Failures are discarded here; latest keeps whatever it held before.
                check();
            } catch (Exception ignored) {
            } finally {
                polling.set(false);
            }
        });
    }

    /**
     * Unlike poll, this throws, so a caller can show the message to the user.
     */
    static Release check() throws Exception {
        var request = HttpRequest.newBuilder(URI.create("https://mclink.example/release.json" + RuntimeEnvironment.releaseQuery()))
                .timeout(Duration.ofSeconds(15)).GET().build();
        var response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // The 15-second limit covers the whole body read; try-with-resources closes the stream on
        // every path, which also stops the timer.
        try (var input = bounded(response.body(), 15_000)) {
            if (response.statusCode() == 404) throw new IOException("官网尚未发布 " + RuntimeEnvironment.label() + " 的兼容更新，请选择对应环境后重试");
            if (response.statusCode() != 200) throw new IOException("官网更新清单不可用（HTTP " + response.statusCode() + "），可稍后重试");
            // Reading one byte past the 8192 limit tells an exactly-8192-byte manifest (accepted)
            // from a larger one without reading the whole body.
            var raw = input.readNBytes(8193);
            if (raw.length > 8192) throw new IOException("更新清单过大");
            var data = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            // Runs on the parsed object before any field is read.
            ReleaseTrust.verify(data);
            var releaseVersion = data.get("version").getAsString();
            var filename = data.get("filename").getAsString();
            var hash = data.get("sha256").getAsString();
            var bytes = data.get("bytes").getAsLong();
            // Each version part is limited to 1–4 digits, so Integer.parseInt in newer cannot
            // overflow. The size cap 32L << 20 is 33,554,432 bytes.
            if (!releaseVersion.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
                    || !RuntimeEnvironment.releaseFilename(filename, releaseVersion)
                    || !hash.matches("[0-9a-f]{64}") || bytes < 1 || bytes > (32L << 20)) {
                throw new IOException("官网更新清单无效");
            }
            if (!data.has("gameVersion") || !data.has("protocolVersion")) {
                throw new IOException("请管理员更新官网发布清单，补充兼容性信息");
            }
            // validationStatus is optional; any value other than "verified", or its absence,
            // yields the preview label.
            var release = new Release(releaseVersion, filename, hash, bytes,
                    data.get("gameVersion").getAsString(), data.get("protocolVersion").getAsInt(),
                    data.has("validationStatus") && data.get("validationStatus").getAsString().equals("verified")
                            ? "已实机验收" : "预览版，待实机验收");
            // loader is read without a has() check; if it is missing, the resulting
            // RuntimeException is rewrapped below as a malformed manifest.
            if (!release.gameVersion().equals(RuntimeEnvironment.gameVersion()) || release.protocol() != RuntimeEnvironment.PROTOCOL
                    || !data.get("loader").getAsString().equals(RuntimeEnvironment.loader())) {
                throw new IOException("此更新与当前 " + RuntimeEnvironment.label() + " / 联机协议不兼容");
            }
            // latest changes only after every check passes, so an invalid or incompatible manifest
            // never replaces an earlier good one.
            latest = release;
            checkedAt = System.currentTimeMillis();
            return release;
        } catch (RuntimeException error) {
            // Gson parse and type errors and missing-field NullPointerExceptions all land here;
            // IOExceptions thrown above pass through unchanged.
            throw new IOException("官网更新清单格式无效，请管理员重新发布", error);
        }
    }

    // Wraps the stream so that reads fail once the given time has elapsed.
    static InputStream bounded(InputStream source, long milliseconds) {
        var expired = new AtomicBoolean();
        // The deadline runs from creation for the life of the stream, not per read. Closing source
        // from this thread unblocks a read that is waiting on the network.
        var timer = Thread.ofVirtual().start(() -> {
            try {
                Thread.sleep(milliseconds);
                expired.set(true);
                source.close();
            } catch (InterruptedException cancelled) {
                Thread.currentThread().interrupt();
            } catch (IOException ignored) {
            }
        });
        return new FilterInputStream(source) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    int count = super.read(b, off, len);
                    // Also checked after a read that succeeds, since the timer may close the
                    // source just as data arrives.
                    if (expired.get()) throw new IOException("更新文件读取超时，请检查网络并重试");
                    return count;
                } catch (IOException e) {
                    // A read that fails because the timer closed the source gets the timeout
                    // message; other IO errors are rethrown unchanged.
                    if (expired.get()) throw new IOException("更新文件读取超时，请检查网络并重试", e);
                    throw e;
                }
            }

            @Override
            public void close() throws IOException {
                // Interrupting the sleeping timer takes its InterruptedException path, which never
                // sets expired or closes the source.
                timer.interrupt();
                super.close();
            }
        };
    }

    static Path download(Release release, LongConsumer progress) throws Exception {
        Files.createDirectories(directory());
        // Refuses an updates directory that is a symbolic link.
        if (Files.isSymbolicLink(directory())) throw new IOException("更新目录不支持链接");
        var output = directory().resolve(release.filename());
        // Reuses an earlier download whose size and hash already match, but still runs validate,
        // since revocation or installed mods may have changed since. Progress jumps straight to
        // the full size.
        if (Files.isRegularFile(output, LinkOption.NOFOLLOW_LINKS) && Files.size(output) == release.bytes()
                && ModCatalog.sha256(output).equals(release.hash())) {
            validate(output, release);
            progress.accept(release.bytes());
            return output;
        }
        // Created inside the updates directory so the move below stays within one directory.
        var temporary = Files.createTempFile(directory(), "download-", ".part");
        try {
            var request = HttpRequest.newBuilder(URI.create("https://mclink.example/downloads/" + release.filename()))
                    .timeout(Duration.ofMinutes(10)).GET().build();
            var response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // A 180-second whole-body deadline applies on top of the 10-minute request timeout.
            try (var input = bounded(response.body(), 180_000); var write = Files.newOutputStream(temporary)) {
                if (response.statusCode() != 200) throw new IOException("下载失败（HTTP " + response.statusCode() + "）");
                long total = 0;
                var data = new byte[64 * 1024];
                int read;
                while ((read = input.read(data)) >= 0) {
                    // Lets the caller cancel by interrupting the thread; the finally block then
                    // removes the partial file.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    total += read;
                    // Stops as soon as the stream goes past the declared size instead of writing
                    // it all first.
                    if (total > release.bytes()) throw new IOException("下载文件大小不符");
                    write.write(data, 0, read);
                    progress.accept(total);
                }
                // A stream that ends early is rejected even though every chunk was within bounds.
                if (total != release.bytes()) throw new IOException("下载不完整，请重试");
            }
            validate(temporary, release);
            // REPLACE_EXISTING overwrites a stale file that failed the reuse check above.
            Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING);
            return output;
        } finally {
            // After a successful move the temporary path is gone and this does nothing; on any
            // failure it removes the partial download.
            Files.deleteIfExists(temporary);
        }
    }

    private static void validate(Path jar, Release release) throws IOException {
        // Revocation is checked before the hash, so a revoked build fails even when its bytes
        // match.
        ReleaseTrust.checkRevoked(release.hash());
        if (!ModCatalog.sha256(jar).equals(release.hash())) throw new IOException("更新 SHA-256 校验失败");
        var metadata = ModCatalog.readMetadata(jar);
        // The || chain runs left to right, so the has and isJsonObject tests guard the getAs calls
        // after them. The minecraft entry must be a single string here, even though matches would
        // accept an array.
        if (metadata == null || !metadata.has("id") || !metadata.has("version") || !metadata.has("depends")
                || !metadata.get("depends").isJsonObject() || !metadata.getAsJsonObject("depends").has("minecraft")
                || !metadata.getAsJsonObject("depends").get("minecraft").isJsonPrimitive()
                || !metadata.get("id").getAsString().equals("mclink")
                || !metadata.get("version").getAsString().equals(release.version())
                || !matches(metadata.getAsJsonObject("depends").get("minecraft"), FabricLoader.getInstance()
                .getModContainer("minecraft").orElseThrow().getMetadata().getVersion())) {
            throw new IOException("更新 JAR 的版本或模组信息不符");
        }
        // Every depends entry is checked, minecraft again included. "java" is compared with the
        // running feature version; any other key must name a loaded mod, or the update is refused.
        for (var requirement : metadata.getAsJsonObject("depends").entrySet()) {
            var installed = requirement.getKey().equals("java") ? javaVersion() : FabricLoader.getInstance()
                    .getModContainer(requirement.getKey()).map(container -> container.getMetadata().getVersion()).orElse(null);
            if (installed == null || !matches(requirement.getValue(), installed)) {
                throw new IOException("此更新需要调整 " + requirement.getKey() + "；请在 PCL 更新游戏环境后重试");
            }
        }
        // A breaks entry blocks the update only when that mod is installed and its version matches
        // the declared range.
        if (metadata.has("breaks")) {
            for (var conflict : metadata.getAsJsonObject("breaks").entrySet()) {
                var installed = FabricLoader.getInstance().getModContainer(conflict.getKey())
                        .map(container -> container.getMetadata().getVersion()).orElse(null);
                if (installed != null && matches(conflict.getValue(), installed)) {
                    throw new IOException("此更新与已安装的 " + conflict.getKey() + " 冲突，请先调整游戏环境");
                }
            }
        }
        // schedule launches the helper class from a copy of this jar, so a jar without it cannot
        // install itself.
        try (var zip = new ZipFile(jar.toFile())) {
            if (zip.getEntry("cn/evnodex/client/ClientUpdateHelper.class") == null) {
                throw new IOException("此版本不支持内置更新安装");
            }
        }
    }

    private static Version javaVersion() throws IOException {
        try {
            // Uses only the feature number; on Java 21 the version parsed is "21".
            return Version.parse(Integer.toString(Runtime.version().feature()));
        } catch (Exception e) {
            throw new IOException("无法读取 Java 版本", e);
        }
    }

    private static boolean matches(JsonElement requirement, Version installed) throws IOException {
        try {
            // An array is satisfied if any single predicate matches; an empty array never matches.
            if (requirement.isJsonArray()) {
                for (var option : requirement.getAsJsonArray()) {
                    if (VersionPredicate.parse(option.getAsString()).test(installed)) return true;
                }
                return false;
            }
            return VersionPredicate.parse(requirement.getAsString()).test(installed);
        } catch (Exception e) {
            throw new IOException("更新文件的依赖声明无效", e);
        }
    }

    static void requireIdle() throws IOException {
        if (EvnoDexClient.hosted() != null || EvnoDexClient.joinedRoom() != null) {
            throw new IOException("请先关闭或退出联机房间，再安装 mclink 更新");
        }
        // A pending join blocks the update.
        if (Files.isRegularFile(PendingJoin.path())) {
            throw new IOException("有待续入房间，请先完成或取消续入再更新");
        }
        if (Files.isDirectory(RoomEnvironment.root())) {
            try (var rooms = Files.list(RoomEnvironment.root())) {
                // The updates directory sits under the same root, so a leftover update
                // install.plan there also trips this check.
                for (var room : rooms.toList()) {
                    if (Files.exists(room.resolve("install.plan")) || Files.exists(room.resolve("install.journal"))) {
                        throw new IOException("有待完成的房间安装，请先到资源与备份处理");
                    }
                }
            }
        }
    }

    static boolean pending() {
        return Files.exists(directory().resolve("install.plan"));
    }

    /**
     * True when the running jar's file name doesn't fit the release naming scheme for the current
     * version; false if the jar can't be located.
     */
    static boolean filenameNeedsUpdate() {
        try {
            return !RuntimeEnvironment.releaseFilename(
                    ModInstaller.locateSelf(ModCatalog.modsDir()).getFileName().toString(), currentVersion());
        } catch (IOException ignored) {
            return false;
        }
    }

    static void clearAbandoned() throws Exception {
        // Holds the same lock as schedule, so a plan is never cleared while one is being written.
        synchronized (ModInstaller.class) {
            var dir = directory();
            var helperStarted = dir.resolve("helper.started");
            var plan = dir.resolve("install.plan");
            // No plan means nothing to clear, and this returns without error.
            if (!Files.isRegularFile(plan, LinkOption.NOFOLLOW_LINKS)) return;
            if (Files.isRegularFile(helperStarted)) {
                // A marker that isn't a number throws NumberFormatException, which this method
                // passes on.
                var pid = Long.parseLong(Files.readString(helperStarted).strip());
                if (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
                    throw new IOException("更新助手仍在运行，请等待其完成");
                }
            }
            try (var input = new DataInputStream(Files.newInputStream(plan))) {
                int magic = input.readInt();
                // Plan files carry the "MCU1" or "MCU2" header
                if (magic != 0x4d435531 && magic != 0x4d435532) throw new IOException("更新计划损坏，请查看更新日志");
                // The plan layout matches what schedule writes: header, target jar, staged path
                // (skipped here), old hash, new hash.
                var target = Path.of(input.readUTF()).toAbsolutePath().normalize();
                input.readUTF();
                var recordedOld = input.readUTF();
                var recordedNew = input.readUTF();
                if (!target.equals(ModInstaller.locateSelf(ModCatalog.modsDir()))) {
                    throw new IOException("此任务属于其他游戏目录，请查看日志");
                }
                var actual = ModCatalog.sha256(target);
                // The plan is dropped only when the target still holds exactly the old or exactly
                // the new jar, meaning the helper either never replaced it or finished.
                if (!actual.equals(recordedOld) && !actual.equals(recordedNew)) {
                    throw new IOException("本地 JAR 已变化，请先查看更新日志");
                }
            }
            // The plan goes first, so a failure here leaves a plan that pending still reports.
            Files.delete(plan);
            Files.deleteIfExists(helperStarted);
        }
    }

    static void schedule(Release release, Path staged) throws Exception {
        synchronized (ModInstaller.class) {
            // Checks are ordered so nothing is written to disk until the game is idle, the staged
            // jar passes validate and the mods directory is unchanged.
            requireIdle();
            validate(staged, release);
            if (!ModInstaller.runtimeFilesUnchanged()) {
                throw new IOException("mods 目录已变化，请先重开游戏后更新");
            }
            var self = ModInstaller.locateSelf(ModCatalog.modsDir());
            var dir = directory();
            Files.createDirectories(dir);
            var helper = dir.resolve("helper-runtime.jar");
            var plan = dir.resolve("install.plan");
            // The helper runs from its own copy, not from the staged file whose path goes into the
            // plan.
            Files.copy(staged, helper, StandardCopyOption.REPLACE_EXISTING);
            var newJar = self.resolveSibling(release.filename());
            // An existing file with the new name blocks the install unless it is the current jar
            // itself or already has the release hash.
            if (!newJar.equals(self) && Files.exists(newJar)
                    && !ModCatalog.sha256(newJar).equals(release.hash())) {
                throw new IOException("新版文件名已被其他文件占用，请先检查 mods 目录");
            }
            // writeUTF limits each path or hash to 65,535 encoded bytes.
            try (var output = new DataOutputStream(Files.newOutputStream(plan))) {
                output.writeInt(0x4d435532);
                output.writeUTF(self.toString());
                output.writeUTF(staged.toString());
                output.writeUTF(ModCatalog.sha256(self));
                output.writeUTF(release.hash());
            }
            var helperStarted = dir.resolve("helper.started");
            // Stale marker and error files are removed first, so the loop below only sees a marker
            // from this launch and installationStatus doesn't report an old failure.
            Files.deleteIfExists(helperStarted);
            Files.deleteIfExists(dir.resolve("update-error.txt"));
            // On Windows javaw is used, the launcher that opens no console window.
            var java = Path.of(System.getProperty("java.home"), "bin",
                    System.getProperty("os.name").toLowerCase().contains("win") ? "javaw.exe" : "java");
            Process helperProcess = null;
            try {
                // The helper gets this process's pid and the plan path; its stdout and stderr both
                // go to update.log.
                helperProcess = new ProcessBuilder(java.toString(), "-cp", helper.toString(),
                        ClientUpdateHelper.class.getName(), Long.toString(ProcessHandle.current().pid()), plan.toString())
                        .redirectErrorStream(true).redirectOutput(dir.resolve("update.log").toFile()).start();
                // Waits up to 5 seconds (5,000,000,000 ns), checking every 50 ms, for the helper
                // to write helper.started; it fails sooner if the helper exits.
                long deadline = System.nanoTime() + 5_000_000_000L;
                while (!Files.isRegularFile(helperStarted)) {
                    if (!helperProcess.isAlive() || System.nanoTime() > deadline) {
                        throw new IOException("更新助手未就绪，游戏尚未关闭；请查看更新日志");
                    }
                    Thread.sleep(50);
                }
            } catch (Exception error) {
                // On any failure the helper is stopped and the plan deleted, so pending and
                // clearAbandoned see no unfinished install; helper-runtime.jar stays.
                if (helperProcess != null) helperProcess.destroy();
                Files.deleteIfExists(plan);
                throw error;
            }
        }
    }

    static String installationStatus() {
        try {
            var dir = directory();
            var failure = dir.resolve("update-error.txt");
            var receipt = dir.resolve("update-success.txt");
            // The error file outranks a pending plan, and both outrank the success receipt.
            if (Files.isRegularFile(failure)) {
                var message = Files.readString(failure);
                // The message is shown up to 180 characters.
                return "上次安装失败：" + message.substring(0, Math.min(180, message.length()));
            }
            if (pending()) return "上次安装尚未完成，请等待助手或处理中断任务";
            // An empty string means there is nothing to report; a receipt over 8192 bytes is
            // ignored.
            if (!Files.isRegularFile(receipt) || Files.size(receipt) > 8192) return "";
            var record = Files.readAllLines(receipt);
            if (record.size() < 2) return "";
            // The receipt's first line is the jar hash and its second the installed path.
            var installed = Path.of(record.get(1)).toAbsolutePath().normalize();
            // The installed jar must sit directly in the mods directory, exist and still match the
            // recorded hash.
            if (!installed.getParent().equals(ModCatalog.modsDir().toAbsolutePath().normalize())
                    || !Files.isRegularFile(installed) || !record.getFirst().equals(ModCatalog.sha256(installed))) {
                return "上次安装结果与当前文件不符，请重新检查";
            }
            var metadata = ModCatalog.readMetadata(installed);
            var installedVersion = metadata.get("version").getAsString();
            // A mismatch means the new jar is in place but the game is still running the old one.
            if (!installedVersion.equals(currentVersion())) {
                return "已安装 v" + installedVersion + "，当前游戏仍运行 v" + currentVersion() + "，请从 PCL 重开";
            }
            return "已核对安装成功：v" + installedVersion + " · " + installed.getFileName();
        } catch (Exception invalid) {
            // Any failure, such as unreadable metadata or a missing version field, ends here with
            // one generic message.
            return "上次安装记录无法核对，请查看更新日志";
        }
    }

}
