/*
 * Lists cached room mod environments under the room environment root across three tabs. One tab
 * offers per-room enable, repair and clean actions, one offers backup restoration, and one offers
 * cache settings. init builds the widgets for the selected tab from entries. read scans the root
 * on a virtual thread and hands the results back to the client thread, which then rebuilds the
 * widgets. Switching, repair and cleanup actions open confirmation or child screens that return
 * here. init and extractContent repeat the same pagination arithmetic, so both must change
 * together.
 */
package cn.evnodex.client;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** 管理房间模组缓存与环境备份。 */
final class AssetManagerScreen extends MclinkScreen {
  /**
   * key is the room directory name. bytes is the combined size of its mods, resource pack and
   * shader pack folders. launchable records whether ModInstaller.cachedEnvironment accepted the
   * key without throwing.
   */
  private record Entry(String key, String name, long bytes, boolean launchable) {}
  private final Screen parent;
  private List<Entry> entries = List.of();
  private int page;
  private int tab;
  private String status = "正在读取缓存…";
  private boolean loading;

  AssetManagerScreen(Screen parent) {
    super(Component.literal("房间资源管理"));
    this.parent = parent;
  }

  private int contentWidth() {
    return Math.min(600, width - 32);
  }

  /**
   * The original backup and the snapshot keys have dedicated actions on the restore tab, so the
   * room list leaves them out.
   */
  private List<Entry> roomEntries() {
    return entries.stream()
        .filter(entry -> !entry.key().equals(ModInstaller.BASE_KEY))
        .filter(entry -> !RoomModSession.isSnapshot(entry.key()))
        .toList();
  }

  /**
   * A room with an install plan or journal present is mid-install, so its restore actions stay
   * disabled.
   */
  private boolean pending(String key) {
    var room = RoomEnvironment.root().resolve(key);
    return Files.exists(room.resolve("install.plan"))
        || Files.exists(room.resolve("install.journal"));
  }

  private Button action(String label, int x, int y, int w, Runnable task) {
    return addRenderableWidget(MclinkButton.create(Component.literal(label), button -> task.run())
        .bounds(x, y, w, 22).build());
  }

