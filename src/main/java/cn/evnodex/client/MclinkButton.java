/*
 * A Minecraft Button with its own flat drawing: fill, border and label colours are picked from the
 * primary flag and the hover, focus and active states, and the label is trimmed to the button
 * width. Buttons are made only through the nested Builder. It gives the label as a default tooltip
 * unless one is supplied, and in that default case setMessage keeps the tooltip in step with later
 * label changes.
 */
package cn.evnodex.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class MclinkButton extends Button {
    /**
     * Set through primary(); switches to the accent fill with dark label text.
     */
    private boolean primary;
    /**
     * True only when build() got no explicit tooltip, so relabelling never replaces a tooltip the
     * caller supplied.
     */
    private boolean automaticTooltip;

    private MclinkButton(int x, int y, int w, int h, Component message, OnPress press) {
        super(x, y, w, h, message, press, Button.DEFAULT_NARRATION);
    }

    static Builder create(Component text, OnPress press) {
        return new Builder(text, press);
    }

    MclinkButton primary() {
        this.primary = true;
        return this;
    }

    @Override
    public void setMessage(Component message) {
        super.setMessage(message);
        if (automaticTooltip) setTooltip(Tooltip.create(message));
    }

    /**
     * The disabled fill overrides any hover colour. The border checks focus first, then hover or
     * primary while active, and otherwise falls back to the plain line colour.
     */
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        int bg = primary
                ? (isHoveredOrFocused() ? 0xff9ebfff : UiTheme.ACCENT)
                : (isHoveredOrFocused() ? 0xff263e5d : 0xff192a42);
        if (!active) bg = 0xaa152136;
        int border = isFocused()
                ? UiTheme.TEXT
                : isHovered() && active ? UiTheme.ACCENT : primary && active ? UiTheme.ACCENT : UiTheme.LINE;
        UiTheme.card(g, x, y, w, h, bg, border);
        // UiText.fit is given the width less 12 pixels, leaving room for side padding.
        String text = UiText.fit(font, getMessage().getString(), w - 12);
        int textColor = !active ? 0xff667c97 : primary ? 0xff0b1420 : UiTheme.TEXT;
        // Centres a 9 pixel text line vertically: with h = 20, (20 - 9) / 2 = 5, so the text
        // starts 5 pixels below the top.
        g.centeredText(font, text, x + w / 2, y + (h - 9) / 2, textColor);
    }

    static final class Builder {
        private final Component text;
        private final OnPress press;
        /**
         * Unset bounds leave the button at 0,0, sized 150 by 20.
         */
        private int x, y, w = 150, h = 20;
        private Tooltip tooltip;

        Builder(Component text, OnPress press) {
            this.text = text;
            this.press = press;
        }

        Builder bounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            return this;
        }

        Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        MclinkButton build() {
            MclinkButton result = new MclinkButton(x, y, w, h, text, press);
            // The tooltip here is built from the initial text; the flag is only consulted when the
            // label changes later.
            result.automaticTooltip = tooltip == null;
            result.setTooltip(tooltip != null ? tooltip : Tooltip.create(text));
            return result;
        }
    }
}
