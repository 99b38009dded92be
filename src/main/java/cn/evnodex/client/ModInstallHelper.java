/*
 * Runs as a separate process that swaps the jars in a game's mods directory according to a binary
 * install plan, keeping a journal so that an interrupted run can be undone later. main either
 * waits for a process and calls recover on a journal, or reads and checks a plan, waits for the
 * game process to exit, takes a file lock under the plan root and calls install. install verifies
 * the room jars and captures the current settings. It then moves conflicting jars into a
 * timestamped history folder, copies the room jars in, applies settings and rewrites the marker
 * files, and undoes these steps in reverse if any of them fails. recover reads the same journal
 * properties to restore the earlier state, and sha256 and unsafe back the checks in every step.
 */
package cn.evnodex.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class ModInstallHelper {
    /**
     * A room jar that already sits in the room's mods folder, paired with the lowercase hex
     * SHA-256 it must still match when it is installed.
     */
    private record Source(Path path, String sha256) {
    }

    /**
     * Values read from the plan file in this order; roomKey names the target folder under root,
     * sourceKey and beforeKey name other folders there, and beforeKey may be empty.
     */
    private record Plan(Path modsDir, Path root, String roomKey, Path self, Path pending, List<Source> files,
            String sourceKey, String beforeKey) {
    }

    private ModInstallHelper() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("--recover")) {
            // If no process has this PID, the Optional is empty and recovery starts after the
            // fixed pause without waiting.
            ProcessHandle.of(Long.parseLong(args[1])).ifPresent(process -> process.onExit().join());
            Thread.sleep(700);
            recover(Path.of(args[2]).toAbsolutePath().normalize());
            return;
        }
        // With two arguments, recovery runs at once without waiting for any process.
        if (args.length == 2 && args[0].equals("--recover")) {
            recover(Path.of(args[1]).toAbsolutePath().normalize());
            return;
        }
        // The install form is exactly the game PID followed by the plan path.
        if (args.length != 2) throw new IllegalArgumentException("Expected game PID and install plan");
        Path planFile = Path.of(args[1]).toAbsolutePath().normalize();
        Plan plan = readPlan(planFile);
        long gamePid = Long.parseLong(args[0]);
        // Written next to the plan before waiting for the game; the finally block removes it
        // together with the plan, whatever the outcome.
        Files.writeString(planFile.getParent().resolve("helper.started"), "ready", StandardCharsets.US_ASCII);
        ProcessHandle.of(gamePid).ifPresent(process -> process.onExit().join());
        Thread.sleep(700);
        // tryLock returns null instead of blocking when another process holds install.lock;
        // try-with-resources releases the lock and closes the channel after install returns or
        // throws.
        try (FileChannel channel = FileChannel.open(plan.root().resolve("install.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = channel.tryLock()) {
            if (lock == null) throw new IOException("Another mclink installer is running");
            install(plan);
        } catch (Exception error) {
            // The error text is written beside the plan and the exception is rethrown, so the
            // process still ends with a failure.
            Files.writeString(planFile.getParent().resolve("install-error.txt"), error.toString(),
                    StandardCharsets.UTF_8);
            throw error;
        } finally {
            // Deleting the plan in finally means a plan is used at most once, even after a failed
            // install.
            Files.deleteIfExists(planFile);
            Files.deleteIfExists(planFile.getParent().resolve("helper.started"));
        }
        System.out.println("模组安装完成。请从 PCL 手动打开原来的 Fabric 版本，mclink 会继续加入房间。");
    }

    /**
     * Expects a big-endian int magic, then length-prefixed UTF-8 strings for modsDir, root, key,
     * self and pending, an int count, count path/hash pairs, sourceKey and beforeKey, and then end
     * of file.
     */
    private static Plan readPlan(Path planFile) throws IOException {
        try (DataInputStream input = new DataInputStream(Files.newInputStream(planFile))) {
            // Plan file header magic
            if (input.readInt() != ModInstaller.PLAN_MAGIC) throw new IOException("Invalid install plan");
            Path modsDir = Path.of(read(input)).toAbsolutePath().normalize();
            Path root = Path.of(read(input)).toAbsolutePath().normalize();
            String key = read(input);
            Path self = Path.of(read(input)).toAbsolutePath().normalize();
            Path pending = Path.of(read(input)).toAbsolutePath().normalize();
            // The plan file itself must sit in root/key, key must be 24 lowercase hex digits, the
            // mods folder must be named mods, self must be an existing jar, and pending must sit
            // beside root.
            if (!key.matches("[0-9a-f]{24}") || !planFile.getParent().equals(root.resolve(key))
                    || !"mods".equals(modsDir.getFileName().toString()) || !Files.isRegularFile(self)
                    || !self.getFileName().toString().endsWith(".jar")
                    || !pending.getParent().equals(root.getParent()))
                throw new IOException("Install paths do not match the game directory");
            // The game directory is two levels above root; for example root /g/a/b gives original
            // /g, so modsDir must be exactly /g/mods.
            Path original = root.getParent().getParent();
            Path expected = original.resolve("mods");
            if (!modsDir.equals(expected) || unsafe(modsDir) || unsafe(root) || unsafe(self)
                    || !pending.getFileName().toString().equals("mclink-pending-join.json"))
                throw new IOException("Invalid original game directory");
            int count = input.readInt();
            // Negative counts and counts above 8192 are rejected before any entry is read.
            if (count < 0 || count > 8192) throw new IOException("Invalid mod count");
            List<Source> files = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Path path = Path.of(read(input)).toAbsolutePath().normalize();
                String hash = read(input);
                // Each room jar must lie directly in root/key/mods, end in .jar, have a name of at
                // most 240 characters, carry a 64-digit lowercase hex hash, exist as a regular
                // file and have no symlink anywhere in its path.
                if (!path.getParent().equals(root.resolve(key).resolve("mods"))
                        || !path.getFileName().toString().endsWith(".jar")
                        || path.getFileName().toString().length() > 240
                        || !hash.matches("[0-9a-f]{64}") || !Files.isRegularFile(path) || unsafe(path))
                    throw new IOException("Invalid room mod path");
                files.add(new Source(path, hash));
            }
            String sourceKey = read(input);
            String beforeKey = read(input);
            // sourceKey is always required, while a non-empty beforeKey must name a folder that
            // holds before-join.snapshot.
            if (!sourceKey.matches("[0-9a-f]{24}")
                    || (!beforeKey.isEmpty() && (!beforeKey.matches("[0-9a-f]{24}")
                    || !Files.isRegularFile(root.resolve(beforeKey).resolve("before-join.snapshot")))))
                throw new IOException("Invalid settings environment");
            // Any byte left after beforeKey makes the whole plan invalid.
            if (input.read() != -1) throw new IOException("Unexpected install plan data");
            return new Plan(modsDir, root, key, self, pending, List.copyOf(files), sourceKey, beforeKey);
        }
    }

    private static String read(DataInputStream input) throws IOException {
        // DataInputStream reads a big-endian length, which is limited to 0 through 1,000,000
        // bytes.
        int length = input.readInt();
        if (length < 0 || length > 1_000_000) throw new IOException("Invalid plan string");
        byte[] bytes = input.readNBytes(length);
        // readNBytes returns fewer bytes only at end of stream, so a short result means the plan
        // was cut off.
        if (bytes.length != length) throw new IOException("Incomplete install plan");
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void install(Plan plan) throws IOException {
        Files.createDirectories(plan.modsDir());
        for (Source source : plan.files()) {
            // Every room jar is hashed again just before use, so a file that changed or became a
            // symlink after download stops the install before anything is touched.
            if (Files.isSymbolicLink(source.path()) || !sha256(source.path()).equals(source.sha256()))
                throw new IOException("Room mod changed after download: " + source.path().getFileName());
        }
        // The millisecond timestamp names the history folder that receives this run's backups and
        // settings capture.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"));
        Path activeMarker = plan.root().resolve("active-room.txt");
        // The old marker contents are kept so that both rollback and recover can rewrite them or
        // delete markers that did not exist before.
        boolean hadMarker = Files.isRegularFile(activeMarker);
        String previousMarker = hadMarker ? Files.readString(activeMarker, StandardCharsets.US_ASCII).trim() : "";
        Path directoryMarker = plan.root().resolve("active-mods-directory.txt");
        boolean hadDirectory = Files.isRegularFile(directoryMarker);
        String previousDirectory = hadDirectory ? Files.readString(directoryMarker) : "";
        Path history = plan.root().resolve(plan.roomKey()).resolve("history").resolve(stamp);
        Files.createDirectories(history);
        Path game = plan.modsDir().getParent();
        Path targetSettings = plan.root().resolve(plan.roomKey());
        // A restore point is the base key or any room folder holding before-join.snapshot;
        // settingsId stays null, and no settings are applied, only when the source and target room
        // are the same and this is not a restore point.
        boolean restorePoint = plan.roomKey().equals(ModInstaller.BASE_KEY)
                || Files.isRegularFile(targetSettings.resolve("before-join.snapshot"));
        String settingsId = plan.sourceKey().equals(plan.roomKey()) && !restorePoint
                ? null : LocalModSettings.snapshotId(targetSettings);
        // Current settings are captured into history before any file changes; the returned value
        // is stored in the journal for later rollback.
        String settingsBackup = LocalModSettings.capture(game, history);
        LocalModSettings.rememberOutgoing(history, settingsBackup, plan.root(), plan.sourceKey());
        LocalModSettings.finalizeBefore(history, settingsBackup, plan.root(), plan.beforeKey());
        Path journal = plan.root().resolve(plan.roomKey()).resolve("install.journal");
        // An existing journal means an earlier run stopped part-way, and installing on top of it
        // would lose the record recover needs.
        if (Files.exists(journal))
            throw new IOException("An unfinished install must be recovered first: " + journal);
        Properties transaction = new Properties();
        transaction.setProperty("root", plan.root().toString());
        transaction.setProperty("mods", plan.modsDir().toString());
        transaction.setProperty("history", history.toString());
        transaction.setProperty("previous", previousMarker);
        transaction.setProperty("hadMarker", Boolean.toString(hadMarker));
        transaction.setProperty("mode", "shared-mods-v1");
        transaction.setProperty("hadDirectory", Boolean.toString(hadDirectory));
        transaction.setProperty("previousDirectory", previousDirectory);
        // The state stays prepared until every step has succeeded; recover undoes any journal that
        // is not committed.
        transaction.setProperty("state", "prepared");
        transaction.setProperty("settingsBackup", settingsBackup);
        if (settingsId != null) transaction.setProperty("settingsTarget", settingsId);
        Map<String, Source> wanted = new LinkedHashMap<>();
        for (Source source : plan.files()) {
            // Keying by hash makes two room jars with identical content an error, and a room jar
            // named like the running mclink jar is refused.
            if (wanted.putIfAbsent(source.sha256(), source) != null)
                throw new IOException("Duplicate room mod content");
            if (source.path().getFileName().equals(plan.self().getFileName()))
                throw new IOException("Room mod filename conflicts with mclink");
        }
        List<Path> toMove = new ArrayList<>();
        // Each existing jar other than mclink's is hashed; a match keeps the file and cancels that
        // copy, except on a restore, where the filename must match too. For example, local foo.jar
        // with the same hash as room bar.jar is kept in normal mode but moved aside on a restore,
        // and bar.jar is copied in.
        try (DirectoryStream<Path> old = Files.newDirectoryStream(plan.modsDir(), "*.jar")) {
            for (Path file : old) {
                if (file.toAbsolutePath().normalize().equals(plan.self())) continue;
                // The size check runs before each add, so at most 8192 jars can be moved.
                if (unsafe(file) || !Files.isRegularFile(file) || toMove.size() >= 8192)
                    throw new IOException("Unsupported destination mods");
                String hash = sha256(file);
                Source same = wanted.get(hash);
                boolean restoring = plan.roomKey().equals(ModInstaller.BASE_KEY)
                        || Files.isRegularFile(plan.root().resolve(plan.roomKey()).resolve("before-join.snapshot"));
                if (same != null && (!restoring || same.path().getFileName().equals(file.getFileName())))
                    wanted.remove(hash);
                else toMove.add(file);
            }
        }
        List<Source> toCopy = new ArrayList<>(wanted.values());
        int moveCount = 0;
        for (Path file : toMove) {
            // All planned moves and copies, with their hashes, are recorded by index before any
            // file changes, which is what recover later replays.
            transaction.setProperty("move." + moveCount, file.getFileName().toString());
            transaction.setProperty("moveHash." + moveCount, sha256(file));
            moveCount++;
        }
        transaction.setProperty("moves", Integer.toString(moveCount));
        int copyCount = 0;
        for (Source source : toCopy) {
            transaction.setProperty("copy." + copyCount, source.path().getFileName().toString());
            transaction.setProperty("copyHash." + copyCount, source.sha256());
            copyCount++;
        }
        // The running mclink jar must lie directly in the target mods directory; this is checked
        // before the journal exists, so refusing here leaves nothing to recover.
        if (!plan.self().getParent().equals(plan.modsDir()))
            throw new IOException("请先从 PCL 打开原来的 Fabric 版本，再确认模组切换");
        transaction.setProperty("copies", Integer.toString(copyCount));
        // From this point a crash leaves a prepared journal on disk, and recover uses it.
        saveJournal(journal, transaction);
        // These maps record only the steps that finished, in order, so rollback touches nothing
        // the run did not change.
        Map<Path, Path> moved = new LinkedHashMap<>();
        Map<Path, String> installed = new LinkedHashMap<>();
        try {
            for (Path current : toMove) {
                Path stored = history.resolve(current.getFileName());
                // An existing backup file is never overwritten, since it may hold an earlier
                // original.
                if (Files.exists(stored)) throw new IOException("Backup target occupied: " + stored);
                Files.move(current, stored);
                moved.put(current, stored);
                // moved.size() - 1 is this file's position in toMove, which is the same index used
                // for its moveHash entry.
                if (!sha256(stored).equals(transaction.getProperty("moveHash." + (moved.size() - 1))))
                    throw new IOException("Backup verification failed: " + stored);
            }
            for (Source source : toCopy) {
                Path target = plan.modsDir().resolve(source.path().getFileName());
                // An unexpected file at the target is left alone and stops the install instead of
                // being replaced.
                if (Files.exists(target)) throw new IOException("Mod target occupied: " + target);
                atomicCopy(source.path(), target);
                // The copy is recorded before it is verified, so even a copy that fails
                // verification is deleted during rollback.
                installed.put(target, source.sha256());
                if (!sha256(target).equals(source.sha256()))
                    throw new IOException("Installed mod verification failed");
            }
            if (settingsId != null) {
                // settingsStarted is saved before apply runs, so a crash during apply still makes
                // recover roll the settings back.
                transaction.setProperty("settingsStarted", "true");
                saveJournal(journal, transaction);
                LocalModSettings.apply(game, targetSettings, settingsId);
            }
            // Markers are written only after every jar is in place, and install.ready last, so no
            // marker reports an environment whose files are incomplete.
            Files.writeString(directoryMarker, plan.modsDir().toString(), StandardCharsets.UTF_8);
            Files.writeString(activeMarker, plan.roomKey(), StandardCharsets.US_ASCII);
            Files.writeString(plan.root().resolve(plan.roomKey()).resolve("install.ready"),
                    "shared-mods-v1", StandardCharsets.US_ASCII);
            // The pending file is removed only when switching back to the base environment.
            if (plan.roomKey().equals(ModInstaller.BASE_KEY)) Files.deleteIfExists(plan.pending());
            // The committed state is saved before the journal is deleted; if that deletion fails,
            // recover sees committed and only removes the journal.
            transaction.setProperty("state", "committed");
            saveJournal(journal, transaction);
            try {
                Files.deleteIfExists(journal);
            } catch (IOException ignored) {
            }
        } catch (IOException error) {
            // Rollback runs in this order: settings, markers, installed copies, then moved
            // originals. Each failure is added as a suppressed exception so the later steps still
            // run.
            if (Boolean.parseBoolean(transaction.getProperty("settingsStarted"))) {
                try {
                    LocalModSettings.rollback(game, history, settingsBackup,
                            targetSettings, settingsId);
                } catch (IOException rollback) {
                    error.addSuppressed(rollback);
                }
            }
            try {
                Files.deleteIfExists(plan.root().resolve(plan.roomKey()).resolve("install.ready"));
                if (hadMarker) Files.writeString(activeMarker, previousMarker, StandardCharsets.US_ASCII);
                else Files.deleteIfExists(activeMarker);
                if (hadDirectory) Files.writeString(directoryMarker, previousDirectory);
                else Files.deleteIfExists(directoryMarker);
            } catch (IOException rollback) {
                error.addSuppressed(rollback);
            }
            for (Map.Entry<Path, String> entry : installed.entrySet()) {
                try {
                    if (!Files.exists(entry.getKey())) continue;
                    // An installed file whose hash no longer matches is left in place, and the
                    // backups in history are kept.
                    if (unsafe(entry.getKey()) || !sha256(entry.getKey()).equals(entry.getValue()))
                        throw new IOException("Destination changed; backup preserved: " + history);
                    Files.delete(entry.getKey());
                } catch (IOException rollback) {
                    error.addSuppressed(rollback);
                }
            }
            for (Map.Entry<Path, Path> entry : moved.entrySet()) {
                try {
                    // A backup goes back only if nothing now occupies its old name; otherwise it
                    // stays in history.
                    if (Files.exists(entry.getKey()))
                        throw new IOException("Restore target occupied; backup preserved: " + entry.getValue());
                    Files.move(entry.getValue(), entry.getKey());
                } catch (IOException rollback) {
                    error.addSuppressed(rollback);
                }
            }
            // The journal is removed only when every rollback step worked; otherwise it remains
            // for recover to retry.
            if (error.getSuppressed().length == 0) Files.deleteIfExists(journal);
            throw error;
        }
    }

    /**
     * Copies to a hidden .part sibling and then renames it into place, atomically where the file
     * system allows; for example mods/a.jar is written first as mods/.mclink-copy-a.jar.part.
     * REPLACE_EXISTING clears a leftover .part, and recover deletes that same name.
     */
    static void atomicCopy(Path source, Path target) throws IOException {
        Path temporary = target.resolveSibling(".mclink-copy-" + target.getFileName() + ".part");
        if (Files.isSymbolicLink(temporary)) throw new IOException("Unsafe copy path");
        Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temporary, target);
        }
    }

    /**
     * The journal is written to a .tmp sibling and then renamed over the old one, atomically where
     * supported, so a crash leaves either the old or the new journal whole.
     */
    private static void saveJournal(Path file, Properties values) throws IOException {
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temp)) {
            values.store(output, "mclink environment transaction; no login arguments");
        }
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path filename(Path parent, String name) throws IOException {
        // Accepts only a single path element ending in .jar; a missing property arrives as null
        // and is rejected too.
        if (name == null || !name.endsWith(".jar") || name.contains("/") || name.contains("\\")
                || !Path.of(name).getFileName().toString().equals(name))
            throw new IOException("Invalid journal filename");
        Path result = parent.resolve(name);
        // A symlink at the resolved name is refused so that recovery never moves or deletes
        // through a link.
        if (Files.isSymbolicLink(result)) throw new IOException("Unsafe recovery path");
        return result;
    }

    /**
     * A committed journal is just deleted; any other journal has its settings, copies, moves and
     * markers undone, and the journal is deleted last.
     */
    private static void recover(Path journal) throws IOException {
        Properties values = new Properties();
        try (InputStream input = Files.newInputStream(journal)) {
            values.load(input);
        }
        Path root = Path.of(values.getProperty("root")).toAbsolutePath().normalize();
        // The room key comes from the journal's own folder, and that folder must sit directly
        // under the recorded root.
        String key = journal.getParent().getFileName().toString();
        if (!key.matches("[0-9a-f]{24}") || !journal.getParent().getParent().equals(root)
                || Files.isSymbolicLink(journal)) throw new IOException("Invalid recovery journal");
        Path original = root.getParent().getParent();
        // Shared-mods journals and the base key expect original/mods. Other journals expect a
        // per-room folder: original's sibling mclink-room-<key>/mods when original lies in a
        // versions folder, for example /g/versions/v1 gives /g/versions/mclink-room-<key>/mods,
        // and otherwise root/instances/<key>/mods.
        Path expected = !values.getProperty("mode", "").equals("shared-mods-v1")
                && !key.equals(ModInstaller.BASE_KEY)
                ? original.getParent() != null
                && original.getParent().getFileName().toString().equals("versions")
                ? original.getParent().resolve("mclink-room-" + key).resolve("mods")
                : root.resolve("instances").resolve(key).resolve("mods")
                : original.resolve("mods");
        Path mods = Path.of(values.getProperty("mods")).toAbsolutePath().normalize();
        Path history = Path.of(values.getProperty("history")).toAbsolutePath().normalize();
        if (!mods.equals(expected) || Files.isSymbolicLink(mods) || Files.isSymbolicLink(mods.getParent())
                || !history.getParent().equals(root.resolve(key).resolve("history"))
                || Files.isSymbolicLink(history)) throw new IOException("Invalid recovery destination");
        if (values.getProperty("state").equals("committed")) {
            Files.delete(journal);
            return;
        }
        if (Boolean.parseBoolean(values.getProperty("settingsStarted"))) {
            // The game directory passed here is the one derived from root, which is the parent of
            // the mods directory install used.
            LocalModSettings.rollback(original, history, values.getProperty("settingsBackup"),
                    root.resolve(key), values.getProperty("settingsTarget"));
        }
        int copies = Integer.parseInt(values.getProperty("copies"));
        int moves = Integer.parseInt(values.getProperty("moves"));
        // Moves are limited to 8192, as in install, and copies to 8193.
        if (copies < 0 || copies > 8193 || moves < 0 || moves > 8192)
            throw new IOException("Invalid transaction size");
        Set<String> originalNames = new HashSet<>();
        // Every move and copy entry is checked before any file changes, so a bad journal fails
        // without partial work.
        for (int i = 0; i < moves; i++) {
            String name = values.getProperty("move." + i);
            filename(mods, name);
            filename(history, name);
            String hash = values.getProperty("moveHash." + i);
            if (hash == null || !hash.matches("[0-9a-f]{64}")) throw new IOException("Invalid backup hash");
            originalNames.add(name);
        }
        for (int i = 0; i < copies; i++) {
            filename(mods, values.getProperty("copy." + i));
            if (!values.getProperty("copyHash." + i, "").matches("[0-9a-f]{64}"))
                throw new IOException("Invalid recovery hash");
        }
        // A copy is deleted only if its hash matches and its name was not a moved original or that
        // original is already in history; otherwise a same-named file there may be the untouched
        // original.
        for (int i = 0; i < copies; i++) {
            String name = values.getProperty("copy." + i);
            Path target = filename(mods, name);
            String hash = values.getProperty("copyHash." + i);
            if (hash == null || !hash.matches("[0-9a-f]{64}")) throw new IOException("Invalid recovery hash");
            boolean movedOriginal = !originalNames.contains(name) || Files.exists(history.resolve(name));
            if (movedOriginal && Files.isRegularFile(target) && sha256(target).equals(hash))
                Files.delete(target);
            // Any half-written .part file from atomicCopy is removed whether or not the copy
            // finished.
            Files.deleteIfExists(target.resolveSibling(".mclink-copy-" + target.getFileName() + ".part"));
        }
        for (int i = 0; i < moves; i++) {
            String name = values.getProperty("move." + i);
            String hash = values.getProperty("moveHash." + i);
            Path target = filename(mods, name);
            Path backup = filename(history, name);
            // A missing backup means the jar was never moved or is already back, so there is
            // nothing to restore.
            if (!Files.exists(backup)) continue;
            if (!sha256(backup).equals(hash)) throw new IOException("Recovery backup was changed");
            // An existing target with the recorded hash counts as restored; any other content
            // stops recovery and leaves the backup alone.
            if (Files.exists(target)) {
                if (!sha256(target).equals(hash))
                    throw new IOException("Destination changed; backup preserved: " + backup);
            } else {
                Files.move(backup, target);
            }
        }
        Path marker = root.resolve("active-room.txt");
        String previous = values.getProperty("previous", "");
        if (Boolean.parseBoolean(values.getProperty("hadMarker"))) {
            // A previous marker must be a 24-digit lowercase hex key before it is written back.
            if (!previous.matches("[0-9a-f]{24}")) throw new IOException("Invalid previous environment");
            Files.writeString(marker, previous, StandardCharsets.US_ASCII);
        } else Files.deleteIfExists(marker);
        // Only shared-mods journals record the directory marker, and its previous value must equal
        // original/mods.
        if (values.getProperty("mode", "").equals("shared-mods-v1")) {
            Path directoryMarker = root.resolve("active-mods-directory.txt");
            if (Boolean.parseBoolean(values.getProperty("hadDirectory"))) {
                if (!values.getProperty("previousDirectory", "")
                        .equals(original.resolve("mods").toString()))
                    throw new IOException("Invalid previous mod directory");
                Files.writeString(directoryMarker, values.getProperty("previousDirectory"));
            } else Files.deleteIfExists(directoryMarker);
        }
        // install.ready and install.plan are removed for this room, and the journal is deleted
        // only after all other steps succeed.
        Files.deleteIfExists(root.resolve(key).resolve("install.ready"));
        Files.deleteIfExists(root.resolve(key).resolve("install.plan"));
        Files.delete(journal);
        System.out.println("Room environment rolled back. Start the original PCL version, then rejoin.");
    }

    /**
     * Checks the path and every ancestor; Files.isSymbolicLink returns false for paths that do not
     * exist, so missing entries count as safe.
     */
    static boolean unsafe(Path path) {
        for (Path entry = path; entry != null; entry = entry.getParent()) {
            if (Files.isSymbolicLink(entry)) return true;
        }
        return false;
    }

    /**
     * Streams the file in 64 KiB blocks and returns 64 lowercase hex digits, the form every hash
     * pattern in this class expects.
     */
    static String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] bytes = new byte[65536];
                int count;
                while ((count = input.read(bytes)) != -1) digest.update(bytes, 0, count);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