  @Override
  protected void init() {
    int w = contentWidth();
    int x = (width - w) / 2;
    // The first two tab buttons take a third of the width minus gaps, and the last takes the
    // remainder so rounding loss is absorbed. For example, w=601 gives third=196 and a last width
    // of 601-404=197.
    int third = (w - 12) / 3;
    var titles = new String[] {"房间模组", "恢复与备份", "缓存设置"};
    for (int index = 0; index < 3; index++) {
      int item = index;
      action(titles[index], x + index * (third + 6), 39, index == 2 ? w - 2 * (third + 6) : third,
          () -> {
            tab = item;
            page = 0;
            rebuildWidgets();
          });
    }
    if (tab == 0) {
      var rows = roomEntries();
      // Rows are 32 pixels apart starting at y=75, with space reserved for the footer. For
      // example, height 280 gives (280-151)/32 = 4 rows per page, and 9 entries give 3 pages.
      int pageSize = Math.max(1, (height - 151) / 32);
      int pages = Math.max(1, (rows.size() + pageSize - 1) / pageSize);
      // Clamps the page after a refresh or resize shrinks the list, so the first row index never
      // lands past the end.
      page = Math.min(page, pages - 1);
      for (int index = 0; index < pageSize; index++) {
        int actual = page * pageSize + index;
        if (actual >= rows.size()) break;
        var item = rows.get(actual);
        int y = 75 + index * 32;
        String title = item.name() + " · " + DownloadProgress.size(item.bytes())
            + (ManagedInstances.currentKey().equals(item.key()) ? " · 当前" : "");
        var label = new net.minecraft.client.gui.components.StringWidget(x, y, w - 170, 22,
            Component.literal(UiText.fit(font, title, w - 170)), font);
        label.setTooltip(Tooltip.create(Component.literal(title)));
        addRenderableWidget(label);
        var journal = RoomEnvironment.root().resolve(item.key()).resolve("install.journal");
        boolean recovery = java.nio.file.Files.isRegularFile(journal,
            java.nio.file.LinkOption.NOFOLLOW_LINKS);
        var switchButton = addRenderableWidget(MclinkButton.create(Component.literal(
                item.launchable() ? "启用模组" : "需重新缓存"),
            button -> minecraft.setScreenAndShow(
                new EnvironmentSwitchScreen(this, item.key(), item.name()))
        ).bounds(x + w - 164, y, 94, 22).build());
        // Enabling requires a usable cached environment and no interrupted journal or pending plan
        // for that room.
        switchButton.active = item.launchable() && !recovery
            && !java.nio.file.Files.exists(journal.resolveSibling("install.plan"));
        switchButton.setTooltip(Tooltip.create(Component.literal(
            "离线启用这套模组与已有本地配置；不自动加入房间。缺少缓存时先从大厅加入一次。")));
        var cleanButton = addRenderableWidget(MclinkButton.create(
            Component.literal(recovery ? "修复" : "清理"),
            button -> {
              if (recovery) {
                minecraft.setScreenAndShow(
                    new InstallRecoveryScreen(this,
                        RoomEnvironment.root().resolve(item.key()).resolve("install.journal")));
              } else {
                minecraft.setScreenAndShow(new ConfirmActionScreen(this,
                    "清理这个房间的下载缓存，备份和身份保留。再次加入时需重新下载。",
                    () -> remove(item.key())));
              }
            }).bounds(x + w - 64, y, 64, 22).build());
        // A room with a journal always gets the repair action. Otherwise cleaning is blocked for
        // protected rooms.
        cleanButton.active = recovery || !protectedKey(item.key());
      }
      action("‹", x, height - 63, 28, () -> {
        page = Math.max(0, page - 1);
        rebuildWidgets();
      }).active = page > 0;
      action("›", x + w - 28, height - 63, 28, () -> {
        page++;
        rebuildWidgets();
      }).active = page + 1 < pages;
    } else if (tab == 1) {
      var restoreBefore = addRenderableWidget(MclinkButton.create(
          Component.literal("恢复最近入房前的模组与设置"), button ->
          minecraft.setScreenAndShow(new EnvironmentSwitchScreen(this, RoomModSession.beforeKey(),
              "入房前模组"))).bounds(x, 91, w, 26).build().primary());
      restoreBefore.active = !RoomModSession.beforeKey().isBlank()
          && !pending(RoomModSession.beforeKey());
      var originalRestore = addRenderableWidget(MclinkButton.create(
          Component.literal("还原最初保存的模组与设置"), button ->
          minecraft.setScreenAndShow(new RestoreEnvironmentScreen(this))).bounds(x, 125, w, 26).build());
      originalRestore.active =
          java.nio.file.Files.isDirectory(
              RoomEnvironment.root().resolve(ModInstaller.BASE_KEY).resolve("mods"))
          && !pending(ModInstaller.BASE_KEY);
      var interrupted = entries.stream()
          .filter(entry -> java.nio.file.Files.isRegularFile(
              RoomEnvironment.root().resolve(entry.key()).resolve("install.journal"),
              java.nio.file.LinkOption.NOFOLLOW_LINKS))
          .toList();
      if (!interrupted.isEmpty()) {
        action("修复中断的安装（" + interrupted.size() + "）", x, 159, w, () ->
            minecraft.setScreenAndShow(new ChoiceScreen(this, "选择要修复的安装",
                interrupted.stream().map(Entry::name).toList(), -1,
                index -> minecraft.setScreenAndShow(new InstallRecoveryScreen(this,
                    RoomEnvironment.root().resolve(interrupted.get(index).key())
                        .resolve("install.journal"))))));
      }
    } else {
      // Indices match the four labels in the choice list, so a choice at index i stores values[i]
      // bytes. Returning to this screen rebuilds it, and the limit label then shows the new value.
      long[] values = {
          1024L * 1024 * 1024,
          2L * 1024 * 1024 * 1024,
          4L * 1024 * 1024 * 1024,
          8L * 1024 * 1024 * 1024
      };
      action("缓存上限：" + DownloadProgress.size(CachePolicy.limit()), x, 91, w, () ->
          minecraft.setScreenAndShow(new ChoiceScreen(this, "缓存上限（备份不自动清理）",
              java.util.List.of("1 GB", "2 GB", "4 GB", "8 GB"), -1, index -> {
                try {
                  CachePolicy.setLimit(values[index]);
                } catch (Exception error) {
                  status = Errors.describe(error);
                }
                minecraft.setScreenAndShow(this);
              })));
      action("清理未使用缓存", x, 125, w, () ->
          minecraft.setScreenAndShow(new ConfirmActionScreen(this,
          "清理未使用的模组、资源包与公共下载缓存；当前环境、备份、安装记录和存档会保留。",
          this::cleanUnused)));
    }
    action(loading ? "刷新中…" : "刷新", x, height - 32, (w - 8) / 2, this::read);
    action("返回", x + (w + 8) / 2, height - 32, (w - 8) / 2, this::onClose);
    // Loads automatically only on the first build, while the status still shows the initial
    // reading text. After any read the status changes, so an empty result does not trigger
    // repeated scans.
    if (entries.isEmpty() && !loading && status.equals("正在读取缓存…")) read();
  }

