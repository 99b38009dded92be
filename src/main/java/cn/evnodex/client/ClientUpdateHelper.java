/*
 * Replaces the installed mod jar in a mods folder with a staged, hash-checked download once the
 * game process has exited, running as its own process with the game PID and a binary plan file as
 * arguments. main validates the plan through readPlan and records its own PID in helper.started.
 * It then waits for the game to exit and holds an exclusive lock on update.lock while install does
 * the work. install moves the old jar into a timestamped backup folder beside the plan, puts the
 * new jar into mods, checks both SHA-256 values, and moves the backup back if any step fails. The
 * outcome is left in update-success.txt or update-error.txt in the plan's directory.
 */
package cn.evnodex.client;

import static cn.evnodex.client.ModInstallHelper.atomicCopy;
import static cn.evnodex.client.ModInstallHelper.sha256;
import static cn.evnodex.client.ModInstallHelper.unsafe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.locks.LockSupport;

// Runs in its own JVM from updates/helper-runtime.jar: JDK classes only.
public final class ClientUpdateHelper {
    /**
     * dir is the plan file's directory and holds the lock, marker files and backups; staged must
     * sit in that same directory; both hashes are 64 lowercase hex digits, as readPlan enforces.
     */
    private record Plan(Path dir, Path target, Path staged, String oldHash, String newHash) {
    }

    private ClientUpdateHelper() {
    }

