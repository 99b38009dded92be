/*
 * Shows a room description split into pages of five fixed-width slices, each slice drawn as a
 * disabled button. Page navigation does not change this screen; it opens a new instance at the
 * next page index. Each new instance recomputes the layout in init and clamps the index there. The
 * back button returns to the screen that opened this one.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class RoomDescriptionScreen extends MclinkScreen {
    private final Screen parent;
    private final String text;
    /**
     * Zero-based page index; init lowers it to the last page when it runs past the end.
     */
    private int page;

    RoomDescriptionScreen(Screen parent, String text) {
        this(parent, text, 0);
    }

    private RoomDescriptionScreen(Screen parent, String text, int page) {
        super(Component.literal("房间介绍"));
        this.parent = parent;
        // A blank description becomes placeholder text, so there is always at least one slice to
        // show.
        this.text = text.isBlank() ? "房主未填写介绍" : text;
        this.page = page;
    }

    @Override
    protected void init() {
        int left = width / 2 - 170;
        int widthChars = 28;
        // Ceiling division by 28 characters per slice: 60 characters gives (60 + 27) / 28 = 3
        // lines.
        int lines = (text.length() + widthChars - 1) / widthChars;
        // Five lines per page, rounded up: 11 lines gives (11 + 4) / 5 = 3 pages. The max keeps at
        // least one page.
        int pages = Math.max(1, (lines + 4) / 5);
        page = Math.min(page, pages - 1);
        for (int index = 0; index < 5; index++) {
            // Character offset of this slice, for example page 1, index 2 gives (5 + 2) * 28 =
            // 196.
            int start = (page * 5 + index) * widthChars;
            if (start >= text.length()) break;
            int end = Math.min(start + widthChars, text.length());
            Button line = addRenderableWidget(MclinkButton.create(
                            Component.literal(text.substring(start, end)), button -> {})
                    .bounds(left, 25 + index * 23, 340, 20).build());
            // The slice is display-only, so its button is disabled.
            line.active = false;
        }
        MclinkButton previous = addRenderableWidget(MclinkButton.create(
                        Component.literal("上一页"), button -> change(-1))
                .bounds(left, height - 55, 100, 20).build());
        previous.active = page > 0;
        Button counter = addRenderableWidget(MclinkButton.create(
                        Component.literal(page + 1 + "/" + pages), button -> {})
                .bounds(left + 110, height - 55, 120, 20).build());
        counter.active = false;
        MclinkButton next = addRenderableWidget(MclinkButton.create(
                Component.literal("下一页"), button -> change(1)).bounds(left + 240, height - 55, 100, 20).build());
        next.active = page + 1 < pages;
        addRenderableWidget(MclinkButton.create(Component.literal("返回详情"), button -> onClose())
                .bounds(left, height - 29, 340, 20).build());
    }

    private void change(int direction) {
        // The previous button is only enabled when page is above 0, so the index passed here never
        // goes negative.
        minecraft.setScreenAndShow(new RoomDescriptionScreen(parent, text, page + direction));
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
