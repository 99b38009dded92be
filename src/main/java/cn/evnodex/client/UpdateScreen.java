/*
 * Runs the update flow in order: check the published release, download and verify it, then confirm
 * the install and stop the game. Each step runs on a virtual thread, and its result is applied on
 * the client thread through `minecraft.execute`. The `busy` flag keeps only one step running, and
 * `rebuildWidgets` re-runs init so the button labels follow the state. The `installing` flag locks
 * the screen once the install is scheduled.
 */
package cn.evnodex.client;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class UpdateScreen extends MclinkScreen {
    private final Screen parent;
    private ClientUpdates.Release release;
    private Path downloaded;
    /**
     * `checked` records that a check has started, so a later init from a rebuild or resize does
     * not check again; `installing` blocks the back button and onClose.
     */
    private boolean busy, checked, installing;
    /**
     * Volatile because the download thread writes it while the render thread reads it.
     */
    private volatile long received;
    private String message = "正在检查官网版本…";
    private final String previousInstall = ClientUpdates.installationStatus();
    /**
     * Both values are read once when the screen is built, not on each frame.
     */
    private final boolean nameNeedsUpdate = ClientUpdates.filenameNeedsUpdate();

    UpdateScreen(Screen parent) {
        super(Component.literal("mclink 在线更新"));
        this.parent = parent;
    }

    private int w() { return Math.min(500, width - 32); }

    @Override protected void init() {
        int w = w(), x = (width - w) / 2, half = (w - 8) / 2;
        // `rename` covers the same version with a file name that still needs updating, so the same
        // release is downloaded again to correct it.
        boolean rename = release != null && nameNeedsUpdate
                && release.version().equals(ClientUpdates.currentVersion());
        var primary = addRenderableWidget(MclinkButton.create(Component.literal(
                downloaded != null ? "确认并关闭游戏安装" : busy ? "处理中…"
                        : rename ? "下载并整理文件名"
                        : release != null && ClientUpdates.newer(release.version()) ? "下载更新" : "检查更新"),
                b -> {
                    // Priority: a finished download goes to confirm; a newer release or a rename
                    // goes to download; anything else checks again.
                    if (downloaded != null) confirm();
                    else if (release != null && (ClientUpdates.newer(release.version()) || rename)) download();
                    else check();
                }).bounds(x, height - 61, w, 24).build().primary());
        primary.active = !busy;
        // While an interrupted task is pending, this button clears it instead of checking.
        addRenderableWidget(MclinkButton.create(Component.literal(ClientUpdates.pending() ? "清理中断任务" : "重新检查"), b -> {
            if (ClientUpdates.pending()) {
                try { ClientUpdates.clearAbandoned(); message = "中断任务已清理，旧版备份保留"; rebuildWidgets(); }
                catch (Exception error) { message = Errors.describe(error); }
            } else check();
        }).bounds(x, height - 32, half, 22).build()).active = !busy;
        addRenderableWidget(MclinkButton.create(Component.literal(busy && !installing ? "返回（后台继续）" : "返回"),
                        b -> onClose()).bounds(x + half + 8, height - 32, half, 22).build())
                .active = !installing;
        // The first init starts a check on its own.
        if (!checked) check();
    }

    private void check() {
        if (busy) return;
        busy = true;
        // Set before the rebuild below, so the init that the rebuild runs does not start a second
        // check.
        checked = true;
        received = 0;
        message = "正在检查官网版本…";
        // Only rebuild while this screen is shown, because check also runs during the first init.
        if (minecraft.gui.screen() == this) rebuildWidgets();
        Thread.ofVirtual().start(() -> {
            try {
                ClientUpdates.Release found = ClientUpdates.check();
                minecraft.execute(() -> {
                    release = found;
                    // A new check drops any earlier download, so the primary button cannot install
                    // a file from a previous release.
                    downloaded = null;
                    busy = false;
                    message = ClientUpdates.newer(found.version()) ? "发现兼容更新，可先下载，稍后安装"
                            : "当前版本已是最新或高于官网发布版本";
                    if (minecraft.gui.screen() == this) rebuildWidgets();
                });
            } catch (Exception error) { failed(error); }
        });
    }

    private void download() {
        if (busy) return;
        busy = true;
        received = 0;
        message = "正在下载并校验…";
        rebuildWidgets();
        // Keeps the release chosen now, so a later check cannot change what this thread downloads.
        ClientUpdates.Release selected = release;
        Thread.ofVirtual().start(() -> {
            try {
                Path file = ClientUpdates.download(selected, n -> received = n);
                minecraft.execute(() -> {
                    downloaded = file;
                    busy = false;
                    message = "下载校验成功；确认安装后关闭游戏，再从 PCL 手动打开";
                    if (minecraft.gui.screen() == this) rebuildWidgets();
                });
            } catch (Exception error) { failed(error); }
        });
    }

    private void confirm() {
        // If the updater is not idle, the error is shown and no confirm screen opens.
        try { ClientUpdates.requireIdle(); }
        catch (Exception error) { message = Errors.describe(error); return; }
        minecraft.setScreenAndShow(new ConfirmActionScreen(this,
                "安装 " + release.filename() + "，旧 JAR 移出 mods 并保留备份。确认后关闭游戏，等待安装助手完成再从 PCL 手动重开；其他模组和设置保留。",
                () -> {
                    busy = true;
                    // From here, back and onClose are disabled until a failure resets the flag.
                    installing = true;
                    message = "正在准备更新助手…";
                    rebuildWidgets();
                    Thread.ofVirtual().start(() -> {
                        try {
                            ClientUpdates.schedule(release, downloaded);
                            // The game stops only after scheduling succeeds; a failure goes to
                            // `failed` and leaves the game running.
                            minecraft.execute(() -> minecraft.stop());
                        } catch (Exception error) { failed(error); }
                    });
                }));
    }

    /**
     * Called from the worker threads, so the flag and message changes are posted to the client
     * thread.
     */
    private void failed(Exception error) {
        minecraft.execute(() -> {
            busy = false;
            installing = false;
            message = "更新失败：" + Errors.describe(error);
            if (minecraft.gui.screen() == this) rebuildWidgets();
        });
    }

    @Override public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int w = w(), x = (width - w) / 2;
        g.text(font, "MCLINK / 在线更新", x + 24, 12, UiTheme.TEXT, true);
        UiTheme.card(g, x, 39, w, 62, UiTheme.PANEL, UiTheme.LINE);
        g.text(font, "当前版本  v" + ClientUpdates.currentVersion(), x + 12, 51, UiTheme.TEXT, true);
        g.text(font, "官网版本  " + (release == null ? "待查询"
                        : "v" + release.version() + " · MC " + release.gameVersion() + " · " + release.validation()),
                x + 12, 73, UiTheme.MUTED, false);
        String installed = previousInstall;
        if (!installed.isBlank())
            g.text(font, UiText.fit(font, installed, w), x, 101, UiTheme.MUTED, false);
        int y = 114;
        List<FormattedCharSequence> lines = font.split(Component.literal(message), w);
        // At most three wrapped lines of the status message are drawn.
        for (int i = 0; i < Math.min(3, lines.size()); i++)
            g.text(font, lines.get(i), x, y + i * 11, UiTheme.WARN, false);
        if (received > 0 && release != null) {
            // The bar sits at y=155, moving higher on short windows so it stays above the buttons
            // at height-61.
            int barY = Math.min(height - 87, 155);
            UiTheme.card(g, x, barY, w, 5, UiTheme.PANEL, UiTheme.LINE);
            // The fill fraction is capped at 1; 5MB received of 10MB at w=468 fills 234px.
            g.fill(x, barY, x + (int) (w * Math.min(1, (double) received / release.bytes())), barY + 5, UiTheme.ACCENT);
            g.text(font, DownloadProgress.size(received) + " / " + DownloadProgress.size(release.bytes()), x, barY + 10, UiTheme.MUTED, false);
        } else if (height >= 270)
            g.text(font, "通过官网 HTTPS 下载；校验版本、大小和 SHA-256", x, height - 87, UiTheme.MUTED, false);
    }

    @Override public void onClose() {
        // Ignored while installing, so Escape cannot leave during the install.
        if (!installing) minecraft.setScreenAndShow(parent);
    }
}
