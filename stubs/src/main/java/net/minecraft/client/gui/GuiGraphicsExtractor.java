// Stand-in for Minecraft's GuiGraphicsExtractor: records the text drawn (inside the scissor) so a frame can be printed.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private record Text(int x, int y, String text) {}

    private final List<Text> texts = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private boolean insideWidget;

    /**
     * Colour and shadow are ignored and nothing is drawn; the text is only recorded.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        int[] clip = scissors.peek();
        if (insideWidget || text.isBlank() || clip != null && (y + font.lineHeight <= clip[1] || y >= clip[3])) return;
        texts.add(new Text(x, y, text));
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, Font.plain(text), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    /**
     * Fill, gradient and blit draw nothing here, unlike Minecraft, which renders them.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {}

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {}

    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissors.push(new int[] {x0, y0, x1, y1});
    }

    public void disableScissor() {
        // An empty stack is ignored here, where Minecraft throws a scissor stack underflow error.
        scissors.poll();
    }

    // Text drawn by widgets is left out: the frame lists the widgets themselves.
    public void insideWidget(boolean inside) {
        insideWidget = inside;
    }

    // The recorded text, top to bottom, then left to right.
    public List<String> lines() {
        return texts.stream().sorted(Comparator.comparingInt(Text::y).thenComparingInt(Text::x)).map(Text::text).toList();
    }
}
