// Stand-in for Minecraft's Font: fixed-width cells (6 px, 9 px for wide CJK characters), line height 9.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    public static int width(int codePoint) {
        return codePoint >= 0x2E80 && !(codePoint >= 0xFF61 && codePoint <= 0xFFDC) ? 9 : 6;
    }

    public int width(String text) {
        return text.codePoints().map(Font::width).sum();
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int used = 0;
        int end = 0;
        while (end < text.length()) {
            int cp = text.codePointAt(end);
            if (used + width(cp) > maxWidth) break;
            used += width(cp);
            end += Character.charCount(cp);
        }
        return text.substring(0, end);
    }

    // Wraps at spaces when a line has one, else at the last character that fits; '\n' always breaks.
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        // Each line is rebuilt from plain text with Style.EMPTY, so the component's colours and
        // formatting are lost, unlike Minecraft's split, which keeps each part's style.
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (width(rest) > maxWidth) {
                String head = plainSubstrByWidth(rest, maxWidth);
                if (head.isEmpty()) head = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                int space = head.lastIndexOf(' ');
                if (space > 0 && head.length() < rest.length() && rest.charAt(head.length()) != ' ') head = head.substring(0, space);
                lines.add(FormattedCharSequence.forward(head, Style.EMPTY));
                rest = rest.substring(head.length()).stripLeading();
            }
            lines.add(FormattedCharSequence.forward(rest, Style.EMPTY));
        }
        return lines;
    }

    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