  /**
   * If the protection check throws, the key counts as protected, so the clean button stays
   * disabled and remove refuses.
   */
  private static boolean protectedKey(String key) {
    try {
      return CachePolicy.protectedRoom(key);
    } catch (RuntimeException ignored) {
      return true;
    }
  }

  private void read() {
    // The loading flag stops overlapping scans. It is cleared only on the client thread after the
    // results are applied.
    if (loading) return;
    loading = true;
    Thread.ofVirtual().start(() -> {
      List<Entry> loaded = new ArrayList<>();
      String text;
      try {
        var root = RoomEnvironment.root();
        var beforeRoom = RoomModSession.beforeKey();
        if (java.nio.file.Files.isDirectory(root)) {
          try (var paths = java.nio.file.Files.list(root)) {
            for (var path : paths.toList()) {
              // Only directories named with exactly 24 lowercase hex characters are considered,
              // and symbolic links are skipped.
              if (!path.getFileName().toString().matches("[0-9a-f]{24}")
                  || java.nio.file.Files.isSymbolicLink(path)) continue;
              var key = path.getFileName().toString();
              boolean snapshot = RoomModSession.isSnapshot(key);
              boolean interruptedInstall = java.nio.file.Files.isRegularFile(
                  path.resolve("install.journal"), java.nio.file.LinkOption.NOFOLLOW_LINKS);
              // Snapshot directories are listed only if they are the current pre-room snapshot or
              // hold an interrupted install.
              if (snapshot && !key.equals(beforeRoom) && !interruptedInstall) continue;
              long size = CachePolicy.size(path.resolve("mods"))
                  + CachePolicy.size(path.resolve("resourcepacks"))
                  + CachePolicy.size(path.resolve("shaderpacks"));
              // Empty rooms are dropped unless something still depends on them: an interrupted
              // install, the base backup, the pre-room snapshot, the current environment, or a
              // pending plan.
              if (size == 0 && !interruptedInstall
                  && !key.equals(ModInstaller.BASE_KEY) && !key.equals(beforeRoom)
                  && !key.equals(ManagedInstances.currentKey())
                  && !java.nio.file.Files.exists(path.resolve("install.plan"))) continue;
              // The first 8 characters of the key are the fallback name when room-info.json is
              // missing or unreadable.
              String name = path.getFileName().toString().substring(0, 8);
              if (path.getFileName().toString().equals(ModInstaller.BASE_KEY)) {
                name = "原始环境备份";
              } else if (snapshot) {
                name = "最近入房前模组";
              } else {
                try {
                  name = com.google.gson.JsonParser.parseString(
                          java.nio.file.Files.readString(path.resolve("room-info.json")))
                      .getAsJsonObject().get("name").getAsString();
                } catch (Exception ignored) {
                }
              }
              boolean launchable = false;
              try {
                ModInstaller.cachedEnvironment(key);
                launchable = true;
              } catch (Exception ignored) {
              }
              loaded.add(new Entry(key, name, size, launchable));
            }
          }
        }
        // Sort order is the base backup, then the pre-room snapshot, then all other rooms by name.
        loaded.sort(Comparator
            .comparingInt((Entry entry) -> entry.key().equals(ModInstaller.BASE_KEY) ? 0
                : entry.key().equals(beforeRoom) ? 1 : 2)
            .thenComparing(Entry::name));
        text = loaded.size() + " 套模组 · 缓存与备份 "
            + DownloadProgress.size(CachePolicy.usage()) + "；备份不自动清理";
      } catch (Exception error) {
        text = Errors.describe(error);
      }
      // Copies text into an effectively final variable so the client-thread lambda can capture it.
      var snapshot = text;
      minecraft.execute(() -> {
        entries = List.copyOf(loaded);
        status = snapshot;
        loading = false;
        // Widgets are rebuilt only if this screen is still shown, so a late result does not
        // rebuild a screen the player has left.
        if (minecraft.gui.screen() == this) rebuildWidgets();
      });
    });
  }

