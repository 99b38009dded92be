// Stand-in for Minecraft's EditBox: a text field with value, max length, filter, responder, editable flag and formatters.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private final List<TextFormatter> formatters = new ArrayList<>();
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String value) {
        if (!filter.test(value)) return;
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = this.value.length();
        if (responder != null) responder.accept(this.value);
    }

    public String getValue() { return value; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isEditable() { return editable; }
    public void addFormatter(TextFormatter formatter) { formatters.add(formatter); }
    public void setHint(Component hint) { this.hint = hint; }
    public void setCursorPosition(int position) { cursor = Math.max(0, Math.min(value.length(), position)); }
    public int getCursorPosition() { return cursor; }

    // What the user sees: the first formatter's rendering of the value, or the hint when empty.
    private String shown() {
        if (value.isEmpty()) return hint != null && !isFocused() ? hint.getString() : "";
        return formatters.isEmpty() ? value : Font.plain(formatters.getFirst().format(value, 0));
    }

    @Override
    public String describe() {
        String shown = value.isEmpty() ? "" : shown();
        return super.describe() + " = \"" + shown + "\"" + (editable ? "" : " (read-only)");
    }

    @Override
    public void onClick() {
        // Focus is all a click does here; Minecraft's edit box also moves the cursor to the
        // clicked spot.
        setFocused(true);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the text is drawn here; Minecraft's box also draws its border, cursor and
        // selection.
        graphics.text(font, font.plainSubstrByWidth(shown(), width - 8), getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0, true);
    }

    @FunctionalInterface
    public interface TextFormatter {
        FormattedCharSequence format(String text, int firstCharacterIndex);
    }
}