    public static void main(String[] args) throws Exception {
        // Argument order is fixed: first the game PID, then the plan file path.
        if (args.length != 2) throw new IllegalArgumentException("Expected game PID and update plan");
        long gamePid = Long.parseLong(args[0]);
        // Normalized so that getParent and the same-directory check in readPlan compare plain
        // absolute paths.
        Path planFile = Path.of(args[1]).toAbsolutePath().normalize();
        Path dir = planFile.getParent();
        Plan plan = null;
        try {
            plan = readPlan(planFile);
            // clearAbandoned reads this as the PID of a helper that may still be running
            Files.writeString(dir.resolve("helper.started"), Long.toString(ProcessHandle.current().pid()),
                    StandardCharsets.US_ASCII);
            System.out.println("等待游戏退出（PID " + gamePid + "）…");
            // When no process has that PID, ProcessHandle.of is empty and the helper goes on at
            // once.
            ProcessHandle.of(gamePid).ifPresent(process -> process.onExit().join());
            // A short fixed pause after exit lets the game's file handles go before the jar is
            // touched; move still retries if the jar stays locked.
            Thread.sleep(700);
            // tryLock returns null instead of blocking when another process holds the lock, so a
            // second helper fails at once; closing the resources releases the lock.
            try (FileChannel channel = FileChannel.open(dir.resolve("update.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = channel.tryLock()) {
                if (lock == null) throw new IOException("另一个更新助手正在运行");
                Path installed = install(plan);
                // Two lines: the new hash, then the installed jar's path.
                Files.writeString(dir.resolve("update-success.txt"), plan.newHash() + "\n" + installed + "\n",
                        StandardCharsets.UTF_8);
                // A stale error from an earlier run is removed so only this run's outcome remains.
                Files.deleteIfExists(dir.resolve("update-error.txt"));
                System.out.println("mclink 更新已安装：" + installed + "。请从 PCL 手动重新打开游戏。");
            }
        } catch (Exception error) {
            // A plain IOException already carries finished Chinese text and is written verbatim;
            // subclasses and other exceptions get a prefix plus toString so their type shows.
            String text = error.getClass() == IOException.class ? error.getMessage() : "更新安装出错：" + error;
            Files.writeString(dir.resolve("update-error.txt"), text, StandardCharsets.UTF_8);
            throw error;
        } finally {
            // Only a plan that passed readPlan is consumed; on success or failure it is deleted,
            // so a failed install is not retried with the same plan, while a rejected plan file
            // stays where it is.
            if (plan != null) {
                Files.deleteIfExists(planFile);
                Files.deleteIfExists(dir.resolve("helper.started"));
            }
        }
    }

    /**
     * Layout: a four-byte magic int, then four strings read by readUTF (each with a two-byte
     * length prefix): target, staged, old hash, new hash.
     */
    private static Plan readPlan(Path planFile) throws IOException {
        try (DataInputStream input = new DataInputStream(Files.newInputStream(planFile))) {
            // "MCU1" and "MCU2" plans share the same four fields
            int magic = input.readInt();
            if (magic != 0x4d435531 && magic != 0x4d435532) throw new IOException("更新计划损坏，已取消更新");
            Path target = Path.of(input.readUTF()).toAbsolutePath().normalize();
            Path staged = Path.of(input.readUTF()).toAbsolutePath().normalize();
            String oldHash = input.readUTF();
            String newHash = input.readUTF();
            Path mods = target.getParent();
            String name = staged.getFileName().toString();
            // Accepted only if the target is a .jar directly inside a folder named mods, the
            // staged name is a .jar of at most 240 characters with no leading dot or separator in
            // the plan's own directory, both hashes are lowercase hex, the second magic value has
            // no trailing bytes, and unsafe rejects neither the plan file nor the target.
            if (mods == null || mods.getFileName() == null || !"mods".equals(mods.getFileName().toString())
                    || !target.getFileName().toString().endsWith(".jar")
                    || !planFile.getParent().equals(staged.getParent()) || !name.endsWith(".jar")
                    || name.startsWith(".") || name.length() > 240 || name.contains("/") || name.contains("\\")
                    || !oldHash.matches("[0-9a-f]{64}") || !newHash.matches("[0-9a-f]{64}")
                    || (magic == 0x4d435532 && input.read() != -1) || unsafe(planFile) || unsafe(target))
                throw new IOException("更新计划中的路径、链接或校验值无效，已取消更新");
            return new Plan(planFile.getParent(), target, staged, oldHash, newHash);
        }
    }

    private static Path install(Plan plan) throws IOException {
        Path target = plan.target();
        // The new jar takes the staged file's name inside the target's folder, so a renamed
        // release replaces the old jar under its new name.
        Path newJar = target.resolveSibling(plan.staged().getFileName());
        if (unsafe(target) || unsafe(newJar) || unsafe(plan.staged()))
            throw new IOException("mods 或更新目录包含链接，未做任何修改");
        // The staged file is hashed again here, since it could have changed since the plan was
        // written.
        if (!Files.isRegularFile(plan.staged()) || !sha256(plan.staged()).equals(plan.newHash()))
            throw new IOException("下载的新版 JAR 已变化，未做任何修改");
        boolean hasTarget = Files.isRegularFile(target);
        boolean ready = Files.isRegularFile(newJar) && sha256(newJar).equals(plan.newHash());
        // Covers a repeated run: if an earlier run already moved the old jar away and placed the
        // new one, target is gone and ready is true, so nothing is touched; with equal names the
        // target itself already holds the new version.
        if (ready && (!hasTarget || newJar.equals(target))) return newJar; // installed by an earlier run
        if (!hasTarget) throw new IOException("找不到当前 mclink JAR，未做任何修改");
        if (!sha256(target).equals(plan.oldHash())) throw new IOException("当前 mclink JAR 已变化，未做任何修改");
        // Refuses to overwrite an unrelated file that holds the new name; when the names match,
        // that file is the old jar and it is moved away below.
        if (!ready && !newJar.equals(target) && Files.exists(newJar))
            throw new IOException("新版文件名已被其他文件占用，未做任何修改");
        // The old jar leaves mods so that only one mclink jar remains; its backup is kept
        Path backups = plan.dir().resolve("backup");
        Files.createDirectories(backups);
        // Millisecond precision gives each backup its own name; an existing one is refused rather
        // than overwritten.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"));
        Path backup = backups.resolve(stamp + "-" + target.getFileName());
        if (unsafe(backups) || Files.exists(backup)) throw new IOException("备份位置不可用，未做任何修改");
        // From this move onward, any failure is rolled back by moving the backup into place again.
        move(target, backup);
        boolean copied = false;
        try {
            if (!sha256(backup).equals(plan.oldHash())) throw new IOException("旧版备份校验失败");
            // When ready, the new jar is already in mods and no copy is made.
            if (!ready) {
                atomicCopy(plan.staged(), newJar);
                // copied records that this run created newJar, so rollback deletes only a file it
                // made itself.
                copied = true;
            }
            if (!sha256(newJar).equals(plan.newHash())) throw new IOException("新版安装后校验失败");
            System.out.println("旧版已备份到 " + backup);
            return newJar;
        } catch (Exception error) {
            String reason = error.getClass() == IOException.class ? error.getMessage() : error.toString();
            IOException failure = new IOException("替换失败，已恢复旧版：" + reason, error);
            try {
                // newJar is removed before the backup returns, because the two can share a name
                // and move refuses an existing target.
                if (copied) Files.deleteIfExists(newJar);
                move(backup, target);
            } catch (IOException rollback) {
                // If restoring fails, the message names the backup path for a manual restore; the
                // install error stays the cause and the rollback error is attached as suppressed.
                failure = new IOException("替换失败且未能恢复旧版，请手动把备份放回 mods：" + backup, error);
                failure.addSuppressed(rollback);
            }
            try {
                // Best-effort removal of a partial-copy file with this name; a failure here is
                // ignored so that the failure above is the one thrown.
                Files.deleteIfExists(newJar.resolveSibling(".mclink-copy-" + newJar.getFileName() + ".part"));
            } catch (IOException ignored) {
            }
            throw failure;
        }
    }

    // Windows may keep the game's jar locked for a moment after exit.
    private static void move(Path source, Path target) throws IOException {
        // Up to 20 attempts, 250 ms apart (about 4.75 s of waiting); an existing destination or a
        // missing source fails at once, and other IOExceptions such as a held lock are retried.
        for (int attempt = 1; ; attempt++) {
            try {
                Files.move(source, target);
                return;
            } catch (FileAlreadyExistsException | NoSuchFileException fatal) {
                throw fatal;
            } catch (IOException busy) {
                if (attempt >= 20) throw busy;
                LockSupport.parkNanos(250_000_000L);
            }
        }
    }
}
