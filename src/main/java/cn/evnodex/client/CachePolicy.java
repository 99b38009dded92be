/*
 * Measures and caps the disk space used under the room environment root, and deletes only
 * disposable content: each room's mods, resourcepacks and shaderpacks folders, downloaded object
 * files, and the two room files that go with the mods folder. Per-room settings and history
 * settings are counted toward usage but never deleted. Both usage and trim add the settings total
 * to the size of the disposable paths. trim then deletes those paths oldest-modified first until
 * usage plus the incoming bytes fits the limit, skipping rooms that protectedRoom reports and
 * objects that are in use. Symbolic links at the root, room or target level are rejected or
 * skipped rather than followed, and the measuring and deleting entry points synchronize on the
 * class.
 */
package cn.evnodex.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Disposable launcher content is separate from room settings and history. */
final class CachePolicy {
  /**
   * 8 × 1024³ = 8,589,934,592 bytes; the long literal keeps the product from overflowing int.
   */
  static final long DEFAULT_LIMIT = 8L * 1024 * 1024 * 1024;

  private CachePolicy() {
  }

  /**
   * Reads the file on every call and clamps the value to 512 MiB..16 GiB, so 100 MiB becomes 512
   * MiB and 20 GiB becomes 16 GiB. A missing file gives the default, and unreadable or non-numeric
   * text also falls back to the default instead of throwing.
   */
  static long limit() {
    try {
      Path file = ManagedInstances.home().resolve("mclink-cache-limit.txt");
      long value = Files.isRegularFile(file)
          ? Long.parseLong(Files.readString(file).strip()) : DEFAULT_LIMIT;
      return Math.max(512L * 1024 * 1024, Math.min(16L * 1024 * 1024 * 1024, value));
    } catch (Exception ignored) {
      return DEFAULT_LIMIT;
    }
  }

  /**
   * Stores the value as given, without clamping, because limit() clamps it on read. The home
   * directory is created first so the write succeeds on first use.
   */
  static void setLimit(long bytes) throws IOException {
    Files.createDirectories(ManagedInstances.home());
    Files.writeString(ManagedInstances.home().resolve("mclink-cache-limit.txt"),
        Long.toString(bytes));
  }

  /**
   * A room counts as protected if any one of these holds: it is the base key, a snapshot, the
   * current instance, the active resource room, in the middle of a download, or it has
   * install.plan or install.journal on disk. clearRoom and trim both refuse to touch a protected
   * room.
   */
  static boolean protectedRoom(String key) {
    Path dir = RoomEnvironment.root().resolve(key);
    return key.equals(ModInstaller.BASE_KEY)
      || RoomModSession.isSnapshot(key)
      || key.equals(ManagedInstances.currentKey())
      || key.equals(ResourceInstaller.activeRoomKey())
      || DownloadProgress.inUse(key)
      || Files.exists(dir.resolve("install.plan"))
      || Files.exists(dir.resolve("install.journal"));
  }

