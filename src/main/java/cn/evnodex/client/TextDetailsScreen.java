/*
 * Shows a long text wrapped to the panel width, one screen of lines at a time. The `offset` field
 * is the first wrapped line drawn, and the arrow buttons and the scroll callbacks move it in steps
 * of three. Each render rewraps the text, clamps `offset` and draws from it, and closing returns
 * to the parent screen.
 */
package cn.evnodex.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class TextDetailsScreen extends MclinkScreen {
    private final Screen parent;
    private final String text;
    /**
     * Index of the first wrapped line drawn; it is clamped every frame to the range 0 to lines
     * minus visible rows.
     */
    private int offset;

    TextDetailsScreen(Screen parent, String title, String text) {
        super(Component.literal(title));
        this.parent = parent;
        this.text = text;
    }

    @Override protected void init() {
        // Panel width is capped at 620 with a 16px margin each side; for a width of 500 this gives
        // w=468 and x=16.
        int w = Math.min(620, width - 32), x = (width - w) / 2;
        // The scroll callbacks match the arrow buttons: up stops at 0, and down stops at the last
        // offset that still fills the view.
        scrollRows(38, height - 40, () -> offset = Math.max(0, offset - 3), () -> offset = Math.min(Math.max(0, lines() - visible()), offset + 3));
        addRenderableWidget(MclinkButton.create(Component.literal("↑"), b -> offset = Math.max(0, offset - 3)).bounds(x, height - 30, 28, 20).build());
        addRenderableWidget(MclinkButton.create(Component.literal("返回"), b -> onClose()).bounds(x + 34, height - 30, w - 68, 20).build());
        addRenderableWidget(MclinkButton.create(Component.literal("↓"),
                b -> offset = Math.min(Math.max(0, lines() - visible()), offset + 3)).bounds(x + w - 28, height - 30, 28, 20).build());
    }

    private int lines() {
        // Rewraps with the same width formula as extractContent so the scroll limit agrees with
        // what is drawn.
        return font.split(Component.literal(text), Math.min(620, width - 32)).size();
    }

    private int visible() {
        // Rows are 12px tall, and 82px is reserved for header and footer; a height of 240 gives 13
        // rows, and at least one row is kept.
        return Math.max(1, (height - 82) / 12);
    }

    @Override public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int w = Math.min(620, width - 32), x = (width - w) / 2;
        g.text(font, title.getString(), x + 24, 12, UiTheme.TEXT, true);
        List<FormattedCharSequence> lines = font.split(Component.literal(text), w);
        // The clamp is needed after a resize, because wider wrapping can leave fewer lines than
        // the stored offset expects.
        offset = Math.min(offset, Math.max(0, lines.size() - visible()));
        for (int i = 0; i < visible() && offset + i < lines.size(); i++)
            g.text(font, lines.get(offset + i), x, 42 + i * 12, UiTheme.TEXT, false);
    }

    @Override public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
