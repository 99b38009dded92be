/*
 * Snapshots and restores a game directory's local settings: the files under config plus the root
 * options files. liveFiles collects the current files and leaves out protected directories,
 * personal configs and leftover temp files. capture copies them into
 * environment/settings/<id>/files, writes a SHA-256 index to snapshot.properties and records the
 * id in settings-current.txt. read checks a snapshot by rehashing every entry, and duplicate
 * copies a checked snapshot into another environment; captureBefore, ensureInitial,
 * rememberOutgoing and finalizeBefore keep the base environment's settings-initial.txt and its
 * pending checkpoint up to date. apply restores a snapshot but keeps the live resource pack lines
 * of options.txt, and rollback applies a backup only when every live file still matches one of two
 * snapshots.
 */
package cn.evnodex.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

final class LocalModSettings {
  /**
   * Entry limit for a snapshot; read allows MAX_FILES + 1 index properties because the index also
   * holds the format key.
   */
  private static final int MAX_FILES = 10_000;
  /**
   * 512 MiB cap on total bytes, checked both for the live files and for the stored files of a
   * snapshot.
   */
  private static final long MAX_BYTES = 512L * 1024 * 1024;
  /**
   * optionsshaders.txt is listed so that destination accepts it as a root name, but liveFiles
   * skips it and personalConfig treats it as personal, so it is never captured or restored.
   */
  private static final Set<String> ROOT_OPTIONS =
      Set.of("options.txt", "optionsof.txt", "optionsshaders.txt");

  /**
   * A snapshot that read has verified: its id, a map from relative name to expected SHA-256 hex,
   * and the directory that holds the copied files.
   */
  private record Saved(String id, Map<String, String> hashes, Path files) {}

  private LocalModSettings() {}

  /**
   * Only the first path segment counts, lowercased after backslashes become slashes; for example
   * "MCLink-x\a.json" gives "mclink-x", which is protected.
   */
  private static boolean protectedConfig(String relative) {
    var top = relative.replace('\\', '/').split("/", 2)[0].toLowerCase(Locale.ROOT);
    return top.startsWith("mclink") || top.startsWith("pcl-party") || top.startsWith("evnodex");
  }

