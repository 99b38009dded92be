/*
 * Confirmation screen shown once a room's files are ready. Confirming checks access to the room,
 * records state, saves the pending join, then either schedules the mod install or marks the join
 * ready, and finally stops the game. Going back returns to the parent screen unless that work is
 * still running.
 */
package cn.evnodex.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class RestartReadyScreen extends MclinkScreen {
    private final Screen parent;
    private final LobbyApi.Room room;
    private final ModInstaller.Prepared prepared;
    private final List<String> packs;
    private final boolean downloadedResources;
    private String message = "";
    /**
     * Set while the background work runs, which blocks a second confirm and closing the screen; it
     * is cleared only after a failure.
     */
    private boolean busy;

    RestartReadyScreen(Screen parent, LobbyApi.Room room,
            ModInstaller.Prepared prepared, List<String> packs,
            boolean downloadedResources) {
        super(Component.literal("房间文件已准备好"));
        this.parent = parent; this.room = room; this.prepared = prepared;
        this.packs = List.copyOf(packs); this.downloadedResources = downloadedResources;
    }

    @Override protected void init() {
        // Buttons sit at top+88 and top+116, below the text lines that extractContent draws from
        // the same top value.
        int left = width / 2 - 170, top = Math.max(25, height / 2 - 82);
        addRenderableWidget(MclinkButton.create(Component.literal("确认关闭 · 从 PCL 手动重开"),
                button -> confirm()).bounds(left, top + 88, 340, 20).build().primary());
        addRenderableWidget(MclinkButton.create(Component.literal("暂不关闭，返回核对"),
                button -> onClose()).bounds(left, top + 116, 340, 20).build());
    }

    private void confirm() {
        if (busy) return;
        busy = true;
        message = "正在保存续入信息…";
        Thread.ofVirtual().start(() -> {
            try {
                // The steps run in order: access check, state capture, pending-join save, then
                // either the install schedule or the ready mark. Any exception discards the saved
                // pending join.
                LobbyApi.requireCurrentAccess(room);
                RoomModSession.captureBefore(room);
                PendingJoin.save(room, prepared.roomKey(), packs);
                if (prepared.restartRequired())
                    ModInstaller.schedule(prepared, PendingJoin.path());
                else PendingJoin.markReadyWithoutModChange(prepared.roomKey());
                // The game is stopped on the game thread, and only after every step has succeeded.
                minecraft.execute(() -> {
                    message = "请重新打开游戏；mclink 会自动进入此房间";
                    minecraft.stop();
                });
            } catch (Exception error) {
                PendingJoin.discard();
                minecraft.execute(() -> {
                    busy = false;
                    message = "无法安排安装：" + Errors.describe(error);
                });
            }
        });
    }

    @Override public void extractContent(GuiGraphicsExtractor graphics,
            int mouseX, int mouseY, float partialTick) {
        super.extractContent(graphics, mouseX, mouseY, partialTick);
        int left = Math.max(16, width / 2 - 168), top = Math.max(25, height / 2 - 82);
        graphics.text(font, "MCLINK  /  下载完成", left, top, UiTheme.ACCENT, true);
        graphics.text(font, UiText.fit(font, "房间：" + room.name(),
                Math.min(340, width - 32)), left, top + 22, UiTheme.TEXT, false);
        graphics.text(font, downloadedResources ? "资源包下载并校验成功"
                : "房间文件已下载并校验成功", left, top + 40, UiTheme.TEXT, false);
        graphics.text(font, prepared.restartRequired()
                ? "关闭后安装模组，请稍等再从 PCL 手动重开原版本" : "确认后关闭；请从 PCL 手动重新打开原版本",
                left, top + 57, UiTheme.WARN, false);
        // The warning depends on whether a world is loaded when the screen is drawn.
        graphics.text(font, UiText.fit(font, minecraft.level != null
                ? "确认会保存并退出当前世界；房主的访客会断开"
                : "不同模组先备份；10 分钟内重开后自动加入", Math.min(340, width - 32)),
                left, top + 72, UiTheme.WARN, false);
        if (!message.isBlank()) graphics.textWithWordWrap(font,
                Component.literal(message), left, height - 47, Math.min(340, width - 32), UiTheme.WARN);
    }

    /**
     * Ignored while busy, so the background work cannot be left running with a different screen
     * open.
     */
    @Override public void onClose() { if (!busy) minecraft.setScreenAndShow(parent); }
}
