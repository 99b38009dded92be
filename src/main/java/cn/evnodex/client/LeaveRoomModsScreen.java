/*
 * Shown after leaving a room, this screen offers three choices: restore the pre-room mods through
 * an environment switch on the saved key, keep the current mods, or open asset management. Closing
 * the screen either returns to the game or goes back to the parent screen.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class LeaveRoomModsScreen extends MclinkScreen {
    private final Screen parent; private final boolean returnToGame;
    LeaveRoomModsScreen(Screen parent, boolean returnToGame) { super(Component.literal("退出房间后的模组")); this.parent = parent; this.returnToGame = returnToGame; }
    @Override protected void init() {
        // Buttons are at most 380 wide with 16 px side margins. The three 22 px rows, placed 28 px
        // apart, start 91 px above the bottom.
        int w = Math.min(380, width - 32), x = (width - w) / 2, y = height - 91;
        addRenderableWidget(MclinkButton.create(Component.literal("恢复入房前模组"), b -> minecraft.setScreenAndShow(new EnvironmentSwitchScreen(this, RoomModSession.beforeKey(), "入房前模组"))).bounds(x, y, w, 22).build().primary());
        addRenderableWidget(MclinkButton.create(Component.literal("暂时保留当前模组"), b -> onClose()).bounds(x, y + 28, w, 22).build());
        addRenderableWidget(MclinkButton.create(Component.literal("打开资源管理，再选择"), b -> minecraft.setScreenAndShow(new AssetManagerScreen(this))).bounds(x, y + 56, w, 22).build());
    }
    /**
     * The same width and x are worked out again as in init, so the text lines up with the buttons.
     */
    @Override public void extractContent(GuiGraphicsExtractor g, int mx, int my, float pt) { super.extractContent(g, mx, my, pt); int w = Math.min(380, width - 32), x = (width - w) / 2; g.text(font, "MCLINK / 已退出房间", x, 26, UiTheme.ACCENT, true); g.textWithWordWrap(font, Component.literal("要恢复入房前的模组、配置与快捷键吗？恢复需要确认关闭游戏，再从 PCL 手动重开。选择保留后，也能在资源管理里重新选择。"), x, 49, w, UiTheme.TEXT); }
    /**
     * A null screen means going back to the running game.
     */
    @Override public void onClose() { minecraft.setScreenAndShow(returnToGame ? null : parent); }
}