  private void cleanUnused() {
    Thread.ofVirtual().start(() -> {
      try {
        CachePolicy.trim(0, "", true);
        // After trimming, read runs on the client thread so its loading guard and state updates
        // stay on that thread.
        minecraft.execute(this::read);
      } catch (Exception error) {
        minecraft.execute(() -> status = Errors.describe(error));
      }
    });
  }

  private void remove(String key) {
    Thread.ofVirtual().start(() -> {
      try {
        // Protection is checked again at clean time because the state can change between drawing
        // the button and confirming.
        if (protectedKey(key)) throw new java.io.IOException("当前环境或安装任务不能清理");
        CachePolicy.clearRoom(key);
        minecraft.execute(this::read);
      } catch (Exception error) {
        minecraft.execute(() -> status = Errors.describe(error));
      }
    });
  }

  @Override
  public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    super.extractContent(graphics, mouseX, mouseY, delta);
    int w = contentWidth();
    int x = (width - w) / 2;
    graphics.text(font, "MCLINK / 资源与备份", x + 24, 12, UiTheme.TEXT, true);
    if (tab == 0) {
      var rows = roomEntries();
      // Repeats the page arithmetic from init so the indicator agrees with the rows that were
      // built.
      int pageSize = Math.max(1, (height - 151) / 32);
      int pages = Math.max(1, (rows.size() + pageSize - 1) / pageSize);
      graphics.centeredText(font, (page + 1) + " / " + pages, x + w / 2, height - 57, UiTheme.MUTED);
      if (rows.isEmpty()) {
        graphics.textWithWordWrap(font,
            Component.literal("没有房间缓存。入房下载后会显示，可在房主离线时启用模组。"),
            x + 12, 85, w - 24, UiTheme.MUTED);
      }
    } else {
      String text = tab == 1 ? "退出时选错也可在这里重新恢复"
          : "缓存按需清理，原始备份与当前环境会保留";
      graphics.text(font, UiText.fit(font, text, w), x, 73, UiTheme.MUTED, false);
      // The longer note sits at y=191 and is drawn only when the window is at least 300 pixels
      // tall.
      if (height >= 300) {
        String note = tab == 1
            ? "切换会先备份当前环境，确认关闭后从 PCL 手动重开；保留对应环境的配置和快捷键。"
            : "备份受保护，实际占用可能超过缓存上限。";
        graphics.textWithWordWrap(font, Component.literal(note), x, 191, w, UiTheme.MUTED);
      }
    }
    graphics.text(font, UiText.fit(font, status, w), x, height - 46, UiTheme.WARN, false);
  }

  @Override
  public void onClose() {
    minecraft.setScreenAndShow(parent);
  }
}
