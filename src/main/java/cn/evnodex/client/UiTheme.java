/*
 * Holds shared ARGB colours and two drawing helpers: one maps a pixel region of a texture to UV
 * coordinates, and one draws a card with cut corners.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

final class UiTheme {
    /**
     * Colours are ARGB; FF alpha is opaque, while PANEL's EE alpha is slightly see-through.
     */
    static final int TEXT = 0xFFF2F5FC, MUTED = 0xFF98ABC1, ACCENT = 0xFF79A9FF;
    static final int GOOD = 0xFF79DCC5, WARN = 0xFFF3C685;
    static final int PANEL = 0xEE122036, LINE = 0xFF293D57;

    private UiTheme() {}

    static void textureRegion(GuiGraphicsExtractor g, Identifier texture,
                              int x, int y, int w, int h, int u, int v, int regionWidth, int regionHeight,
                              int textureWidth, int textureHeight) {
        if (w <= 0 || h <= 0 || textureWidth <= 0 || textureHeight <= 0) return;
        // Divides pixel coordinates by the texture size to get UVs from 0 to 1; u=16, a region 16
        // wide and a texture 64 wide give 0.25 to 0.5.
        g.blit(texture, x, y, x + w, y + h, (float) u / textureWidth,
                (float) (u + regionWidth) / textureWidth,
                (float) v / textureHeight, (float) (v + regionHeight) / textureHeight);
    }

    static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int edge) {
        if (w < 4 || h < 4) return;
        // Two crossing edge rectangles, then two inset fill rectangles, cut each corner by two
        // pixels outside and one inside, so at least 4px is needed.
        g.fill(x + 2, y, x + w - 2, y + h, edge);
        g.fill(x, y + 2, x + w, y + h - 2, edge);
        g.fill(x + 2, y + 1, x + w - 2, y + h - 1, fill);
        g.fill(x + 1, y + 2, x + w - 1, y + h - 2, fill);
    }
}
