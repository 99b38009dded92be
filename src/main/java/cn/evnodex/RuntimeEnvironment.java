/*
 * Describes the running game for release lookups. It reads the Minecraft version from the Fabric
 * loader and uses it to build the release query string and the expected artifact file names.
 */
package cn.evnodex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.fabricmc.loader.api.FabricLoader;

/** Fabric 运行时描述。 */
public final class RuntimeEnvironment {
  public static final int PROTOCOL = 1;

  private RuntimeEnvironment() {}

  public static String gameVersion() {
    return FabricLoader.getInstance().getModContainer("minecraft").orElseThrow()
        .getMetadata().getVersion().getFriendlyString();
  }

  public static String loader() {
    return "fabric";
  }

  public static String label() {
    return "MC " + gameVersion() + " / Fabric";
  }

  /**
   * The game version is URL-encoded because it becomes a query parameter, while the loader and
   * protocol are fixed values that need no encoding.
   */
  public static String releaseQuery() {
    return "?gameVersion=" + URLEncoder.encode(gameVersion(), StandardCharsets.UTF_8)
        + "&loader=" + loader() + "&protocolVersion=" + PROTOCOL;
  }

  /**
   * For example, version 1.2.0 on game 1.21 gives mclink-1.2.0-mc1.21-fabric.jar, and
   * releaseFilename compares candidate names against this.
   */
  public static String artifactName(String version) {
    return "mclink-" + version + "-mc" + gameVersion() + "-" + loader() + ".jar";
  }

  /** 26.3 的 Fabric 环境同时接受不带游戏版本后缀的文件名。 */
  public static boolean releaseFilename(String name, String version) {
    return name.equals(artifactName(version))
        || (gameVersion().equals("26.3") && loader().equals("fabric")
        && name.equals("mclink-" + version + ".jar"));
  }
}
