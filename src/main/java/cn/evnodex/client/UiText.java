/*
 * Shortens text to a pixel width, adding an ellipsis when it is cut.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.Font;

final class UiText {
    private UiText() {}

    static String fit(Font font, String text, int pixels) {
        if (pixels <= 0) return "";
        if (font.width(text) <= pixels) return text;
        int end = text.length();
        // Drops one code point at a time so surrogate pairs stay whole; the ellipsis counts in the
        // width.
        while (end > 0 && font.width(text.substring(0, end) + "…") > pixels)
            end = text.offsetByCodePoints(end, -1);
        return end == 0 ? "" : text.substring(0, end) + "…";
    }
}
