/*
 * Confirms and carries out a switch to a cached mod environment identified by key. apply does the
 * work on a virtual thread. When the loaded mods and settings already match the cache, it only
 * records the choice; otherwise it schedules the install and stops the game. Screen state changes
 * go back to the render thread through minecraft.execute. busy blocks a second apply and closing
 * the screen while work runs.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class EnvironmentSwitchScreen extends MclinkScreen {
    private final Screen parent;
    private final String key;
    private final String name;
    private boolean busy;
    private String status = "备份当前模组和设置，再恢复目标设置。确认关闭后，请从 PCL 手动重开原版本。旧缓存没有配置备份时保留当前设置。";

    EnvironmentSwitchScreen(Screen parent, String key, String name) {
        super(Component.literal("切换模组环境"));
        this.parent = parent;
        this.key = key;
        this.name = name;
    }

    @Override protected void init() {
        int w = Math.min(400, width - 32);
        int x = (width - w) / 2;
        addRenderableWidget(MclinkButton.create(Component.literal("确认启用，必要时关闭游戏"), b -> apply())
                .bounds(x, height - 66, w, 22).build().primary());
        addRenderableWidget(MclinkButton.create(Component.literal("取消"), b -> onClose())
                .bounds(x, height - 38, w, 22).build());
    }

    private void apply() {
        // busy is reset only on the no-restart and error paths. After the game is told to stop it
        // stays true, so the screen cannot be left.
        if (busy) return;
        busy = true;
        status = "正在校验缓存文件…";
        Thread.ofVirtual().start(() -> {
            try {
                ModInstaller.Prepared prepared = ModInstaller.cachedEnvironment(key);
                if (ModInstaller.matchesPrepared(prepared)
                        && !ModInstaller.settingsSwitchNeeded(key)) {
                    // The loaded mods and settings already match: switch without restarting.
                    if (ManagedInstances.currentKey().equals(ModInstaller.BASE_KEY)) {
                        LocalModSettings.ensureInitial(ManagedInstances.originalGameDir(), RoomEnvironment.root());
                    }
                    ModInstaller.rememberEnvironment(key);
                    RoomModSession.environmentSelected();
                    minecraft.execute(() -> { busy = false;
                        status = "已启用这套模组，无需关闭游戏；返回资源管理可查看当前状态。"; });
                    return;
                }
                PendingJoin.discard(); // This operation activates an environment but does NOT join.
                ModInstaller.schedule(prepared, PendingJoin.path());
                RoomModSession.environmentSelected();
                // Stop is requested only after schedule returns, so a failure there reaches the
                // catch and leaves the game running with the error shown.
                minecraft.execute(() -> { RoomModSession.suppressNextDisconnect(); minecraft.stop(); });
            } catch (Exception error) {
                minecraft.execute(() -> { busy = false;
                    status = "无法切换：" + Errors.describe(error); });
            }
        });
    }

    @Override public void extractContent(GuiGraphicsExtractor g,
                                         int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        // The width matches init: at most 400 px, centred, with 16 px margins on narrow windows.
        // The status text sits at mid-height but never above y 93.
        int w = Math.min(400, width - 32), x = (width - w) / 2;
        g.text(font, "MCLINK / 切换模组", x, 26, UiTheme.ACCENT, true);
        g.textWithWordWrap(font, Component.literal("目标：" + name
                + "\n恢复这套模组的本地配置与快捷键；不自动加入房间或启动游戏。"), x, 50, w, UiTheme.TEXT);
        g.textWithWordWrap(font, Component.literal(status), x, Math.max(93, height / 2),
                w, UiTheme.WARN);
    }

    @Override public void onClose() {
        if (!busy) minecraft.setScreenAndShow(parent);
    }
}
