/*
 * Locates the mod's home directory, decides whether the running game is the original instance, and
 * picks the environment key, falling back to BASE_KEY.
 */
package cn.evnodex.client;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

final class ManagedInstances {
  private ManagedInstances() {}

  /**
   * Uses the mclink.home system property when set, else the Fabric config directory, made absolute
   * and normalized.
   */
  static Path home() {
    return Path.of(System.getProperty("mclink.home", FabricLoader.getInstance().getConfigDir().toString()))
        .toAbsolutePath()
        .normalize();
  }

  static Path originalGameDir() {
    // The home directory sits directly below the original game directory.
    return home().getParent();
  }

  /**
   * Compares the normalized game directory with the home directory's parent.
   */
  static boolean originalInstance() {
    return FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize()
        .equals(originalGameDir());
  }

  static String currentKey() {
    if (!originalInstance()) {
      // Non-original instances take the mclink.environment property, with BASE_KEY as the default.
      return System.getProperty("mclink.environment", ModInstaller.BASE_KEY);
    }
    // The original instance takes its key from the active room marker, as long as
    // the active mods directory is its own.
    var root = home().resolve("mclink-room-assets");
    try {
      var directory = root.resolve("active-mods-directory.txt");
      var marker = root.resolve("active-room.txt");
      // The directory file must hold exactly the original mods path with no trimming, and the
      // marker must be 24 lowercase hex characters; any read error also gives BASE_KEY.
      if (!Files.isRegularFile(directory, LinkOption.NOFOLLOW_LINKS)
          || !Files.readString(directory).equals(originalGameDir().resolve("mods").toString())
          || !Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS))
        return ModInstaller.BASE_KEY;
      var key = Files.readString(marker).trim();
      if (!key.matches("[0-9a-f]{24}")) return ModInstaller.BASE_KEY;
      return key;
    } catch (Exception e) {
      return ModInstaller.BASE_KEY;
    }
  }

  static String manualInstruction(String key) {
    return "从 PCL 手动重新打开之前使用的 Fabric 版本（使用原游戏目录）";
  }
}
