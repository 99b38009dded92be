// Stand-in for Minecraft's AbstractWidget: position, size, message, tooltip, active/visible/focused flags.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int width) { this.width = width; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public Tooltip getTooltip() { return tooltip; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public boolean isActive() { return visible && active; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    // There is no mouse: nothing is ever hovered.
    public boolean isHovered() { return false; }
    public boolean isHoveredOrFocused() { return isHovered() || focused; }

    // A left click on the widget (the launcher's "click").
    public void onClick() {}

    /**
     * The mouse position is passed on but never sets the hovered state, unlike Minecraft's render,
     * which updates hovering from it.
     */
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        graphics.insideWidget(true);
        try {
            extractContents(graphics, mouseX, mouseY, partialTick);
        } finally {
            graphics.insideWidget(false);
        }
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    // What the launcher's frame shows for this widget.
    public String describe() {
        return "\"" + message.getString() + "\"";
    }
}
