/*
 * Confirmation screen that swaps the game back to its original mod environment and then shuts the
 * game down. Confirming starts a virtual thread that discards any pending join, schedules the
 * original-environment install against the pending-join path and marks the session. It then hands
 * back to the client thread to stop the game. The busy flag covers the whole operation: it ignores
 * repeat presses and blocks closing the screen. Only a failure clears the flag, because success
 * ends the game.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class RestoreEnvironmentScreen extends MclinkScreen {
    private final Screen parent;
    private String status = "备份当前模组和配置后还原；请从 PCL 手动重开。旧备份无配置时保留当前设置。";
    private boolean busy;
    RestoreEnvironmentScreen(Screen parent) { super(Component.literal("恢复原始模组")); this.parent = parent; }
    protected void init() {
        int x = width / 2 - 170, y = height / 2 - 42;
        addRenderableWidget(MclinkButton.create(Component.literal("确认恢复并关闭游戏"), b -> restore())
            .bounds(x, y + 42, 165, 20).build());
        addRenderableWidget(MclinkButton.create(Component.literal("取消"), b -> onClose())
            .bounds(x + 175, y + 42, 165, 20).build());
    }
    private void restore() {
        // Setting busy before the thread starts makes a second click a no-op and also makes
        // onClose refuse to leave while work is running.
        if (busy) return; busy = true; status = "正在准备原始模组环境…";
        Thread.ofVirtual().start(() -> {
            try {
                // The pending join is discarded first, so the restore scheduled on the same path
                // is the only work waiting for the next launch.
                PendingJoin.discard();
                ModInstaller.schedule(ModInstaller.originalEnvironment(), PendingJoin.path());
                RoomModSession.environmentSelected();
                // Disconnect suppression is armed on the client thread just before stop, so the
                // shutdown is not reported as an ordinary disconnect.
                minecraft.execute(() -> { RoomModSession.suppressNextDisconnect(); minecraft.stop(); });
            } catch (Exception error) {
                // Failure state is written on the client thread so that rendering and onClose see
                // busy cleared together with the new status text.
                minecraft.execute(() -> { busy = false; status = "恢复失败：" + Errors.describe(error); });
            }
        });
    }
    @Override public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractContent(graphics, mouseX, mouseY, partialTick);
        int x = width / 2 - 170;
        graphics.text(font, "MCLINK  /  模组环境", x + 24, 11, 0xFFF1FCFA, true);
        graphics.text(font, "还原首次备份的模组与配置；当前文件会先备份。", x, height / 2 - 42, 0xFFD6E9E8, false);
        graphics.textWithWordWrap(font, Component.literal(status), x, height / 2 - 18, 340, UiTheme.WARN);
    }
    @Override public void onClose() { if (!busy) minecraft.setScreenAndShow(parent); }
}