  /**
   * Symbolic links and missing paths count as 0 and a regular file counts as its own size. A
   * directory adds up the regular files that Files.walk finds, and that walk does not follow links
   * by default.
   */
  static long size(Path path) throws IOException {
    if (Files.isSymbolicLink(path)
        || !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
      return 0L;
    }
    if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
      return Files.size(path);
    }
    long total = 0;
    try (Stream<Path> files = Files.walk(path)) {
      for (Path file : files.toList())
        if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
          total += Files.size(file);
    }
    return total;
  }

  /**
   * Collects candidate paths without checking that they exist. It takes three folder paths per
   * room whose name is exactly 24 lowercase hex characters, plus object files named with 64 hex
   * characters and a .bin or .part suffix. A symlinked root throws, and symlinked room directories
   * are skipped.
   */
  private static List<Path> disposable() throws IOException {
    List<Path> paths = new ArrayList<>();
    Path root = RoomEnvironment.root();
    if (Files.isSymbolicLink(root))
      throw new IOException("\u7f13\u5b58\u6839\u76ee\u5f55\u4e0d\u652f\u6301\u7b26\u53f7\u94fe\u63a5");
    if (Files.isDirectory(root)) try (Stream<Path> dirs = Files.list(root)) {
      for (Path dir : dirs.toList()) {
        String key = dir.getFileName().toString();
        if (!key.matches("[0-9a-f]{24}") || Files.isSymbolicLink(dir)) continue;
        paths.add(dir.resolve("mods"));
        paths.add(dir.resolve("resourcepacks"));
        paths.add(dir.resolve("shaderpacks"));
      }
    }
    Path objects = root.resolve("objects");
    if (Files.isDirectory(objects) && !Files.isSymbolicLink(objects)) {
      try (Stream<Path> files = Files.list(objects)) {
        for (Path file : files.toList())
          if (file.getFileName().toString().matches("[0-9a-f]{64}\\.(bin|part)")
              && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
            paths.add(file);
      }
    }
    return paths;
  }

  static synchronized long usage() throws IOException {
    long total = settingsUsage();
    for (Path p : disposable())
      total += size(p);
    return total;
  }

  /**
   * Settings are counted but never evicted, so when settings alone are large, trim can delete
   * every unprotected item and still be over the limit.
   */
  private static long settingsUsage() throws IOException {
    Path root = RoomEnvironment.root();
    long total = 0L;
    if (Files.isSymbolicLink(root)) throw new IOException("\u7f13\u5b58\u6839\u76ee\u5f55\u4e0d\u652f\u6301\u7b26\u53f7\u94fe\u63a5");
    if (!Files.isDirectory(root)) return 0L;
    try (Stream<Path> directories = Files.list(root)) {
      for (Path dir : directories.toList()) {
        if (!dir.getFileName().toString().matches("[0-9a-f]{24}")
            || Files.isSymbolicLink(dir)) continue;
        total += size(dir.resolve("settings"));
        Path history = dir.resolve("history");
        if (!Files.isDirectory(history) || Files.isSymbolicLink(history)) continue;
        try (Stream<Path> backups = Files.list(history)) {
          for (Path backup : backups.toList())
            if (!Files.isSymbolicLink(backup))
              total += size(backup.resolve("settings"));
        }
      }
    }
    return total;
  }

  /** Remove only disposable launcher content for one exact room identity. */
  static synchronized void clearRoom(String key) throws IOException {
    // toRealPath makes the root canonical for the parent comparison below, and it throws if the
    // root does not exist.
    Path root = RoomEnvironment.root().toRealPath();
    Path dir = root.resolve(key).normalize();
    // The hex-only key pattern rejects separators and "..", and the parent check requires the
    // target to sit directly under the root.
    if (!key.matches("[0-9a-f]{24}") || !dir.getParent().equals(root)
        || Files.isSymbolicLink(dir) || protectedRoom(key))
      throw new IOException("\u5f53\u524d\u73af\u5883\u6216\u5b89\u88c5\u4efb\u52a1\u4e0d\u80fd\u6e05\u7406");
    for (String name : List.of("mods", "resourcepacks", "shaderpacks")) {
      Path target = dir.resolve(name);
      if (Files.isSymbolicLink(target))
        throw new IOException("\u7f13\u5b58\u76ee\u5f55\u4e0d\u652f\u6301\u7b26\u53f7\u94fe\u63a5");
      if (Files.isDirectory(target)) try (Stream<Path> files = Files.walk(target)) {
        // Reverse order puts children before their parents, so mods/a.jar is deleted before mods
        // and each directory is empty by the time it is removed.
        for (Path p : files.sorted(Comparator.reverseOrder()).toList())
          Files.deleteIfExists(p);
      }
    }
    Files.deleteIfExists(dir.resolve("mod-set.json"));
    Files.deleteIfExists(dir.resolve("approved-manifest.txt"));
  }

  /** Evict unprotected disposable content, oldest first, until the limit is met. */
  static synchronized void trim(long incoming, String keepHash, boolean allUnused)
      throws IOException {
    // incoming is the number of bytes about to be added, keepHash names an object prefix to keep,
    // and allUnused evicts every unprotected item whatever the limit.
    List<Path> paths = disposable();
    long total = settingsUsage();
    for (Path p : paths) total += size(p);
    // Any path whose modification time cannot be read sorts as 0, which puts it first in line for
    // eviction.
    paths.sort(Comparator.comparingLong(p -> {
      try { return Files.getLastModifiedTime(p).toMillis(); }
      catch (IOException e) { return 0L; }
    }));
    for (Path path : paths) {
      // limit() is re-read on each pass. With allUnused false the loop stops as soon as total +
      // incoming <= limit.
      if (!allUnused && total + incoming <= limit()) break;
      String name = path.getFileName().toString();
      // A folder is skipped when its owning room is protected. An object file is skipped when its
      // name starts with a non-blank keepHash, or when its first 64 characters are reported in
      // use. A blank keepHash protects nothing, because the isBlank test cancels startsWith("").
      if ((name.equals("mods") || name.equals("resourcepacks")
          || name.equals("shaderpacks")
          ? protectedRoom(path.getParent().getFileName().toString())
          : name.startsWith(keepHash) && !keepHash.isBlank()
          || FileDownloads.inUse(name.substring(0, 64)))
          || Files.isSymbolicLink(path)
          || !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) continue;
      // The size is measured before deleting so that total drops by exactly what was on disk.
      long bytes = size(path);
      if (Files.isDirectory(path)) try (Stream<Path> files = Files.walk(path)) {
        for (Path file : files.sorted(Comparator.reverseOrder()).toList())
          Files.deleteIfExists(file);
      }
      else Files.deleteIfExists(path);
      if (name.equals("mods")) {
        Files.deleteIfExists(path.getParent().resolve("mod-set.json"));
        Files.deleteIfExists(path.getParent().resolve("approved-manifest.txt"));
      }
      // A failed delete throws out of trim, which leaves total only partly reduced.
      total -= bytes;
    }
  }
}
