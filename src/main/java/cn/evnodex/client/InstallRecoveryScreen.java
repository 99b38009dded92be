/*
 * A screen for a room mod install that stopped halfway: it reads the install journal once into a
 * summary and offers to roll the install back. On confirm, a virtual thread starts the install
 * helper in recovery mode with this game's PID and output sent to install.log. It then checks the
 * helper is still running after 500 ms and stops the game so the helper can work. busy blocks a
 * second start and the cancel path while this runs, and it is cleared only when starting fails.
 */
package cn.evnodex.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Explains an interrupted room-mod install from its journal and rolls it back with the install helper after the game closes. */
final class InstallRecoveryScreen extends MclinkScreen {
    private final Screen parent;
    private final Path journal;
    private final String summary;
    private String status = "确认后关闭游戏，由恢复助手还原模组与设置；完成后请从 PCL 手动重开原版本。";
    private boolean busy;

    InstallRecoveryScreen(Screen parent, Path journal) {
        super(Component.literal("修复中断的安装"));
        this.parent = parent;
        this.journal = journal;
        // Built once here, so later changes to the journal do not show until the screen is opened
        // again.
        this.summary = describe(journal);
    }

    /**
     * Reads the keys state, moves, copies, settingsStarted and history; missing counts show as
     * "?", and an unreadable journal gives a one-line message instead.
     */
    private static String describe(Path journal) {
        Properties values = new Properties();
        try (InputStream input = Files.newInputStream(journal, LinkOption.NOFOLLOW_LINKS)) {
            values.load(input);
        } catch (IOException error) {
            return "无法读取安装记录：" + journal;
        }
        String text = "房间环境：" + journal.getParent().getFileName()
                + "\n状态：" + (values.getProperty("state", "").equals("committed") ? "已完成，仅需清理记录" : "安装未完成")
                + "\n计划：移走 " + values.getProperty("moves", "?") + " 个原有模组到备份，复制 "
                + values.getProperty("copies", "?") + " 个房间模组"
                + (Boolean.parseBoolean(values.getProperty("settingsStarted")) ? "；本地设置已开始切换，将一并还原" : "")
                + "\n备份：" + values.getProperty("history", "");
        try {
            // The first line of install-error.txt is added when it is a regular file, not reached
            // through a link; read errors are ignored.
            Path error = journal.resolveSibling("install-error.txt");
            if (Files.isRegularFile(error, LinkOption.NOFOLLOW_LINKS))
                text += "\n错误：" + Files.readString(error).lines().findFirst().orElse("");
        } catch (IOException ignored) {
        }
        return text + "\n日志：" + journal.resolveSibling("install.log");
    }

    @Override protected void init() {
        // Width is capped at 400 with 16 px margins each side: a 300-wide screen gives w = 268 and
        // x = 16.
        int w = Math.min(400, width - 32), x = (width - w) / 2;
        var repair = addRenderableWidget(MclinkButton.create(Component.literal("确认修复并关闭游戏"), b -> repair())
                .bounds(x, height - 66, w, 22).build().primary());
        // rebuildWidgets runs init again, so the button follows busy.
        repair.active = !busy;
        addRenderableWidget(MclinkButton.create(Component.literal("取消"), b -> onClose())
                .bounds(x, height - 38, w, 22).build());
    }

    // Starts ModInstallHelper --recover <pid> <journal> as ModInstaller.schedule starts the installer, then closes the game.
    private void repair() {
        if (busy) return;
        busy = true;
        status = "正在启动恢复助手…";
        rebuildWidgets();
        Thread.ofVirtual().start(() -> {
            try {
                // The journal may be gone by the time the button is pressed.
                if (!Files.isRegularFile(journal, LinkOption.NOFOLLOW_LINKS)) throw new IOException("安装记录已不存在，无需修复");
                Path self = ModInstaller.locateSelf(ModCatalog.modsDir());
                ProcessBuilder builder = ModInstaller.helper(self, "--recover",
                        Long.toString(ProcessHandle.current().pid()), journal.toString());
                builder.redirectErrorStream(true);
                // Appending keeps earlier log lines that the summary points to.
                builder.redirectOutput(ProcessBuilder.Redirect.appendTo(journal.resolveSibling("install.log").toFile()));
                Process helper = builder.start();
                // The helper waits for the game to exit: one that has already ended could not start.
                if (helper.waitFor(500, TimeUnit.MILLISECONDS))
                    throw new IOException("恢复助手未能启动，请查看 " + journal.resolveSibling("install.log"));
                PendingJoin.discard();
                // Screen and game calls are handed back to the client thread through execute.
                minecraft.execute(() -> { RoomModSession.suppressNextDisconnect(); minecraft.stop(); });
            } catch (Exception error) {
                // On failure busy is cleared and the widgets are rebuilt, so the button works
                // again and the error shows in the status line.
                minecraft.execute(() -> { busy = false; status = "无法修复：" + Errors.describe(error); rebuildWidgets(); });
            }
        });
    }

    @Override public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int w = Math.min(400, width - 32), x = (width - w) / 2;
        g.text(font, "MCLINK / 修复中断的安装", x + 24, 12, UiTheme.ACCENT, true);
        g.textWithWordWrap(font, Component.literal(summary), x, 40, w, UiTheme.TEXT);
        // The status sits 110 px above the bottom but never above y = 130.
        g.textWithWordWrap(font, Component.literal(status), x, Math.max(130, height - 110), w, UiTheme.WARN);
    }

    @Override public void onClose() {
        // Ignored while busy, Escape included, so the screen cannot be left while the helper is
        // starting.
        if (!busy) minecraft.setScreenAndShow(parent);
    }
}
