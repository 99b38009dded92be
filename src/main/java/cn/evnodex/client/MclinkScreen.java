/*
 * Base screen that draws a shared dark panel background and gives subclasses two layout helpers.
 * fitWidgets shrinks and recentres all widgets horizontally when any of them comes closer than 8
 * pixels to a screen edge. The scroll helpers treat widgets at or below a top line as a body band.
 * scrollBody remembers each such widget's unscrolled y and shifts it by bodyOffset, while
 * scrollRows hands mouse wheel movement to caller callbacks instead. Subclasses draw through
 * extractContent and can use bodyY and bodyClip to keep hand-drawn content in line with the
 * scrolled widgets.
 */
package cn.evnodex.client;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

abstract class MclinkScreen extends Screen {
    /**
     * Scales x positions and widths by one factor, never above 1, so the span fits width - 32,
     * then centres it. Example: width 300 with a span from 0 to 400 gives scale 268 / 400 = 0.67
     * and left 16, so a widget at x 200 with width 100 moves to 150 with width 67.
     */
    void fitWidgets() {
        List<AbstractWidget> widgets = Screens.getWidgets(this);
        if (widgets.isEmpty()) return;
        int min = widgets.stream().mapToInt(AbstractWidget::getX).min().orElse(16);
        int max = widgets.stream().mapToInt(w -> w.getX() + w.getWidth()).max().orElse(width - 16);
        if (min >= 8 && max <= width - 8) return;
        double scale = Math.min(1D, (width - 32D) / Math.max(1, max - min));
        int left = (width - (int) ((max - min) * scale)) / 2;
        for (AbstractWidget widget : widgets) {
            widget.setX(left + (int) ((widget.getX() - min) * scale));
            widget.setWidth(Math.max(16, (int) (widget.getWidth() * scale)));
            // Text widgets also get a smaller maximum width so the label stays inside the narrower
            // box.
            if (widget instanceof StringWidget text) text.setMaxWidth(widget.getWidth());
        }
    }
    /**
     * Keyed by identity; each value is the widget's y before any scroll offset.
     */
    private final Map<AbstractWidget, Integer> bodyWidgets = new IdentityHashMap<>();
    private int bodyTop;
    private int bodyBottom;
    private int bodyLimit;
    private int bodyOffset;

    private Runnable scrollUp;
    private Runnable scrollDown;

    /**
     * Callback mode: clears the body set so no widget is shifted here, and the wheel calls up or
     * down instead. down must be non-null whenever up is, because only up is checked.
     */
    protected void scrollRows(int top, int bottom, Runnable up, Runnable down) {
        this.bodyWidgets.clear();
        this.bodyTop = top;
        this.bodyBottom = bottom;
        this.scrollUp = up;
        this.scrollDown = down;
    }

    protected void scrollBody(int top, int bottom, int contentBottom) {
        this.bodyWidgets.clear();
        this.scrollDown = null;
        this.scrollUp = null;
        this.bodyTop = top;
        this.bodyBottom = bottom;
        // The old offset is kept but clamped, so a rebuilt screen keeps its scroll position.
        // Content ending at 500 with bottom 300 gives a limit of 200, and an old offset of 240
        // becomes 200.
        this.bodyLimit = Math.max(0, contentBottom - bottom);
        this.bodyOffset = Math.min(this.bodyOffset, this.bodyLimit);
        for (AbstractWidget widget : Screens.getWidgets(this)) {
            // Only widgets already added at this point are captured, so this call must follow the
            // body's widget creation. The arrow buttons are added afterwards and therefore stay
            // fixed.
            if (widget.getY() >= top) this.bodyWidgets.put(widget, widget.getY());
        }
        if (this.bodyLimit == 0) {
            scrollBodyBy(0);
            return;
        }
        int right = this.bodyWidgets.keySet().stream()
                .mapToInt(widget -> widget.getX() + widget.getWidth())
                .max()
                .orElse(this.width - 24);
        // The arrows sit 2 pixels right of the body but at least 24 pixels from the screen edge.
        // Body widgets that would overlap them are narrowed to end 2 pixels to their left.
        int x = Math.min(this.width - 24, right + 2);
        if (x < right + 2) {
            for (AbstractWidget widget : this.bodyWidgets.keySet()) {
                if (widget.getX() + widget.getWidth() > x - 2) widget.setWidth(Math.max(16, x - 2 - widget.getX()));
            }
        }
        this.addRenderableWidget(MclinkButton.create(Component.literal("↑"), b -> scrollBodyBy(-24))
                .bounds(x, top, 16, 18).build());
        this.addRenderableWidget(MclinkButton.create(Component.literal("↓"), b -> scrollBodyBy(24))
                .bounds(x, Math.max(top + 20, bottom - 18), 16, 18).build());
        scrollBodyBy(0);
    }

    protected int bodyY(int y) {
        return y - this.bodyOffset;
    }

    protected void bodyClip(GuiGraphicsExtractor graphics) {
        graphics.enableScissor(0, this.bodyTop, this.width, this.bodyBottom);
    }

    /**
     * The offset is clamped to 0 through bodyLimit. A widget is shown only when it lies wholly
     * inside the band; partly visible widgets are hidden rather than cut.
     */
    private void scrollBodyBy(int amount) {
        this.bodyOffset = Math.max(0, Math.min(this.bodyLimit, this.bodyOffset + amount));
        for (var entry : this.bodyWidgets.entrySet()) {
            AbstractWidget widget = entry.getKey();
            widget.setY(entry.getValue() - this.bodyOffset);
            widget.visible = widget.getY() >= this.bodyTop
                    && widget.getY() + widget.getHeight() <= this.bodyBottom;
        }
    }

    @Override public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // A positive vertical value (wheel up) scrolls towards the top, 24 pixels per notch in
        // body mode. Events outside the band, or with nothing to scroll, go to the default
        // handler.
        if (my >= this.bodyTop && my <= this.bodyBottom && vertical != 0D) {
            if (scrollUp != null) {
                if (vertical > 0D) scrollUp.run();
                else scrollDown.run();
                return true;
            }
            if (!this.bodyWidgets.isEmpty() && this.bodyLimit > 0) {
                scrollBodyBy(vertical > 0D ? -24 : 24);
                return true;
            }
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    private static final Identifier ICON = Identifier.fromNamespaceAndPath("mclink", "icon.png");

    protected MclinkScreen(Component title) {
        super(title);
    }

    public final void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (this.minecraft.level == null) extractPanorama(graphics, partialTick);
        this.extractBlurredBackground(graphics);
        graphics.fillGradient(0, 0, width, height, 0xed08101d, 0xf00d1b30);
        // The panel is at most 800 pixels wide, with 10 pixel side margins on narrower screens. A
        // divider at y 29 sits under the header icon.
        int panelWidth = Math.min(800, this.width - 20);
        int left = (this.width - panelWidth) / 2;
        graphics.fill(left, 4, left + panelWidth, this.height - 4, 0x900b1525);
        graphics.fill(left + 8, 29, left + panelWidth - 8, 30, 0xff25354b);
        UiTheme.textureRegion(graphics, ICON, left + 8, 8, 16, 16, 0, 0, 1, 1, 1, 1);
    }

    @Override public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Custom content is drawn first so the widgets drawn by super appear on top of it.
        this.extractContent(graphics, mouseX, mouseY, partialTick);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    protected void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }
}
