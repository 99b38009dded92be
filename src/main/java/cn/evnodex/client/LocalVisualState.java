/*
 * Reads the shader state from iris.properties in the Fabric config directory, but only while a mod
 * with id "iris" is loaded, and extracts file names from pack ids.
 */
package cn.evnodex.client;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

final class LocalVisualState {
  /**
   * known is true only when enableShaders is literally true or false, ignoring case.
   */
  record Shader(String filename, boolean enabled, boolean known) {}

  /**
   * Any failure, a missing file, a file over 64 KiB, or a name over 180 characters or with control
   * characters gives an empty, unknown state.
   */
  static Shader shader() {
    if (!FabricLoader.getInstance().isModLoaded("iris")) return new Shader("", false, false);
    var file = FabricLoader.getInstance().getConfigDir().resolve("iris.properties");
    try {
      if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 65_536)
        return new Shader("", false, false);
      var values = new Properties();
      try (var reader = Files.newBufferedReader(file)) {
        values.load(reader);
      }
      var name = values.getProperty("shaderPack", "");
      var enabled = values.getProperty("enableShaders", "");
      if (name.length() > 180 || name.chars().anyMatch(c -> c < 0x20))
        return new Shader("", false, false);
      return new Shader(
          name,
          enabled.equalsIgnoreCase("true"),
          enabled.equalsIgnoreCase("true") || enabled.equalsIgnoreCase("false"));
    } catch (Exception ignored) {
      return new Shader("", false, false);
    }
  }

  /**
   * Returns the text after the last slash or backslash, so "a/b\c.zip" gives "c.zip"; with no
   * separator the index is -1 + 1 = 0 and the whole id is returned.
   */
  static String filename(String packId) {
    return packId.substring(Math.max(packId.lastIndexOf('/'), packId.lastIndexOf('\\')) + 1);
  }
}