  /**
   * Besides the two fixed entries, a config/ entry is personal when its top name equals an id from
   * config/mclink-preserved-configs.txt or starts with that id plus "." or "-"; id "abc" matches
   * "abc.json" and "abc-extra" but not "abcd". Lines that fail the id pattern are ignored, a
   * missing list means only the fixed entries count, and the list is reread on every call.
   */
  private static boolean personalConfig(Path game, String relative) throws IOException {
    if (relative.equals("optionsshaders.txt") || relative.equals("config/iris.properties"))
      return true;
    if (!relative.startsWith("config/")) return false;
    // substring(7) drops the "config/" prefix.
    var top = relative.substring(7).split("/", 2)[0].toLowerCase(Locale.ROOT);
    var policy = game.resolve("config/mclink-preserved-configs.txt");
    safe(policy);
    if (!Files.isRegularFile(policy, LinkOption.NOFOLLOW_LINKS)) return false;
    if (Files.size(policy) > 20_000) throw new IOException("本地配置保留清单过大");
    for (var id : Files.readAllLines(policy, StandardCharsets.UTF_8)) {
      if (id.matches("[a-z0-9_-]{1,64}")
          && (top.equals(id) || top.startsWith(id + ".") || top.startsWith(id + "-"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Walks from the path up through every ancestor. Files.isSymbolicLink is false for paths that do
   * not exist, so a target that has not been created yet still passes.
   */
  private static void safe(Path path) throws IOException {
    for (var p = path; p != null; p = p.getParent()) {
      if (Files.isSymbolicLink(p)) throw new IOException("配置路径不支持符号链接：" + path);
    }
  }

  /**
   * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, the form read
   * expects in an index.
   */
  private static String hash(Path file) throws IOException {
    try {
      var digest = MessageDigest.getInstance("SHA-256");
      try (var input = Files.newInputStream(file)) {
        var buffer = new byte[64 * 1024];
        int length;
        while ((length = input.read(buffer)) != -1) digest.update(buffer, 0, length);
      }
      return HexFormat.of().formatHex(digest.digest());
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Returns names sorted in a TreeMap, "config/..." with forward slashes plus root option names.
   * Anything that cannot be captured throws instead of being skipped, so a switch stops before any
   * file is changed.
   */
  private static Map<String, Path> liveFiles(Path game) throws IOException {
    var result = new TreeMap<String, Path>();
    var config = game.resolve("config");
    safe(config);
    if (Files.exists(config) && !Files.isDirectory(config, LinkOption.NOFOLLOW_LINKS))
      throw new IOException("config 不是配置目录");
    if (Files.exists(config))
      Files.walkFileTree(
          config,
          new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                throws IOException {
              var relative = config.relativize(dir).toString();
              // Protected top-level directories are pruned whole; the config root is excluded
              // because its relative path is empty.
              if (!dir.equals(config) && protectedConfig(relative)) return FileVisitResult.SKIP_SUBTREE;
              safe(dir);
              return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException {
              var relative = config.relativize(file).toString().replace('\\', '/');
              // Protected and personal files are left out, so they are never snapshotted and apply
              // never deletes them.
              if (protectedConfig(relative) || personalConfig(game, "config/" + relative))
                return FileVisitResult.CONTINUE;
              // Temp files left behind by write or copy are ignored.
              if (file.getFileName().toString().startsWith(".mclink-settings-")
                  && file.getFileName().toString().endsWith(".tmp")) return FileVisitResult.CONTINUE;
              safe(file);
              if (!attrs.isRegularFile()) throw new IOException("配置目录包含不支持的文件：" + relative);
              // Checked before the put, so at most MAX_FILES config entries are collected.
              if (result.size() >= MAX_FILES) throw new IOException("配置文件过多，已停止切换以保留原设置");
              result.put("config/" + relative, file);
              return FileVisitResult.CONTINUE;
            }
          });
    // Only options.txt and optionsof.txt are taken from the game root.
    for (var name : ROOT_OPTIONS) {
      if (name.equals("optionsshaders.txt")) continue;
      var option = game.resolve(name);
      safe(option);
      if (Files.exists(option) && !Files.isRegularFile(option, LinkOption.NOFOLLOW_LINKS))
        throw new IOException(name + " 不是普通配置文件");
      if (Files.isRegularFile(option, LinkOption.NOFOLLOW_LINKS)) {
        // Each root option file is limited to 4 MiB.
        if (Files.size(option) > 4L * 1024 * 1024)
          throw new IOException("选项配置超过备份上限，已停止切换以保留原设置");
        result.put(name, option);
      }
    }
    // The root files can push the count past the limit after the walk; 10,000 config files plus
    // options.txt makes 10,001 and fails here.
    if (result.size() > MAX_FILES)
      throw new IOException("配置文件超出备份上限，已停止切换以保留原设置");
    // Sizes are summed after collection, and the check fails as soon as the running total passes
    // 512 MiB.
    long bytes = 0;
    for (var file : result.values()) {
      bytes += Files.size(file);
      if (bytes > MAX_BYTES) throw new IOException("本地配置超过 512 MiB，已停止切换以保留原设置");
    }
    return result;
  }

  private static boolean packOption(String line) {
    return line.startsWith("resourcePacks:") || line.startsWith("incompatibleResourcePacks:");
  }

  /**
   * Keeps the lines whose pack status equals packsOnly, each ending in a newline; a missing file
   * gives "". capture stores options.txt with packsOnly false, so snapshots never carry the pack
   * lists.
   */
  private static String options(Path file, boolean packsOnly) throws IOException {
    var value = new StringBuilder();
    if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
      for (var line : Files.readAllLines(file, StandardCharsets.UTF_8))
        if (packOption(line) == packsOnly) value.append(line).append('\n');
    return value.toString();
  }

  /**
   * Maps an entry name to a path under a root. Resolving and normalizing must give back exactly
   * the same relative name, which rejects "..", "./", doubled slashes and backslashes; for example
   * "config/../options.txt" normalizes to "options.txt", which differs from the name, so it fails.
   */
  private static Path destination(Path game, String relative) throws IOException {
    if (!ROOT_OPTIONS.contains(relative)
        && (!relative.startsWith("config/") || protectedConfig(relative.substring(7))))
      throw new IOException("配置备份包含受保护的路径");
    var path = game.resolve(relative).normalize();
    if (Path.of(relative).isAbsolute()
        || !path.startsWith(game)
        || relative.contains("\\")
        || !game.relativize(path).toString().replace('\\', '/').equals(relative))
      throw new IOException("配置备份路径无效");
    safe(path);
    return path;
  }

  /**
   * The base environment, whose directory is named BASE_KEY, points at its initial snapshot, and
   * other environments point at their current one. Returns null without a pointer; otherwise read
   * checks the id and the snapshot, and a bad one throws.
   */
  static String snapshotId(Path environment) throws IOException {
    var pointer =
        environment.resolve(
            environment.getFileName().toString().equals(ModInstaller.BASE_KEY)
                ? "settings-initial.txt"
                : "settings-current.txt");
    safe(pointer);
    if (!Files.exists(pointer)) return null;
    var id = Files.readString(pointer).strip();
    read(environment, id);
    return id;
  }

  /**
   * The id must be 32 lowercase hex characters, the form capture produces. A returned Saved means
   * every indexed file existed and matched its hash at the time of the call.
   */
  private static Saved read(Path environment, String id) throws IOException {
    if (id == null || !id.matches("[0-9a-f]{32}")) throw new IOException("配置备份标记无效");
    var directory = environment.resolve("settings").resolve(id);
    var files = directory.resolve("files");
    safe(directory);
    var index = new Properties();
    var manifest = directory.resolve("snapshot.properties");
    safe(manifest);
    try (var input = Files.newInputStream(manifest)) {
      index.load(input);
    }
    if (!index.getProperty("format", "").equals("1") || index.size() > MAX_FILES + 1)
      throw new IOException("配置备份索引无效");
    var hashes = new TreeMap<String, String>();
    long bytes = 0;
    for (var name : index.stringPropertyNames()) {
      if (name.equals("format")) continue;
      var source = destination(files, name);
      var expected = index.getProperty(name);
      if (!expected.matches("[0-9a-f]{64}")
          || !Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)
          || !hash(source).equals(expected)) throw new IOException("配置备份已损坏：" + name);
      bytes += Files.size(source);
      if (bytes > MAX_BYTES) throw new IOException("配置备份超过容量上限");
      hashes.put(name, expected);
    }
    return new Saved(id, Collections.unmodifiableMap(hashes), files);
  }

  /**
   * The temp file is created in the target's directory so the move can replace the target in one
   * step. The finally block removes the temp file only when the move did not happen.
   */
  private static void write(Path target, String value) throws IOException {
    safe(target);
    Files.createDirectories(target.getParent());
    var temp =
        Files.createTempFile(target.getParent(), ".mclink-settings-", ".tmp");
    try {
      Files.writeString(temp, value, StandardCharsets.UTF_8);
      replace(temp, target);
    } finally {
      Files.deleteIfExists(temp);
    }
  }

  private static void replace(Path temp, Path target) throws IOException {
    try {
      Files.move(
          temp,
          target,
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException unsupported) {
      // Falls back to a plain replacing move on file systems without atomic moves.
      Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void copy(Path source, Path target) throws IOException {
    safe(source);
    safe(target);
    Files.createDirectories(target.getParent());
    var temp =
        Files.createTempFile(target.getParent(), ".mclink-settings-", ".tmp");
    try {
      Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
      replace(temp, target);
    } finally {
      Files.deleteIfExists(temp);
    }
  }

  /**
   * Reuses the current snapshot's id when it already equals the live files, so an unchanged state
   * never creates a new directory. settings-current.txt is written only after the index has been
   * stored.
   */
  static String capture(Path game, Path environment) throws IOException {
    var live = liveFiles(game);
    var previous = environment.resolve("settings-current.txt");
    safe(previous);
    if (Files.isRegularFile(previous, LinkOption.NOFOLLOW_LINKS)) {
      var saved = read(environment, Files.readString(previous).strip());
      if (matchesLive(live, saved)) return saved.id();
    }
    // A UUID without dashes is 32 hex characters, which matches read's id pattern.
    var id = UUID.randomUUID().toString().replace("-", "");
    var dir = environment.resolve("settings").resolve(id);
    var files = dir.resolve("files");
    safe(dir);
    Files.createDirectories(files);
    var index = new Properties();
    index.setProperty("format", "1");
    for (var entry : live.entrySet()) {
      var target = destination(files, entry.getKey());
      Files.createDirectories(target.getParent());
      // options.txt is stored without its pack lines, and its index hash is taken from that
      // filtered text.
      if (entry.getKey().equals("options.txt")) {
        Files.writeString(target, options(entry.getValue(), false), StandardCharsets.UTF_8);
      } else {
        // The source is hashed before and after copying and compared with the copy; any difference
        // means the file changed during the copy.
        var before = hash(entry.getValue());
        Files.copy(entry.getValue(), target);
        if (!hash(target).equals(before) || !hash(entry.getValue()).equals(before))
          throw new IOException("备份期间配置被改写，请重试：" + entry.getKey());
      }
      // For options.txt this is the hash of the filtered text, which is why rollback hashes the
      // filtered text as well.
      index.setProperty(entry.getKey(), hash(target));
    }
    try (var output = Files.newOutputStream(dir.resolve("snapshot.properties"))) {
      index.store(output, "mclink local mod settings; never uploaded");
    }
    write(environment.resolve("settings-current.txt"), id);
    return id;
  }

  /**
   * The same id is kept across environments. If the destination already has that snapshot, it is
   * only verified and made current. Otherwise every verified file and the index are copied, and
   * the copy is read back before settings-current.txt is switched.
   */
  static String duplicate(Path sourceEnvironment, String id, Path destinationEnvironment)
      throws IOException {
    var saved = read(sourceEnvironment, id);
    var dir = destinationEnvironment.resolve("settings").resolve(id);
    var files = dir.resolve("files");
    safe(dir);
    if (Files.exists(dir)) {
      read(destinationEnvironment, id);
      write(destinationEnvironment.resolve("settings-current.txt"), id);
      return id;
    }
    Files.createDirectories(files);
    for (var name : saved.hashes().keySet())
      copy(destination(saved.files(), name), destination(files, name));
    copy(
        saved.files().getParent().resolve("snapshot.properties"),
        dir.resolve("snapshot.properties"));
    read(destinationEnvironment, id);
    write(destinationEnvironment.resolve("settings-current.txt"), id);
    return id;
  }

  /**
   * Captures the live state into root/key. For the original instance, when base has no initial
   * snapshot yet, this snapshot becomes base's initial one and key is stored as a pending
   * checkpoint for finalizeBefore.
   */
  static void captureBefore(Path game, Path root, String key, boolean original)
      throws IOException {
    var before = root.resolve(key);
    var id = capture(game, before);
    var base = root.resolve(ModInstaller.BASE_KEY);
    if (original && !Files.exists(base.resolve("settings-initial.txt"))) {
      duplicate(before, id, base);
      write(base.resolve("settings-initial.txt"), id);
      write(base.resolve("settings-initial-checkpoint.txt"), key);
    }
  }

  /**
   * capture also sets base's settings-current.txt; nothing happens once an initial pointer exists.
   */
  static void ensureInitial(Path game, Path root) throws IOException {
    var base = root.resolve(ModInstaller.BASE_KEY);
    if (!Files.exists(base.resolve("settings-initial.txt"))) {
      var id = capture(game, base);
      write(base.resolve("settings-initial.txt"), id);
    }
  }

  /**
   * Does nothing once outgoing contains a before-join.snapshot file; the base environment also
   * gets the id as its initial pointer when it has none.
   */
  static void rememberOutgoing(Path source, String id, Path root, String key)
      throws IOException {
    var outgoing = root.resolve(key);
    if (Files.isRegularFile(outgoing.resolve("before-join.snapshot"))) return;
    duplicate(source, id, outgoing);
    if (key.equals(ModInstaller.BASE_KEY)
        && !Files.exists(outgoing.resolve("settings-initial.txt"))) {
      write(outgoing.resolve("settings-initial.txt"), id);
    }
  }

  /**
   * An empty key means there is no earlier environment. When the pending checkpoint names
   * beforeKey, base's initial snapshot is replaced by this one and the checkpoint is deleted, so
   * that happens only once.
   */
  static void finalizeBefore(Path history, String id, Path root, String beforeKey)
      throws IOException {
    if (beforeKey.isEmpty()) return;
    var before = root.resolve(beforeKey);
    duplicate(history, id, before);
    var base = root.resolve(ModInstaller.BASE_KEY);
    var pending = base.resolve("settings-initial-checkpoint.txt");
    safe(pending);
    if (Files.isRegularFile(pending) && Files.readString(pending).strip().equals(beforeKey)) {
      duplicate(history, id, base);
      write(base.resolve("settings-initial.txt"), id);
      Files.delete(pending);
    }
  }

  /**
   * Requires the same set of names; options.txt is compared as filtered text against the stored
   * file, and all other files by hash.
   */
  private static boolean matchesLive(Map<String, Path> live, Saved saved) throws IOException {
    if (!live.keySet().equals(saved.hashes().keySet())) return false;
    for (var entry : live.entrySet()) {
      if (entry.getKey().equals("options.txt")) {
        if (!options(entry.getValue(), false)
            .equals(Files.readString(destination(saved.files(), entry.getKey())))) return false;
      } else if (!hash(entry.getValue()).equals(saved.hashes().get(entry.getKey())))
        return false;
    }
    return true;
  }

  /**
   * Runs the checks that apply and capture depend on without writing anything; a problem surfaces
   * only as an exception.
   */
  static void preflight(Path game, Path environment) throws IOException {
    liveFiles(game);
    snapshotId(environment);
  }

  /**
   * Pack lines are read before anything is deleted. Live files missing from the snapshot are
   * deleted, except options.txt, and then each snapshot entry is copied unless it is personal. A
   * directory in a target's place is removed only if it contains nothing but directories.
   */
  static void apply(Path game, Path environment, String id) throws IOException {
    var saved = read(environment, id);
    var live = liveFiles(game);
    // The resource pack lines of the live options.txt are kept; only the other
    // options are restored from the snapshot.
    var packOptions = options(game.resolve("options.txt"), true);
    for (var entry : live.entrySet())
      if (!saved.hashes().containsKey(entry.getKey()) && !entry.getKey().equals("options.txt"))
        Files.delete(entry.getValue());
    for (var name : saved.hashes().keySet()) {
      if (personalConfig(game, name)) continue;
      var target = destination(game, name);
      var source = destination(saved.files(), name);
      if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
        try (var children = Files.walk(target)) {
          // Reverse order visits children before their parents, so each directory is empty when it
          // is deleted.
          for (var child : children.sorted(Comparator.reverseOrder()).toList()) {
            safe(child);
            if (!Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS))
              throw new IOException("配置目标目录仍有其他文件：" + name);
            Files.delete(child);
          }
        }
      }
      if (name.equals("options.txt"))
        write(target, Files.readString(source, StandardCharsets.UTF_8) + packOptions);
      else copy(source, target);
    }
  }

  /**
   * Each live file must hash to the backup's or the target's recorded value; a file listed in
   * neither snapshot also fails. On failure nothing is changed and the backup is kept; only after
   * every check passes is the backup applied.
   */
  static void rollback(Path game, Path backup, String backupId, Path target, String targetId)
      throws IOException {
    var before = read(backup, backupId);
    var after = read(target, targetId);
    for (var entry : liveFiles(game).entrySet()) {
      var name = entry.getKey();
      String current;
      if (name.equals("options.txt")) {
        try {
          current =
              HexFormat.of()
                  .formatHex(
                      MessageDigest.getInstance("SHA-256")
                          .digest(options(entry.getValue(), false).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
          throw new IllegalStateException(impossible);
        }
      } else {
        current = hash(entry.getValue());
      }
      if (!current.equals(before.hashes().get(name)) && !current.equals(after.hashes().get(name)))
        throw new IOException("配置已被其他程序改写，备份已保留：" + name);
    }
    apply(game, backup, backupId);
  }
}
