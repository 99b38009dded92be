/*
 * Shows an explanation split into pages and asks the user to confirm or cancel an action. The page
 * index survives rebuildWidgets: the page buttons change it and rebuild, init checks it against
 * the page count recomputed from the current size, and extractContent derives the same count to
 * draw the visible lines. Both choices return to the parent screen, and only confirming runs the
 * action.
 */
package cn.evnodex.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ConfirmActionScreen extends MclinkScreen {
    private final Screen parent;
    private final String explanation;
    private final Runnable action;
    private int page;

    /**
     * Leaves 137 pixels for the title and buttons and fits 11-pixel lines into the rest, at least
     * one: a height of 240 gives 103 / 11 = 9 lines.
     */
    private int linesPerPage() { return Math.max(1, (this.height - 137) / 11); }

    private int w() { return Math.min(440, this.width - 32); }

    ConfirmActionScreen(Screen parent, String explanation, Runnable action) {
        super(Component.literal("确认操作"));
        this.parent = parent; this.explanation = explanation; this.action = action;
    }

    @Override
    protected void init() {
        int w = w(); int x = (this.width - w) / 2;
        // Ceiling division: 20 wrapped lines at 9 per page give (20 + 8) / 9 = 3 pages, and empty
        // text still counts as one page.
        int pages = Math.max(1, (this.font.split(Component.literal(explanation), w).size() + linesPerPage() - 1) / linesPerPage());
        // A resize can shrink the page count, so the kept index is pulled back to the last page.
        this.page = Math.min(this.page, pages - 1);
        if (pages > 1) {
            Button previous = this.addRenderableWidget(MclinkButton.create(Component.literal("‹ 上一页"), b -> { this.page--; this.rebuildWidgets(); }).bounds(x, this.height - 89, 94, 22).build());
            previous.active = this.page > 0;
            Button next = this.addRenderableWidget(MclinkButton.create(Component.literal("下一页 ›"), b -> { this.page++; this.rebuildWidgets(); }).bounds(x + w - 94, this.height - 89, 94, 22).build());
            next.active = this.page + 1 < pages;
        }
        this.addRenderableWidget(MclinkButton.create(Component.literal("确认并继续"), b -> {
            // The parent is shown before the action runs, so any screen the action opens replaces
            // the parent instead of being replaced by it.
            this.minecraft.setScreenAndShow(this.parent);
            this.action.run();
        }).bounds(x, this.height - 60, (w - 8) / 2, 22).build().primary());
        this.addRenderableWidget(MclinkButton.create(Component.literal("取消"), b -> this.onClose()).bounds(x + (w + 8) / 2, this.height - 60, (w - 8) / 2, 22).build());
    }

    @Override
    public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractContent(graphics, mouseX, mouseY, partialTick);
        int w = w(); int x = (this.width - w) / 2; List<FormattedCharSequence> lines = this.font.split(Component.literal(explanation), w);
        int count = linesPerPage();
        for (int i = 0; i < count && page * count + i < lines.size(); i++) graphics.text(this.font, lines.get(page * count + i), x, 44 + i * 11, -1182214, false);
        int pages = Math.max(1, (lines.size() + count - 1) / count);
        if (pages > 1) graphics.centeredText(this.font, (page + 1) + " / " + pages, this.width / 2, this.height - 82, UiTheme.MUTED);
    }

    @Override
    public void onClose() { this.minecraft.setScreenAndShow(this.parent); }
}
