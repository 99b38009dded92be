/*
 * Lets the user pick which of two saved copies of a character's progress to use, passing the key
 * singleplayer or playerdata to the callback, or returning to parent on cancel. The screen does
 * not close itself after a choice, so the callback decides what shows next.
 */
package cn.evnodex.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class CharacterSourceScreen extends MclinkScreen {
    private final Screen parent;
    private final Consumer<String> selected;

    CharacterSourceScreen(Screen parent, Consumer<String> selected) {
        super(Component.literal("选择旧角色数据"));
        this.parent = parent;
        this.selected = selected;
    }

    @Override
    protected void init() {
        int w = Math.min(430, width - 32), x = (width - w) / 2;
        // Buttons sit 119 pixels above the bottom but never above y 95, which keeps them below the
        // wrapped warning text that starts at y 45.
        int y = Math.max(95, height - 119);
        addRenderableWidget(MclinkButton.create(Component.literal("使用单人世界房主数据（level.dat）"), b -> selected.accept("singleplayer")).bounds(x, y, w, 22).build());
        addRenderableWidget(MclinkButton.create(Component.literal("使用独立玩家存档"), b -> selected.accept("playerdata")).bounds(x, y + 29, w, 22).build());
        addRenderableWidget(MclinkButton.create(Component.literal("取消"), b -> onClose()).bounds(x, y + 58, w, 22).build());
    }

    @Override
    public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int w = Math.min(430, width - 32), x = (width - w) / 2;
        g.text(font, "MCLINK / 选择旧角色数据", x + 24, 12, UiTheme.TEXT, true);
        g.textWithWordWrap(font, Component.literal("此角色有两份不同的进度。请与原玩家核对哪份正确；确认归属后先备份，再启用选定数据。不会合并背包。"), x, 45, w, UiTheme.WARN);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
