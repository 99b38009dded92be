/*
 * Asks the user to accept third-party room mods before an install goes on. Confirming returns to
 * the parent and then runs proceed, so any screen proceed opens replaces the parent rather than
 * being replaced by it. Cancelling only returns to the parent and never runs proceed.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ExecutableConsentScreen extends MclinkScreen {
    private final Screen parent;
    private final Runnable proceed;

    ExecutableConsentScreen(Screen parent, Runnable proceed) {
        super(Component.literal("确认安装房间模组"));
        this.parent = parent;
        this.proceed = proceed;
    }

    @Override protected void init() {
        int w = Math.min(600, width - 32);
        int x = (width - w) / 2;
        addRenderableWidget(MclinkButton.create(Component.literal("信任此房间并继续安装"), b -> {
            minecraft.setScreenAndShow(parent);
            proceed.run();
        }).bounds(x, height - 58, w, 22).build());
        addRenderableWidget(MclinkButton.create(Component.literal("取消安装"), b -> onClose())
                .bounds(x, height - 30, w, 22).build());
    }

    @Override public void extractContent(GuiGraphicsExtractor g,
                                         int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int w = Math.min(600, width - 32), x = (width - w) / 2, y = 45;
        g.text(font, "MCLINK / 第三方模组确认", x + 24, 12, UiTheme.TEXT, true);
        // Each warning paragraph is wrapped to the panel width, starting at y 45, with 12 px per
        // line and 8 px between paragraphs.
        for (String text : new String[] {
                "本次将安装并启用房间提供的第三方模组。",
                "模组能够执行代码、访问本机文件和网络。",
                "文件校验和结构检查不能保证模组安全。",
                "请只安装来自你信任的房主或官方服务器的模组。",
                "自动备份可以恢复文件，但不能隔离恶意代码。"
        }) {
            for (FormattedCharSequence line : font.split(Component.literal(text), w)) {
                g.text(font, line, x, y, UiTheme.TEXT, false);
                y += 12;
            }
            y += 8;
        }
    }

    @Override public void onClose() { minecraft.setScreenAndShow(parent); }
}
